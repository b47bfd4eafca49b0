/*
 * Wrapper holding a list of streams in its elements field.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

public class StreamDataListResponse {

    @Key
    public List<StreamDataResponse> elements;
}
