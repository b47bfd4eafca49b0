/*
 * Shows EventDataResponse items as BrowsePageEventItem cells, reusing recycled views and never
 * exposing more than 48 cells.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.BrowsePageEventItem;

import java.util.Comparator;

public class BrowseEventPageAdapter extends BaseTypedAdapter<EventDataResponse>{

    private static final int MAXIMUM_EVENT_COUNT = 48;

    public BrowseEventPageAdapter(LireFragment fragment) {
        super(fragment);
    }

    public BrowseEventPageAdapter(LireFragment fragment, Comparator<EventDataResponse> comparator) {
        super(fragment, comparator);
    }

    @Override
    public long getItemId(int position) {
        // The event id goes through intValue before being widened to the long id.
        return getItem(position).id.intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = new BrowsePageEventItem(getContext());
        }
        ((BrowsePageEventItem) convertView).displayFromEventData(getItem(position));
        return convertView;
    }

    @Override
    public int getCount() {
        // Caps the visible count: with 60 events getCount is 48, so positions 48 to 59 are never
        // requested; with 10 events it is 10.
        return (super.getCount() <= MAXIMUM_EVENT_COUNT ? super.getCount() : MAXIMUM_EVENT_COUNT);
    }
}
