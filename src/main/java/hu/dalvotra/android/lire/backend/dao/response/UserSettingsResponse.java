/*
 * Holds a user's account settings as public Key-annotated fields: posting and upload flags, linked
 * account identifiers, location hiding, notification and reporter switches, with no behaviour.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class UserSettingsResponse {

    @Key
    public Boolean automaticTwitterPost;
    @Key
    public Boolean facebookPost;
    @Key
    public String googleAccount;
    @Key
    public Boolean hideExactLocation;
    @Key
    public Boolean notificationFolloweds;
    @Key
    public Boolean reporter;
    @Key
    public String twitterUserId;
    @Key
    public Boolean uploadToYouTube;
}
