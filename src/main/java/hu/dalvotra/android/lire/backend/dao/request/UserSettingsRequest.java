/*
 * Request body for user settings made of nullable flags and strings. The login flow fills in only
 * `hideExactLocation` and leaves every other field null.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class UserSettingsRequest {
	@Key
	public Boolean notificationFolloweds;
	
	@Key 
	public Boolean reporter;
	
	@Key
	public Boolean uploadToYouTube;

	@Key
	public String googleAuthCode;
	
	@Key
	public Boolean facebookPost;
	
	@Key
	public Boolean automaticTwitterPost;
	
	@Key
	public String twitterUserId;
	
	@Key
	public Boolean hideExactLocation;
}
