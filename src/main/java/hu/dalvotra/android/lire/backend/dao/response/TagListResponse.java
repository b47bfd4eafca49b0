/*
 * Wraps one list of TagResponse entries in the Key-annotated field elements.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

public class TagListResponse {

    @Key
    public List<TagResponse> elements;
}
