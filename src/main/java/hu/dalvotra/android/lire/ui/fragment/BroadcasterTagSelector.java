/*
 * Sets up the generic adapter fragment to list broadcaster tags one per row, with several tags
 * selectable at once, and shows the no-current-streams string when the list is empty. The setup
 * runs in the constructor, so it is in place before any lifecycle callback.
 */
package hu.dalvotra.android.lire.ui.fragment;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.TagResponse;
import hu.dalvotra.android.lire.ui.adapter.factory.DataSourceDescriptor;
import hu.dalvotra.android.lire.ui.adapter.factory.DataType;
import hu.dalvotra.android.lire.ui.fragment.base.BaseAdapterFragment;
import hu.dalvotra.android.lire.ui.fragment.base.FeatureConfiguration;

public class BroadcasterTagSelector extends BaseAdapterFragment<TagResponse> {

    public BroadcasterTagSelector() {

        setupFragment(new DataSourceDescriptor(DataType.BROADCASTER_TAGS), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST)
                .setEmptyScreenStringRes(R.string.browse_no_current_streams).setSelectionType(FeatureConfiguration.SelectionType.MULTI).build());
    }

}
