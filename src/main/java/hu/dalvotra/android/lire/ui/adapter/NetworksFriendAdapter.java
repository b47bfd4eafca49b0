/*
 * Lists friends sorted by the invited comparator and filters them by name, ignoring case and
 * accents. The first non-null list given to setData is kept as initialData, the unfiltered source
 * that every search runs against. Filter results also pass through setData but leave initialData
 * unchanged, because it is already set. An empty query restores initialData, and a null update
 * clears it, so the next list becomes the new source.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import hu.dalvotra.android.lire.backend.dao.response.FriendDataResponse;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.NetworksListFacebookFriendItem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NetworksFriendAdapter extends BaseTypedAdapter<FriendDataResponse> {

    private List<FriendDataResponse> initialData;

    public NetworksFriendAdapter(LireFragment fragment) {
        super(fragment, FriendDataResponse.INVITED_COMPARATOR);
    }

    @Override
    public void setData(List<FriendDataResponse> update) {
        super.setData(update);

        if (initialData == null) {
            // Only the first list after a reset is kept, so filtered lists set later never replace
            // the search source.
            initialData = update;
        }

        if (update == null) {
            initialData = null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the entry's hashCode, not from a server id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new NetworksListFacebookFriendItem(getContext());
        }

        ((NetworksListFacebookFriendItem) convertView).displayFromUserData(getItem(position));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (constraint.equals("")) {
                    // performFiltering returns null for an empty query, so the full initial list
                    // is restored here instead of reading results.
                    setData(initialData);
                } else {
                    setData((List<FriendDataResponse>) results.values);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = null;

                if (constraint.equals("")) {
                    filterResults = null;
                } else if (initialData == null) {
                    // Nothing has loaded yet: results without values leave the list empty.
                    filterResults = new FilterResults();
                } else {
                    filterResults = new FilterResults();
                    List<FriendDataResponse> resultsData = new ArrayList<FriendDataResponse>();
                    for (FriendDataResponse item : initialData) {
                        // Both the name and the query are lowercased and stripped of accents, so
                        // the query "ann" matches the name "Ánna".
                        if (normalize(item.name).contains(normalize(constraint.toString()))) {
                            resultsData.add(item);
                        }
                    }

                    filterResults.values = resultsData;
                    filterResults.count = resultsData.size();
                }

                return filterResults;
            }
        };
    }

    private String normalize(String input) {
        return removeAccents(input.toLowerCase(Locale.ENGLISH));
    }

    private String removeAccents(String text) {
        // NFD splits an accented letter into its base letter plus combining marks, and the regex
        // then deletes those marks, so "é" becomes "e".
        return text == null ? null
                : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
