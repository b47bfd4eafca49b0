package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.io.Serializable;

/**
 * A tag. Serializable, because it travels inside StreamDataResponse in Intents.
 */
public class TagResponse implements Serializable {

    private static final long serialVersionUID = -8795209338431327765L;

    @Key
    public Integer id;
    @Key
    public String name;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    /**
     * Equal when id and name match, two nulls counting as equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TagResponse)) {
            return false;
        }
        final TagResponse o = (TagResponse) obj;
        return (id == null ? o.id == null : id.equals(o.id)) && (name == null ? o.name == null : name.equals(o.name));
    }
}
