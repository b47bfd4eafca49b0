package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

/**
 * Wrapper holding a list of Facebook friends in its elements field.
 */
public class FriendDataListResponse {

    @Key
    public List<FriendDataResponse> elements;
}
