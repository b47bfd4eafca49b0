package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.io.Serializable;

/**
 * Address of a broadcast. Serializable, because it travels inside StreamDataResponse in Intents.
 */
public class AddressDataResponse implements Serializable {

    private static final long serialVersionUID = 6021467315468470417L;

    @Key
    public String adminArea;
    @Key
    public String city;
    @Key
    public String country;
    @Key
    public String street;
    @Key
    public String streetNumber;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (adminArea == null ? 0 : adminArea.hashCode());
        result = prime * result + (city == null ? 0 : city.hashCode());
        result = prime * result + (country == null ? 0 : country.hashCode());
        result = prime * result + (street == null ? 0 : street.hashCode());
        result = prime * result + (streetNumber == null ? 0 : streetNumber.hashCode());
        return result;
    }

    /**
     * Equal when every part matches, two nulls counting as equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AddressDataResponse)) {
            return false;
        }
        final AddressDataResponse o = (AddressDataResponse) obj;
        return same(adminArea, o.adminArea) && same(city, o.city) && same(country, o.country)
                && same(street, o.street) && same(streetNumber, o.streetNumber);
    }

    private static boolean same(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The known parts in the order country, city, street, street number, separated by ", ", e.g.
     * "Hungary, Budapest, Vaci utca, 10". Empty when no part is known.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (final String part : new String[] { country, city, street, streetNumber }) {
            if (part != null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
