/*
 * Shows the streams of one tag as a grid that refreshes both automatically and on pull, sorted by
 * LATEST_COMPARATOR and then CLOSEST_COMPARATOR. The constructor configures the base adapter
 * fragment with a descriptor of type BROWSE_TAG_PAGE. onAttach then reads the tag from the host
 * activity's intent and writes its id into that same descriptor, and the header shows the tag's
 * image and name. Tapping a stream opens the player.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.TagUtil;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.TagActivity;
import hu.dalvotra.android.lire.ui.adapter.factory.DataSourceDescriptor;
import hu.dalvotra.android.lire.ui.adapter.factory.DataType;
import hu.dalvotra.android.lire.ui.fragment.base.BaseAdapterFragment;
import hu.dalvotra.android.lire.ui.fragment.base.FeatureConfiguration;

import java.util.Comparator;

public class TagFragment extends BaseAdapterFragment<StreamDataResponse> {

    /**
     * Created when the fields are initialised, before the constructor body passes it to
     * setupFragment, so the tag id set in onAttach lands in the object that setupFragment
     * received.
     */
    private DataSourceDescriptor descriptor = new DataSourceDescriptor(DataType.BROWSE_TAG_PAGE);
    private TagUtil.TagData data;

    public TagFragment() {
        setupFragment(descriptor, new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.GRID)
                .hasAutoRefresh(true)
                .hasPullToRefresh(true)
                .setEmptyScreenStringRes(R.string.browse_no_current_streams)
                .setSortType(FeatureConfiguration.SortType.LATEST_CLOSEST)
                .build());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must carry a TagUtil.TagData under TagActivity.TAG_DATA. The data is
        // also needed by onCreateHeaderView, which runs after attachment.
        data = (TagUtil.TagData) activity.getIntent().getSerializableExtra(TagActivity.TAG_DATA);
        descriptor.setTagId(data.getId());
    }

    @Override
    public void onItemClicked(StreamDataResponse item) {
        // With SINGLE_TOP and CLEAR_TOP, if a PlayerActivity is already in the task, the
        // activities above it are closed and it receives the new stream instead of a second player
        // being stacked.
        startActivity(new Intent(getActivity(), PlayerActivity.class)
                .putExtra(PlayerActivity.STREAM_DATA, item)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Attaching to the container makes inflate return the container itself, so the lookups
        // below search the container for the header's views.
        View header = inflater.inflate(R.layout.fragment_header_tag, container, true);

        ImageView thumbnail = (ImageView) header.findViewById(R.id.thumbnail);
        thumbnail.setImageResource(data.getResId());

        TextView name = (TextView) header.findViewById(R.id.name_text);
        name.setTypeface(getBoldTypeface());
        name.setText(data.getName());
    }

    @Override
    public Comparator<StreamDataResponse> getSortFirstComparator() {
        // Primary ordering, paired with getSortSecondComparator to match the LATEST_CLOSEST sort
        // type set in the constructor.
        return StreamDataResponse.LATEST_COMPARATOR;
    }

    @Override
    public Comparator<StreamDataResponse> getSortSecondComparator() {
        return StreamDataResponse.CLOSEST_COMPARATOR;
    }
}
