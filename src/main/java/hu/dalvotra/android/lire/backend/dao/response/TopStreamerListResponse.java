/*
 * Wraps one list of TopStreamerResponse entries in the Key-annotated field elements.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

public class TopStreamerListResponse {

    @Key
    public List<TopStreamerResponse> elements;
}
