/*
 * Grid adapter for streams that first works out each stream's country code in the background and,
 * for the hu and us codes, splits the list into streams from that country and all others. setData
 * runs reverse geocoding on an AsyncTask, caching codes by stream id, then hands the result to
 * FilterStore, whose active half goes to the base adapter and into a fixed pool of 48 prebuilt
 * cells. When a split applies, one extra final cell is a button image whose look depends on which
 * half is showing, and switchList or proceedWithChanges toggles the half. setCountryCode must be
 * called before the background task finishes, because the split uses the code held at that moment.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.wrapped.StreamDataWithCountryCode;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.BrowsePageStreamItem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BrowseStreamPageFooterGridAdapter extends BaseTypedAdapter<StreamDataWithCountryCode> {

    private static final int MAXIMUM_BROADCAST_COUNT = 48;
    private static final String HUNGARY_CODE = "hu";
    private static final String USA_CODE = "us";

    /**
     * Prebuilt cells, one per possible position; getView returns these instead of recycling
     * convertView, so position i always shows items[i].
     */
    private BrowsePageStreamItem[] items = new BrowsePageStreamItem[MAXIMUM_BROADCAST_COUNT];
    private View blueButton;
    private View grayButton;
    /**
     * Square layout params sized from the grid's column width; null until the first getView
     * creates them.
     */
    private AbsListView.LayoutParams params;
    private FilterStore filterStore;
    /**
     * Empty by default, which turns the split and the button cell off.
     */
    private String countryCode = "";
    private Geocoder geocoder;
    /**
     * Static, so codes outlive a single adapter; keyed by stream id, and only successful lookups
     * are stored.
     */
    private static final SparseArray<String> countryCodeCache = new SparseArray<>();

    public BrowseStreamPageFooterGridAdapter(LireFragment fragment) {
        super(fragment);
        for(int i = 0; i < MAXIMUM_BROADCAST_COUNT;i++) {
            items[i] = new BrowsePageStreamItem(getContext());
        }

        geocoder = new Geocoder(getContext());
        filterStore = new FilterStore();
    }

    public BrowseStreamPageFooterGridAdapter(LireFragment fragment, Comparator<? super StreamDataWithCountryCode> comparator) {
        super(fragment, comparator);
        for(int i = 0; i < MAXIMUM_BROADCAST_COUNT;i++) {
            items[i] = new BrowsePageStreamItem(getContext());
        }

        geocoder = new Geocoder(getContext());
        filterStore = new FilterStore();
    }

    @Override
    public long getItemId(int position) {
        // The button cell gets id -1; every other cell uses its stream id.
        return isSpecialLastItem(needsFiltering(countryCode), position, getCount()) ? -1 : getItem(position).id;
    }

    @Override
    public int getCount() {
        // Only the first 48 items have cells. Filtering adds one cell for the toggle button. With
        // 10 streams, getCount is 11.
        int streamCount = Math.min(super.getCount(), MAXIMUM_BROADCAST_COUNT);
        return (needsFiltering(countryCode) ? streamCount + 1 : streamCount);
    }

    @Override
    public StreamDataWithCountryCode getItem(int position) {
        // Returns null for the button cell, so callers must check before reading fields.
        return (isSpecialLastItem(needsFiltering(countryCode), position, getCount()) ? null : super.getItem(position));
    }

    // When filtering by country, an extra button is appended as the last grid cell
    private static boolean isSpecialLastItem(boolean needsFiltering, int position, int count) {
        // With filtering and getCount 11, only position 10 matches; without filtering no position
        // does.
        return needsFiltering && position + 1 == count;
    }

    /**
     * The list reaches the base adapter only after geocoding completes, in onPostExecute on the UI
     * thread, so until then the grid keeps its previous content.
     */
    public void setData(List<StreamDataWithCountryCode> update) {


        new AsyncTask<List<StreamDataWithCountryCode>, Void, List<StreamDataWithCountryCode>>() {
            @Override
            protected List<StreamDataWithCountryCode> doInBackground(List<StreamDataWithCountryCode>... params) {
                if (params[0] != null) {
                    for (StreamDataWithCountryCode item : params[0]) {
                        // A cache hit skips the geocoder call for that stream.
                        String countryCode = countryCodeCache.get(item.id);

                        if (countryCode != null) {
                            item.countryCode = countryCode;
                            continue;
                        }

                        try {
                            // Asks for at most one address at the stream's coordinates; the lookup
                            // blocks, which is why it runs in doInBackground.
                            List<Address> addressList = geocoder.getFromLocation(item.latitude, item.longitude, 1);
                            if(addressList != null && !addressList.isEmpty()) {
                                Address address = addressList.get(0);
                                if (address.getCountryCode() != null) {
                                    // Lower-cased with an English locale so it can equal the hu
                                    // and us constants whatever the device locale, e.g. "HU"
                                    // becomes "hu".
                                    countryCode = address.getCountryCode().toLowerCase(Locale.ENGLISH);
                                    countryCodeCache.put(item.id, countryCode);
                                    item.countryCode = countryCode;
                                } else {
                                    // No country on the address or no address at all leaves an
                                    // empty code; empty codes are not cached, so the lookup is
                                    // retried on the next setData.
                                    item.countryCode = "";
                                }
                            } else {
                                item.countryCode = "";
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed lookup also yields an empty code, so the stream lands in
                            // the non-matching half when a split applies.
                            item.countryCode =  "";
                        }
                    }
                }

                return params[0];
            }

            @Override
            protected void onPostExecute(List<StreamDataWithCountryCode> result) {
                // Reads the countryCode field now, at completion, not as it was when setData was
                // called.
                filterStore.setListWithCountryCode(result, countryCode);
                setSuperData(filterStore.getActiveList());
            }
        }.execute(update);

    }

    private void setSuperData(List<StreamDataWithCountryCode> list) {
        // The base setData sorts the list in place when a comparator is set, so the cells below
        // are filled in sorted order and the FilterStore half is reordered too.
        super.setData(list);

        // Only the first 48 streams get a cell, e.g. 60 streams fill cells 0 to 47; cells past the
        // list size keep old content but are never reached, since getCount stops at the list size.
        int upperBound = (list.size() <= MAXIMUM_BROADCAST_COUNT ? list.size() : MAXIMUM_BROADCAST_COUNT);
        for(int i = 0; i < upperBound; i++) {
            items[i].displayFromStreamData(list.get(i));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Runs once, on the first getView, because the parent grid is needed to read the column
        // width; all 48 cells and both buttons share the same square params.
        if(params == null) {
            // The parent is assumed to be a GridView; any other parent fails this cast.
            final GridView gv = (GridView) parent;

            int dimension = getColumnWidth(gv);

            params = new AbsListView.LayoutParams(dimension, dimension);

            for (BrowsePageStreamItem item : items) {
                item.setLayoutParams(params);
            }

            ImageView blueButton = new ImageView(getContext());
            ImageView grayButton = new ImageView(getContext());
            blueButton.setLayoutParams(params);
            grayButton.setLayoutParams(params);
            blueButton.setImageResource(R.drawable.browse_my_location_button);
            grayButton.setImageResource(R.drawable.browse_other_locations_button);
            this.blueButton = blueButton;
            this.grayButton = grayButton;
        }
        // convertView is ignored; each position below the stream count returns its prebuilt cell.
        return (isSpecialLastItem(needsFiltering(countryCode), position, getCount()) ?
                getSpecialLastItemView(filterStore.isFilterListActive) : items[position]);
    }

    private View getSpecialLastItemView(boolean isFilterListActive) {
        // While the country's own streams show, the cell carries the other-locations image;
        // otherwise it carries the my-location image.
        return (isFilterListActive ? grayButton : blueButton);
    }

    public void setCountryCode(String countryCode) {
        // Changes getCount and the button cell at once, but the split in FilterStore only changes
        // on the next completed setData.
        this.countryCode = countryCode;
    }

    private static boolean needsFiltering(String countryCode) {
        // Only hu and us trigger a split; any other code, including empty or null, shows the
        // complete list with no button.
        return HUNGARY_CODE.equals(countryCode) || USA_CODE.equals(countryCode);
    }

    @Override
    public void proceedWithChanges() {
        super.proceedWithChanges();
        switchList();
    }

    public void switchList() {
        // Flips the half and republishes it; with no split active getActiveList still returns the
        // complete list, so only the flag changes.
        filterStore.switchActiveList();
        setSuperData(filterStore.getActiveList());
    }

    public boolean isFilterListActive() {
        return filterStore.isFilterListActive;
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

    /**
     * Holds the full list and, when a split applies, its matching and non-matching halves plus
     * which half is active. The active half starts as the matching one, and the flag survives new
     * data.
     */
    private static class FilterStore {
        private List<StreamDataWithCountryCode> completeList = new ArrayList<>();
        private List<StreamDataWithCountryCode> filterList = new ArrayList<>();
        private List<StreamDataWithCountryCode> complementList = new ArrayList<>();
        private String countryCode;
        private boolean isFilterListActive = true;

        public void setListWithCountryCode(List<StreamDataWithCountryCode> completeList, String countryCode) {
            this.countryCode = countryCode;
            // Kept by reference, not copied.
            this.completeList = completeList;

            if(BrowseStreamPageFooterGridAdapter.needsFiltering(countryCode)) {
                // Both halves are rebuilt from scratch; with no split they keep their previous
                // contents and go unused.
                filterList.clear();
                complementList.clear();

                for(StreamDataWithCountryCode item : completeList) {
                    // Exact match on the lower-cased code: with "hu", a stream coded "hu" goes to
                    // filterList and one coded "" goes to complementList.
                    if(item.countryCode.equals(countryCode)) {
                        filterList.add(item);
                    } else {
                        complementList.add(item);
                    }

                }
            }
        }

        public List<StreamDataWithCountryCode> getActiveList() {
            // No split gives completeList; a split with the flag true gives filterList, and with
            // it false gives complementList.
            return (BrowseStreamPageFooterGridAdapter.needsFiltering(countryCode) ? (isFilterListActive ? filterList : complementList) : completeList);
        }

        public void switchActiveList() {
            isFilterListActive = !isFilterListActive;
        }
    }
}
