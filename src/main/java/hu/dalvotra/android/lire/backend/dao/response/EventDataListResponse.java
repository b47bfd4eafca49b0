package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

/**
 * Wrapper holding a list of events in its elements field.
 */
public class EventDataListResponse {

    @Key
    public List<EventDataResponse> elements;
}
