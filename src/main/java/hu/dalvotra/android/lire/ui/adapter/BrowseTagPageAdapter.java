/*
 * Shows TagResponse items as BrowsePageTagItem rows, creating a row only when the list has no
 * recycled view to reuse and reporting each tag's id as the item id.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import hu.dalvotra.android.lire.backend.dao.response.TagResponse;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.BrowsePageTagItem;

public class BrowseTagPageAdapter extends BaseTypedAdapter<TagResponse> {

    public BrowseTagPageAdapter(LireFragment fragment) {
        super(fragment);
    }

    @Override
    public long getItemId(int position) {
        // The tag id goes through intValue before being widened to the long id.
        return getItem(position).id.intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = new BrowsePageTagItem(getContext());
        }
        ((BrowsePageTagItem) convertView).displayFromTagData(getItem(position));
        return convertView;
    }

}
