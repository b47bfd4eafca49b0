package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.io.Serializable;

/**
 * The short form of a user, as shown in lists and with a stream. Serializable, because it travels
 * inside StreamDataResponse in Intents.
 */
public class BasicUserDataResponse implements Serializable {

    private static final long serialVersionUID = -5232371842163580121L;

    @Key
    public String avatarUrl;
    @Key
    public String facebookId;
    @Key
    public Boolean followed;
    @Key
    public Integer followers;
    @Key
    public Integer id;
    @Key
    public String name;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (avatarUrl == null ? 0 : avatarUrl.hashCode());
        result = prime * result + (facebookId == null ? 0 : facebookId.hashCode());
        result = prime * result + (followed == null ? 0 : followed.hashCode());
        result = prime * result + (followers == null ? 0 : followers.hashCode());
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    /**
     * Compares the fields of this class only, two nulls counting as equal, so StreamDataResponse
     * can compare its user.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BasicUserDataResponse)) {
            return false;
        }
        final BasicUserDataResponse o = (BasicUserDataResponse) obj;
        return same(avatarUrl, o.avatarUrl) && same(facebookId, o.facebookId) && same(followed, o.followed)
                && same(followers, o.followers) && same(id, o.id) && same(name, o.name);
    }

    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
