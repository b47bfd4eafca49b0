/*
 * Shows the streams of one event in a grid that refreshes on its own and on pull, with a header
 * that sums up the event. The constructor sets up the data source and features, and onAttach then
 * adds the event id taken from the launching intent. onCreateHeaderView builds the header views. A
 * listener registered in onStart fills them from the first loaded stream after each update.
 * Tapping a stream opens the player screen.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.adapter.factory.DataSourceDescriptor;
import hu.dalvotra.android.lire.ui.adapter.factory.DataType;
import hu.dalvotra.android.lire.ui.core.time.Timespan;
import hu.dalvotra.android.lire.ui.core.time.TimespanFormatter;
import hu.dalvotra.android.lire.ui.core.time.TimespanFormatterImpl;
import hu.dalvotra.android.lire.ui.core.time.TimespanImpl;
import hu.dalvotra.android.lire.ui.fragment.base.BaseAdapterFragment;
import hu.dalvotra.android.lire.ui.fragment.base.FeatureConfiguration;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

import java.util.Comparator;

public class EventFragment extends BaseAdapterFragment<StreamDataResponse> {

    /**
     * Handed to the base class through setupFragment. The event id is only set on it later, in
     * onAttach, so it must exist before the fragment is attached.
     */
    private DataSourceDescriptor descriptor;
    private ImageView headerThumbnail;
    private TextView headerName;
    private TextView headerLocation;
    private TextView headerStreamsCount;
    private TextView headerStartedAgo;
    /**
     * Built in onCreateHeaderView and used by the update listener to render how long ago the event
     * started.
     */
    private TimespanFormatter formatter;

    public EventFragment() {
        // The constructor runs before attachment, so the descriptor is registered here without an
        // event id and onAttach fills it in afterwards.
        descriptor = new DataSourceDescriptor(DataType.BROWSE_EVENT_PAGE);
        setupFragment(descriptor, new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.GRID)
                .hasAutoRefresh(true).hasPullToRefresh(true).setEmptyScreenStringRes(R.string.browse_no_current_streams)
                .setSortType(FeatureConfiguration.SortType.LATEST_CLOSEST).build());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads the event id from the hosting activity's intent. When the extra is missing, the id
        // becomes -1.
        descriptor.setEventId(activity.getIntent().getIntExtra("EVENT_ID", -1));
    }

    @Override
    public void onCreateHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Typeface regular= TypefaceUtil.getInstance(getActivity()).getRegularTypeface();
        Typeface bold= TypefaceUtil.getInstance(getActivity()).getBoldTypeface();
        // With attachToRoot true, inflate adds the layout to container and returns container
        // itself, so the lookups below search the whole container rather than only the header
        // layout.
        View headerLayout = inflater.inflate(R.layout.fragment_header_event, container, true);
        headerThumbnail = (ImageView) headerLayout.findViewById(R.id.thumbnail);
        headerName = (TextView) headerLayout.findViewById(R.id.name_text);
        headerName.setTypeface(bold);
        headerLocation = (TextView) headerLayout.findViewById(R.id.location_text);
        headerLocation.setTypeface(regular);
        headerStreamsCount = (TextView) headerLayout.findViewById(R.id.streams_count_text);
        headerStreamsCount.setTypeface(bold);
        headerStartedAgo = (TextView) headerLayout.findViewById(R.id.started_ago_text);
        headerStartedAgo.setTypeface(bold);
        formatter = new TimespanFormatterImpl().
                addGreatestNotNullValue().addLongSuffix();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start, so the header is refilled after each adapter update.
        setOnUpdatedListener(updatedListener);
    }

    private OnUpdatedListener updatedListener = new OnUpdatedListener() {
        @Override
        public void onUpdated() {
            // With no streams loaded, the header keeps whatever it showed before.
            if(!getAdapter().isEmpty()){
                // The thumbnail, name, address and start time all come from the first stream in
                // the adapter. The stream count is the adapter's size.
                StreamDataResponse data = getAdapter().getItem(0);
                ImageUtil.getInstance().displayImageUseCache(getActivity(), data.previewUrl, headerThumbnail);
                headerName.setText(data.name);
                headerLocation.setText(data.address.toString());
                headerStreamsCount.setText(getResources().getString(R.string.browse_event_item_streams_count,getAdapter().getCount()));
                // Spans from the stream's start time to now. The formatter turns that span into
                // the text placed in the started-ago string.
                Timespan timespan = new TimespanImpl(data.startedAt, System.currentTimeMillis());
                headerStartedAgo.setText(getResources().getString(R.string.browse_event_item_started_ago,formatter.format(timespan)));
            }
        }
    };

    @Override
    public void onItemClicked(StreamDataResponse item) {
        // SINGLE_TOP with CLEAR_TOP reuses a PlayerActivity already in the task and closes any
        // activities above it, instead of stacking a new copy.
        startActivity(new Intent(getActivity(), PlayerActivity.class).putExtra(PlayerActivity.STREAM_DATA, item)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Returned as the first sort key for the LATEST_CLOSEST sort type set in the constructor.
     * getSortSecondComparator supplies the second key.
     */
    @Override
    public Comparator<StreamDataResponse> getSortFirstComparator() {
        return StreamDataResponse.LATEST_COMPARATOR;
    }

    @Override
    public Comparator<StreamDataResponse> getSortSecondComparator() {
        return StreamDataResponse.CLOSEST_COMPARATOR;
    }
}
