/*
 * Shows TagResponse items as BrowsePageTagItem rows, reusing a recycled row when the list passes
 * one, and reports each tag's id as a stable item id.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import hu.dalvotra.android.lire.backend.dao.response.TagResponse;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.BrowsePageTagItem;

public class BroadcasterTagAdapter extends BaseTypedAdapter<TagResponse> {
    public BroadcasterTagAdapter(LireFragment fragment) {
        super(fragment);
    }

    @Override
    public long getItemId(int position) {
        // The id goes through intValue, so the reported id is that int widened to long.
        return getItem(position).id.intValue();
    }

    @Override
    public boolean hasStableIds() {
        // The list view may rely on ids following items across data changes, which getItemId's tag
        // ids provide.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BrowsePageTagItem toReturn;
        if(convertView == null) {
            toReturn = new BrowsePageTagItem(getContext());
        } else {
            toReturn = (BrowsePageTagItem) convertView;
        }

        toReturn.displayFromTagData(getItem(position));
        // The view tag holds the adapter position, so code that only has the row can read back
        // which item it shows.
        toReturn.setTag(position);
        return toReturn;
    }


}
