/*
 * Request body for profile fields and an avatar with its extension. The constants name the allowed
 * extension values, and `EMPTY` and `EXT_EMPTY` hold the same string.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class UserUpdateRequest {
	public static final String EMPTY 		= "empty";
	public static final String EXT_EMPTY 	= "empty";
	public static final String EXT_PNG 		= "png";
	public static final String EXT_JPG 		= "jpg";
	
	@Key 
	public String name;
	
	@Key 
	public String email;
	
	@Key 
	public String gender;
	
	@Key 
	public String website;
	
	@Key 
	public String avatar;
	
	@Key 
	public String statement;
	
	@Key 
	public String avatarExtension;
}
