package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

/**
 * Wrapper holding a list of request areas in its elements field.
 */
public class AreaDataListResponse {

    @Key
    public List<AreaDataResponse> elements;
}
