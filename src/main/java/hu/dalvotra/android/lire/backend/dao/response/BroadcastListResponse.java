package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

/**
 * Wrapper holding a list of streams and events in its elements field.
 */
public class BroadcastListResponse {

    @Key
    public List<BroadcastResponse> elements;
}
