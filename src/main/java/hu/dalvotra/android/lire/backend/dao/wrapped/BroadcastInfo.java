/*
 * Serializable base for the two broadcast kinds, tagged by Type; each subclass sets type in its
 * constructor. Equality and hashing cover all six fields, so instances can be compared and kept in
 * hash collections. Subclasses extend both methods by calling super first.
 */
package hu.dalvotra.android.lire.backend.dao.wrapped;

import java.io.Serializable;

public class BroadcastInfo implements Serializable{

	private static final long serialVersionUID = 4944896895949111253L;
	
	public static enum Type{
		stream,
		event
	}

	public Type type;
	public Integer id;
	public String name;
	public Double longitude;
	public Double latitude;
	public String previewUrl;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((longitude == null) ? 0 : longitude.hashCode());
		result = prime * result + ((latitude == null) ? 0 : latitude.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((previewUrl == null) ? 0 : previewUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		// This is an exact class match rather than instanceof, so a StreamInfo never equals an
		// EventInfo with the same fields. It also lets subclasses cast safely after super.equals
		// returns true.
		if(obj.getClass()!=this.getClass())
			return false;
		
		BroadcastInfo rhs = (BroadcastInfo)obj;
		
		// The == test covers both-null and same reference; otherwise equals compares boxed values,
		// so two distinct Integer objects holding 1000 still compare equal.
		boolean idEq = this.id == rhs.id || (this.id != null && this.id.equals(rhs.id));
		boolean typeEq = this.type == rhs.type || (this.type != null && this.type.equals(rhs.type));
		boolean longEq = this.longitude == rhs.longitude || (this.longitude != null && this.longitude.equals(rhs.longitude));
		boolean latEq = this.latitude == rhs.latitude || (this.latitude != null && this.latitude.equals(rhs.latitude));
		boolean nameEq = this.name == rhs.name || (this.name != null && this.name.equals(rhs.name));
		boolean prevEq = this.previewUrl == rhs.previewUrl || (this.previewUrl != null && this.previewUrl.equals(rhs.previewUrl));
				
		return idEq && longEq && latEq && typeEq && nameEq && prevEq;
	}

}
