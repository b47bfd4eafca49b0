package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

/**
 * Wrapper holding a list of recommended streams for the player in its elements field.
 */
public class PlayerStreamDataListResponse {

    @Key
    public List<PlayerStreamDataResponse> elements;
}
