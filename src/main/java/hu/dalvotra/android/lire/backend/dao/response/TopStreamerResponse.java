/*
 * Extends BasicUserDataResponse with one Key-annotated broadcast count and overrides no superclass
 * method.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class TopStreamerResponse extends BasicUserDataResponse {

    private static final long serialVersionUID = 4126955730279440210L;

    @Key
    public Integer broadcasts;
}
