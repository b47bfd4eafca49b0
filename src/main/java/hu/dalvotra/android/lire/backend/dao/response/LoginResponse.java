package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

/**
 * Answer to a login: the id of the logged in user.
 */
public class LoginResponse {

    @Key
    public Integer id;
}
