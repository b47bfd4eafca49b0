package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

/**
 * Client settings sent by the server.
 */
public class ConfigResponse {

    @Key
    public String streamShareURLBase;
}
