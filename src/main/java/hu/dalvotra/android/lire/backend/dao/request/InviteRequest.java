/*
 * Request body inviting a Facebook user, given by id, with a message.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class InviteRequest {
	@Key
	public String targetFacebookId;
	
	@Key
	public String message;
}
