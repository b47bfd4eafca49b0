/*
 * Holds a user profile as public Key-annotated fields, including the user's current streams as
 * StreamDataResponse entries, awards, badges, scores and follow flags. The gender predicates match
 * the gender string against the constants exactly and case-sensitively.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

public class UserResponse {

    /**
     * Known gender strings; any other value makes all three predicates return false, and the empty
     * value has no predicate of its own.
     */
    public static final String GENDER_EMPTY = "empty";
    public static final String GENDER_FEMALE = "female";
    public static final String GENDER_MALE = "male";
    public static final String GENDER_OTHER = "other";
    
    @Key
    public List<StreamDataResponse> actualStreams;
    @Key
    public String avatarUrl;
    @Key
    public List<AwardDataResponse> awards;
    @Key
    public List<BadgeDataResponse> badges;
    @Key
    public Integer bestScore;
    @Key
    public Boolean broadcast;
    @Key
    public String email;
    @Key
    public Boolean followed;
    @Key
    public Boolean followedAsEvent;
    @Key
    public Integer followedBy;
    @Key
    public Boolean followerDisabled;
    @Key
    public Integer following;
    @Key
    public Boolean follows;
    @Key
    public String gender;
    @Key
    public Integer id;
    @Key
    public Boolean inCircle;
    @Key
    public String location;
    @Key
    public String name;
    @Key
    public Boolean notifications;
    @Key
    public Integer score;
    @Key
    public String statement;
    @Key
    public String website;

    /**
     * Each predicate calls equals on gender itself, so a null gender throws NullPointerException
     * instead of returning false.
     */
    public boolean isMale() {
        return this.gender.equals(GENDER_MALE);
    }

    /**
     * True only for the other value, not for empty.
     */
    public boolean isNotPublic() {
        return this.gender.equals(GENDER_OTHER);
    }

    public boolean isFemale() {
        return this.gender.equals(GENDER_FEMALE);
    }
    
}
