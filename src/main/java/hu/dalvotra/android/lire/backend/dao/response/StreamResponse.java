/*
 * Holds a stream's identity, location and playback URLs as public Key-annotated fields. Equality
 * and hashing use only id, the coordinates, type, name, previewUrl and address, so user and the
 * three playback URLs never affect them. convertToStreamInfo turns the data into a StreamInfo, and
 * toString prints every field.
 */
package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.dao.wrapped.BroadcastInfo;
import hu.dalvotra.android.lire.backend.dao.wrapped.StreamInfo;
import hu.dalvotra.android.lire.backend.rest.core.Key;

public class StreamResponse {

    @Key
    public AddressDataResponse address;
    @Key
    public String hlsurl;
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
    public String rtmpurl;
    @Key
    public String rtspurl;
    @Key
    public String type;
    @Key
    public BasicUserDataResponse user;

    /**
     * Starts at 1 and folds seven fields with multiplier 31, a null adding 0; they are the same
     * fields equals checks, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        int hashcode = 1;
        final int primeNumber = 31;

        hashcode = primeNumber * hashcode + (this.id == null ? 0 : this.id.hashCode());
        hashcode = primeNumber * hashcode + (this.longitude == null ? 0 : this.longitude.hashCode());
        hashcode = primeNumber * hashcode + (this.latitude == null ? 0 : this.latitude.hashCode());
        hashcode = primeNumber * hashcode + (this.type == null ? 0 : this.type.hashCode());
        hashcode = primeNumber * hashcode + (this.name == null ? 0 : this.name.hashCode());
        hashcode = primeNumber * hashcode + (this.previewUrl == null ? 0 : this.previewUrl.hashCode());
        hashcode = primeNumber * hashcode + (this.address != null ? this.address.hashCode() : 0);

        return hashcode;
    }

    @Override
    public boolean equals(final Object obj) {

        boolean result = false;

        // A null argument leaves result false.
        if (obj != null) {

            if (obj == this) {

                result = true;

            } else if (obj.getClass() == this.getClass()) {

                // Reached only when both runtime classes are identical, so a subclass instance
                // never equals a plain StreamResponse.
                final StreamResponse o = (StreamResponse) obj;

                // Each term first tests reference identity, which also makes two nulls match, then
                // falls back to equals when this side is non-null; a null on only one side fails
                // the term.
                result = (this.id == o.id || (this.id != null && this.id.equals(o.id))) && (this.longitude == o.longitude || (this.longitude != null && this.longitude.equals(o.longitude))) && (this.latitude == o.latitude || (this.latitude != null && this.latitude.equals(o.latitude))) && (this.type == o.type || (this.type != null && this.type.equals(o.type))) && (this.name == o.name || (this.name != null && this.name.equals(o.name))) && (this.address == o.address || (this.address != null && this.address.equals(o.address))) && (this.previewUrl == o.previewUrl || (this.previewUrl != null && this.previewUrl.equals(o.previewUrl)));
            }
        }

        return result;
    }

    /**
     * Builds a new StreamInfo from this response, leaving out address; user is assigned by
     * reference, so both objects point at the same user instance.
     */
    public StreamInfo convertToStreamInfo() {

        final StreamInfo si = new StreamInfo();

        si.id = this.id;
        si.latitude = this.latitude;
        si.longitude = this.longitude;
        si.name = this.name;
        si.previewUrl = this.previewUrl;

        si.hlsurl = this.hlsurl;
        si.rtmpurl = this.rtmpurl;
        si.rtspurl = this.rtspurl;

        si.user = this.user;
        // Set to stream whatever type string this response carries.
        si.type = BroadcastInfo.Type.stream;

        return si;
    }

    @Override
    public String toString() {
        return "StreamResponse [id=" + this.id + ", longitude=" + this.longitude + ", latitude=" + this.latitude + ", user=" + this.user + ", type=" + this.type + ", name=" + this.name + ", address=" + this.address + ", previewUrl=" + this.previewUrl + ", hlsurl=" + this.hlsurl + ", rtmpurl=" + this.rtmpurl + ", rtspurl=" + this.rtspurl + "]";
    }
    
}
