package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

/**
 * Wrapper holding a list of users in its elements field.
 */
public class BasicUserDataListResponse {

    @Key
    public List<BasicUserDataResponse> elements;
}
