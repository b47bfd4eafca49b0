/*
 * Extends BasicUserDataResponse with Key-annotated awards, best and current scores, a broadcast
 * flag and a city; it overrides no methods, so all behaviour comes from the superclass.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

public class TopScoredUserDataResponse extends BasicUserDataResponse {

    private static final long serialVersionUID = 594607310289652645L;

    @Key
    public List<AwardDataResponse> awards;
    @Key
    public Integer bestScore;
    @Key
    public Boolean broadcast;
    @Key
    public String city;
    @Key
    public Integer score;

}
