package hu.dalvotra.android.lire.backend.dao.response;

/**
 * A stream of the player's recommendations. BroadcastElementFactory picks this class for a stream
 * with a "featured" key.
 */
public class PlayerStreamDataResponse extends StreamDataResponse {

    private static final long serialVersionUID = -1458245705424315927L;
}
