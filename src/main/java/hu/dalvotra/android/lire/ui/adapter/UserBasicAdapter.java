/*
 * Shows basic user data as list rows, reusing one UserBasicItem view per recycled row and using
 * each user's id as the row id.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.UserBasicItem;

public class UserBasicAdapter extends BaseTypedAdapter<BasicUserDataResponse> {

	public UserBasicAdapter(LireFragment fragment) {
		super(fragment);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is made only when no recycled one is passed; the cast below relies on
		// every recycled view having been made here.
		if (convertView == null) {
			convertView = new UserBasicItem(getContext());
		}
		((UserBasicItem)convertView).displayFromUserData(getItem(position));
		return convertView;
	}
}
