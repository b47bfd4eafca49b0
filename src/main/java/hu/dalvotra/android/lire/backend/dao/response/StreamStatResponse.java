/*
 * Carries echo and view counts for one stream id as three Key-annotated fields.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class StreamStatResponse {

    @Key
    public Integer echoes;
    @Key
    public Integer streamId;
    @Key
    public Integer views;
}
