/*
 * Serializable record of a streaming user: identity, avatar, name, current broadcast and a
 * followed flag.
 */
package hu.dalvotra.android.lire.backend.dao.wrapped;

import java.io.Serializable;

public class ActiveStreamer implements Serializable{

	private static final long serialVersionUID = 3352843320341185486L;

	public Integer id;
	public String facebookId;
	public String avatarUrl;
	public String name;
	public BroadcastInfo broadcast;
	public Boolean followed;

}
