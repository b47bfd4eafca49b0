package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

/**
 * The id of the event at a location.
 */
public class EventIDResponse {

    @Key
    public Integer id;
}
