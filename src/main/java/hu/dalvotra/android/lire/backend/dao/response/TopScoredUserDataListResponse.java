/*
 * Wraps one list of TopScoredUserDataResponse entries in the Key-annotated field elements.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

public class TopScoredUserDataListResponse {

    @Key
    public List<TopScoredUserDataResponse> elements;
}
