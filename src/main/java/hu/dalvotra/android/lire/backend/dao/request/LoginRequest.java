/*
 * Request body for the backend login, filled with a Facebook id and access token.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class LoginRequest {
	@Key
	public String facebookId;
	
	@Key
	public String facebookAccessToken;
}
