package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

/**
 * A request area: a named circle given by its center and its radius in meters.
 */
public class AreaDataResponse {

    @Key
    public Double centerLatitude;
    @Key
    public Double centerLongitude;
    @Key
    public Integer id;
    @Key
    public String name;
    @Key
    public Double radius;
}
