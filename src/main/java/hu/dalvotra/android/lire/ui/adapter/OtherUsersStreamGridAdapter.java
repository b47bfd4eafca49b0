/*
 * Shows another user's stream entries in a grid. Each setData builds one BrowsePageStreamItem per
 * entry, and getView returns that pooled view for its position rather than recycling convertView.
 * The first getView sizes square cells from the parent GridView's column width and applies them to
 * every pooled view. Later setData calls apply the stored params while building.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.BrowsePageStreamItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OtherUsersStreamGridAdapter extends BaseTypedAdapter<StreamDataResponse> {

    // view pool
    private List<BrowsePageStreamItem> items;
    /**
     * Square cell size, taken from the first getView; views built before then keep their default
     * size until that call.
     */
    private AbsListView.LayoutParams params;

    /**
     * @see BaseTypedAdapter
     * @param fragment
     */
    public OtherUsersStreamGridAdapter(LireFragment fragment) {
        super(fragment);
    }

    /**
     * @see BaseTypedAdapter
     * @param fragment
     * @param comparator
     */
    public OtherUsersStreamGridAdapter(LireFragment fragment, Comparator<StreamDataResponse> comparator) {
        super(fragment, comparator);
    }

    @Override
    public void setData(List<StreamDataResponse> update) {
        // With no context no views can be built, so the update is dropped and the old data and
        // pool remain.
        if (getContext() == null) {
            return;
        }

        super.setData(update);

        items = new ArrayList<BrowsePageStreamItem>(update.size());
        for (int i = 0; i < update.size(); ++i) {
            BrowsePageStreamItem item = new BrowsePageStreamItem(getContext());
            item.displayFromStreamData(update.get(i));
            if (params != null) {
                item.setLayoutParams(params);
            }
            items.add(item);
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id.intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (params == null) {
            // for decoupling this adapter from any gridView, get its size
            // manually.
            // Alas this required reflection prior to version 16.
            GridView gv = (GridView) parent;
            int dimension = getColumnWidth(gv);

            // Width and height both take the column width, so a 120-pixel column gives 120×120
            // cells.
            params = new AbsListView.LayoutParams(dimension, dimension);

            for (BrowsePageStreamItem item : items) {
                item.setLayoutParams(params);
            }
        }

        // The view at this index was built by setData for the entry at the same index.
        return items.get(position);
    }

    @SuppressLint("NewApi")
    public int getColumnWidth(GridView gridView) {
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            width = gridView.getColumnWidth();
        } else {
            try {
                // Below API 16 the private field is read by reflection. A missing or inaccessible
                // field is rethrown as a RuntimeException.
                Field field = GridView.class.getDeclaredField("mColumnWidth");
                field.setAccessible(true);
                width = (Integer) field.get(gridView);
                field.setAccessible(false);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return width;
    }
}
