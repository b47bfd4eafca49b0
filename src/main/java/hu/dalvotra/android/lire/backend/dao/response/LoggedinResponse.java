package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

/**
 * Tells whether the session is logged in. loggedIn is unboxed by its readers, so it must be set.
 */
public class LoggedinResponse {

    @Key
    public Boolean loggedIn;
}
