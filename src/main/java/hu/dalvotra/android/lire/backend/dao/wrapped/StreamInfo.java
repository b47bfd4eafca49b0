/*
 * Broadcast of type stream carrying its broadcaster and playback URLs; identity adds only the
 * broadcaster's facebookId to the base fields, so the three URLs never affect equality or hashing.
 */
package hu.dalvotra.android.lire.backend.dao.wrapped;

import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;

public class StreamInfo extends BroadcastInfo {
	
	private static final long serialVersionUID = 2843353341320185486L;
	
	public BasicUserDataResponse user;
	public String rtspurl;
	public String rtmpurl;
	public String hlsurl;
	
	public StreamInfo(){
		super();
		type = BroadcastInfo.Type.stream;
	}


	@Override
	public int hashCode() {
		int result = super.hashCode();
		// This reads user.facebookId directly, so user must be set before hashing or comparing.
		result = 31 * result + ((user.facebookId == null) ? 0 : user.facebookId.hashCode());
		return result;
	}	

	
	@Override
	public boolean equals(Object obj) {
        if (super.equals(obj)==false)
            return false;
        
        StreamInfo rhs = (StreamInfo)obj;
        
		return this.user.facebookId == rhs.user.facebookId || (this.user.facebookId != null && this.user.facebookId.equals(rhs.user.facebookId));
    }
	
	
}
