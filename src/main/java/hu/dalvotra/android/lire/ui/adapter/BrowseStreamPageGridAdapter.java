/*
 * Grid adapter for StreamDataResponse items that draws into a fixed pool of 48 prebuilt stream
 * cells instead of recycling views. setData passes the list to the base adapter, which may sort it
 * in place, then fills cells in that order. getView sizes every cell square to the grid's column
 * width on its first call and then hands out the prebuilt cell for each position.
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
import java.util.Comparator;
import java.util.List;

public class BrowseStreamPageGridAdapter extends BaseTypedAdapter<StreamDataResponse> {

    private static final int MAXIMUM_BROADCAST_COUNT = 48;

    /**
     * One prebuilt cell per position, so position i always shows items[i].
     */
    private BrowsePageStreamItem[] items = new BrowsePageStreamItem[MAXIMUM_BROADCAST_COUNT];
    private AbsListView.LayoutParams params;

    public BrowseStreamPageGridAdapter(LireFragment fragment) {
        super(fragment);
        for(int i = 0; i < MAXIMUM_BROADCAST_COUNT;i++) {
            items[i] = new BrowsePageStreamItem(getContext());
        }
    }

    public BrowseStreamPageGridAdapter(LireFragment fragment, Comparator<StreamDataResponse> comparator) {
        super(fragment, comparator);
        for(int i = 0; i < MAXIMUM_BROADCAST_COUNT;i++) {
            items[i] = new BrowsePageStreamItem(getContext());
        }
    }

    @Override
    public long getItemId(int position) {
        // The stream id is used directly; getCount keeps positions within the list.
        return getItem(position).id;
    }

    @Override
    public int getCount() {
        // Only the first 48 items have cells.
        return Math.min(super.getCount(), MAXIMUM_BROADCAST_COUNT);
    }

    public void setData(List<StreamDataResponse> update) {
        super.setData(update);
        // Fills only as many cells as there are streams, at most 48; e.g. 60 streams fill cells 0
        // to 47, read after the base sort so cells follow the sorted order.
        int upperBound = (update.size() <= MAXIMUM_BROADCAST_COUNT ? update.size() : MAXIMUM_BROADCAST_COUNT);
        for(int i = 0; i < upperBound; i++) {
            items[i].displayFromStreamData(update.get(i));
        }
        // The base setData notified before the cells were filled; this second notification
        // refreshes the grid with their new content.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Runs once, because the parent grid is needed to read the column width; all cells share
        // the same square params.
        if(params == null) {
            final GridView gv = (GridView) parent;

            int dimension = getColumnWidth(gv);

            params = new AbsListView.LayoutParams(dimension, dimension);

            for (BrowsePageStreamItem item : items) {
                item.setLayoutParams(params);
            }
        }
        // convertView is not reused; the position indexes the cell pool directly and stays below
        // 48 because getCount is capped.
        return items[position];
    }

    @SuppressLint("NewApi")
    public int getColumnWidth(GridView gridView) {
        int columnWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            columnWidth = gridView.getColumnWidth();
        }else {
            // Older GridView has no public getter, read the private field instead
            try {
                Field field = GridView.class.getDeclaredField("mColumnWidth");
                field.setAccessible(true);
                columnWidth = (Integer)field.get(gridView);
                field.setAccessible(false);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return columnWidth;
    }
}
