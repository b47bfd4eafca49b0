/*
 * Broadcast of type event that holds its streams in a list; equality and hash add that list to the
 * base fields, so two events differ if their streams or stream order differ.
 */
package hu.dalvotra.android.lire.backend.dao.wrapped;

import java.util.ArrayList;
import java.util.List;

public class EventInfo extends BroadcastInfo {

	private static final long serialVersionUID = -1206075429238666989L;

	public List<StreamInfo> streamList = new ArrayList<StreamInfo>();
	
	public EventInfo(){
		super();
		type = BroadcastInfo.Type.event;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((streamList == null) ? 0 : streamList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
        if (super.equals(obj)==false)
            return false;
        
        // The cast cannot fail because super.equals already required identical classes.
        EventInfo rhs = (EventInfo)obj;
        
        return this.streamList == rhs.streamList || (this.streamList != null && this.streamList.equals(rhs.streamList));
    }

	
}
