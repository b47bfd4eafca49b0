package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.io.Serializable;

/**
 * Common part of the elements of a broadcast list: a stream (StreamDataResponse) or an event
 * (EventDataResponse), told apart by type. Serializable, because streams are put into Intents.
 */
public abstract class BroadcastElementResponse implements Serializable {

    private static final long serialVersionUID = -3969426493311254406L;

    @Key
    public AddressDataResponse address;
    @Key
    public Integer id;
    @Key
    public Double latitude;
    @Key
    public Double longitude;
    @Key
    public String name;
    @Key
    public String previewUrl;
    @Key
    public String type;

    public abstract boolean isStream();

    /**
     * True for both kinds of event, general and scheduled.
     */
    public abstract boolean isEvent();

    public abstract boolean isScheduledEvent();

    public abstract boolean isGeneralEvent();

    /**
     * True when only the admin area of the address may be shown.
     */
    public abstract boolean isLocationObfuscated();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (address == null ? 0 : address.hashCode());
        result = prime * result + (id == null ? 0 : id.hashCode());
        result = prime * result + (latitude == null ? 0 : latitude.hashCode());
        result = prime * result + (longitude == null ? 0 : longitude.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (previewUrl == null ? 0 : previewUrl.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    /**
     * Compares the fields of this class only, two nulls counting as equal. Subclasses add their
     * own fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BroadcastElementResponse)) {
            return false;
        }
        final BroadcastElementResponse o = (BroadcastElementResponse) obj;
        return same(address, o.address) && same(id, o.id) && same(latitude, o.latitude)
                && same(longitude, o.longitude) && same(name, o.name) && same(previewUrl, o.previewUrl)
                && same(type, o.type);
    }

    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
