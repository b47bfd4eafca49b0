package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.List;

/**
 * A stream or an event of a broadcast list, told apart by type ("stream", "event" or
 * "scheduledEvent"). The user and the URLs belong to streams, streamList to events.
 */
public class BroadcastResponse {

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
    public List<BroadcastResponse> streamList;
    @Key
    public String type;
    @Key
    public BasicUserDataResponse user;
}
