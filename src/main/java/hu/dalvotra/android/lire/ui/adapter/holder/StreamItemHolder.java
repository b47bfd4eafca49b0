/*
 * A plain holder that pairs a stream row's root view, name text and picture with the BroadcastInfo
 * it displays.
 */
package hu.dalvotra.android.lire.ui.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.dalvotra.android.lire.backend.dao.wrapped.BroadcastInfo;

public class StreamItemHolder {

	public TextView streamName;
	public ImageView streamPicture;
	public View base;	
	public BroadcastInfo data;
	
	public StreamItemHolder(View base) {
		this.base = base;
	}
	
	public StreamItemHolder(){}
	
}
