/*
 * Copies a StreamDataResponse into a subclass that adds a countryCode field, which the constructor
 * leaves null for the caller to set.
 */
package hu.dalvotra.android.lire.backend.dao.wrapped;

import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;

public class StreamDataWithCountryCode extends StreamDataResponse{

	private static final long serialVersionUID = 447933091639664657L;

	public String countryCode;

	/**
	 * The copy is field by field and shallow: object-valued fields are shared with the source, not
	 * duplicated. A field added to StreamDataResponse is not carried over unless it is also listed
	 * here.
	 */
	public StreamDataWithCountryCode(StreamDataResponse data){

		this.address=data.address;
		this.id=data.id;
		this.latitude=data.latitude;
		this.longitude=data.longitude;
		this.name=data.name;
		this.previewUrl=data.previewUrl;
		this.type=data.type;
		this.currentState=data.currentState;
		this.distance=data.distance;
		this.echoed=data.echoed;
		this.echoes=data.echoes;
		this.echoesWeb=data.echoesWeb;
		this.eventId=data.eventId;
		this.hlsurl=data.hlsurl;
		this.restricted=data.restricted;
		this.rtmpurl=data.rtmpurl;
		this.rtspurl=data.rtspurl;
		this.startedAt=data.startedAt;
		this.user=data.user;
		this.views=data.views;
		this.vodhlsurl=data.vodhlsurl;
		this.vodrtmpurl=data.vodrtmpurl;
		this.vodrtspurl=data.vodrtspurl;
		this.comments=data.comments;
		this.stoppedAt=data.stoppedAt;
		this.lifetimeEndsAt=data.lifetimeEndsAt;
		this.tags=data.tags;
		this.hideExactLocation=data.hideExactLocation;
	}


}
