package hu.dalvotra.android.lire.ui.fragment.base;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.adapter.BaseTypedAdapter;
import hu.dalvotra.android.lire.ui.adapter.DataSource;
import hu.dalvotra.android.lire.ui.adapter.DataSourceCallback;
import hu.dalvotra.android.lire.ui.adapter.factory.AdapterFactory;
import hu.dalvotra.android.lire.ui.adapter.factory.DataSourceDescriptor;
import hu.dalvotra.android.lire.ui.adapter.factory.DataSourceFactory;
import hu.dalvotra.android.lire.ui.adapter.factory.DataType;
import hu.dalvotra.android.lire.ui.core.LireFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * Fragment which handles server data refresh automatically and displays it in a
 * list.
 * </p>
 * <p/>
 * <p>
 * {@link #setupFragment} needs to be called prior to the fragment's onCreate().
 * </p>
 * 
 * 
 * @param <T>
 *            The data type which is used.
 */
public abstract class BaseAdapterFragment<T> extends LireFragment
		implements AdapterView.OnItemClickListener {

	/**
	 * Called after each update is applied, and only while the fragment is attached to an activity.
	 */
	public interface OnUpdatedListener {
		public void onUpdated();
	}

	/** Refresh interval for updates */
	private static final long DEFAULT_REFRESH_INTERVAL_MILLISECS = 10000;

	private boolean isSortFirst = true;

	private SparseBooleanArray checkedItemPositions;

	private ObjectAnimator collapse;
	private ObjectAnimator expand;
	private AnimatorSet refreshAnimation;

	private TextView sortFirst;
	private TextView sortSecond;

	private View massDriverLayout;


	private TextView emptyView;

	/** Are we in first refresh? */
	private boolean isFirstRefresh = true;

	private FeatureConfiguration configuration;

	private View progressLayout;

	private DataSourceDescriptor descriptor;
	private OnUpdatedListener updatedListener;

	public void setOnUpdatedListener(OnUpdatedListener updatedListener) {
		this.updatedListener = updatedListener;
	}

	/** Looper for refresh */
	private Handler handler = new Handler();

	/** Data source */
	private DataSource<T> source;
	/** Adapter which shows items */
	private BaseTypedAdapter<T> adapter;

	private PullToRefreshAdapterViewBase<AbsListView> adapterView;

	private ViewGroup adapterViewContainer;

	/**
	 * Setup the fragment. Needs to be called prior to the fragment's
	 * onCreate().
	 */
	public void setupFragment(DataSourceDescriptor descriptor,
			FeatureConfiguration configuration) {
		// onCreate reads both values back under these keys, so this has to run before it.
		Bundle args = new Bundle();
		args.putParcelable("DATA_SOURCE_DESCRIPTOR", descriptor);
		args.putParcelable("KEY_FEATURE_CONFIGURATION",
				configuration);
		setArguments(args);
	}

	public void onCreateHeaderView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	}

	/**
	 * Used only when the configuration has a custom layout. The returned view must contain the
	 * pull-to-refresh view with the configured list id.
	 */
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		descriptor = getArguments().getParcelable(
				"DATA_SOURCE_DESCRIPTOR");
		configuration = getArguments().getParcelable(
				"KEY_FEATURE_CONFIGURATION");

		// construct
		source = DataSourceFactory.createDataSource(descriptor, this);
		adapter = AdapterFactory.createAdapter(getDataType(), this);

		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// massDriverLayout is only looked up when the configuration has a mass driver, so
				// every visibility update is guarded the same way.
				if (configuration.hasMassDriver()) {
					handleMassLayoutVisibility();
				}

			}
		});

		// reset
		isFirstRefresh = true;
	}

	/**
	 * Builds the base layout: header, sort bar, mass driver and the adapter
	 * view configured by the {@link FeatureConfiguration}.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_base, container, false);

		emptyView = (TextView) root.findViewById(R.id.empty_text);
		emptyView.setText(configuration.getEmptyScreenStringRes());

		progressLayout = root.findViewById(R.id.progress_layout);
		// When the view is rebuilt after data already arrived, the spinner is hidden at once
		// instead of waiting for another update.
		if (isFirstRefreshCompleted()) {
			progressLayout.setVisibility(View.GONE);
		}

		FrameLayout headerContainer = (FrameLayout) root
				.findViewById(R.id.header_container);
		onCreateHeaderView(inflater, headerContainer, savedInstanceState);

		// The header area collapses when onCreateHeaderView added no child.
		headerContainer.setVisibility(headerContainer.getChildCount() == 0 ? View.GONE
				: View.VISIBLE);

		if (configuration.hasSort()) {
			ViewGroup sortContainer = (ViewGroup) root
					.findViewById(R.id.sort_container);
			sortContainer.setVisibility(View.VISIBLE);

			sortFirst = (TextView) root.findViewById(R.id.sort_first);
			sortSecond = (TextView) root.findViewById(R.id.sort_second);

			sortFirst.setTypeface(getRegularTypeface());
			sortSecond.setTypeface(getRegularTypeface());

			sortFirst.setOnClickListener(sortFirstClickListener);
			sortSecond.setOnClickListener(sortSecondClickListener);

			sortFirst.setText(configuration.getSortType()
					.getFirstStringResId());
			sortFirst.setCompoundDrawablesWithIntrinsicBounds(configuration.getSortType()
					.getFirstDrawableResId(), 0, 0, 0);

			sortSecond.setText(configuration.getSortType()
					.getSecondStringResId());
			sortSecond.setCompoundDrawablesWithIntrinsicBounds(configuration.getSortType()
					.getSecondDrawableResId(), 0, 0, 0);

			// Restores the tab chosen before the view was rebuilt. Only the selected state is set
			// here; the comparator is not set again.
			if (isSortFirst) {
				sortFirst.setSelected(true);
			} else {
				sortSecond.setSelected(true);
			}
		}


		if (configuration.hasMassDriver()) {
			massDriverLayout = root.findViewById(R.id.mass_driver);

			TextView massFirstText = (TextView) root
					.findViewById(R.id.mass_first_text);
			massFirstText.setTypeface(getBoldTypeface());
			TextView massSecondText = (TextView) root
					.findViewById(R.id.mass_second_text);
			massSecondText.setTypeface(getBoldTypeface());
		}

		adapterViewContainer = (ViewGroup) root.findViewById(R.id.adapterview_container);
		// Scaling from a top pivot makes the list fold toward its top edge.
		adapterViewContainer.setPivotY(0);

		collapse = ObjectAnimator.ofFloat(adapterViewContainer, "scaleY", 1f,
				0f);
		collapse.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The adapter applies its pending changes while the container is scaled to zero,
				// so the swap is hidden and the expand reveals the new rows.
				adapter.proceedWithChanges();
				if (configuration.hasMassDriver()) {
					handleMassLayoutVisibility();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		expand = ObjectAnimator.ofFloat(adapterViewContainer, "scaleY", 0f, 1);

		refreshAnimation = new AnimatorSet();
		// Collapse must finish before expand starts, because the data change happens between them.
		refreshAnimation.playSequentially(collapse, expand);


		if (configuration.hasCustomLayout()) {

			View content = onCreateContentView(inflater, adapterViewContainer, savedInstanceState);
			adapterViewContainer.addView(content);

			// The custom content must hold a pull-to-refresh adapter view under this id, or the
			// setup below fails on null.
			adapterView = (PullToRefreshAdapterViewBase<AbsListView>) adapterViewContainer.findViewById(configuration.getCustomContentDescriptor().getListId());

		} else if (configuration.getViewType().equals(FeatureConfiguration.ViewType.LIST)) {

			inflater.inflate(R.layout.fragment_base_list, adapterViewContainer);
			adapterView = (PullToRefreshAdapterViewBase<AbsListView>) adapterViewContainer.findViewById(R.id.list);

		} else if (configuration.getViewType().equals(FeatureConfiguration.ViewType.GRID)) {

			inflater.inflate(R.layout.fragment_base_grid, adapterViewContainer);
			adapterView = (PullToRefreshAdapterViewBase<AbsListView>) adapterViewContainer.findViewById(R.id.grid);

		} else {
		    // Any view type other than LIST or GRID stops view creation.
		    throw new NullPointerException("Missing viewType!");
		}

		adapterView.getRefreshableView().setSelector(android.R.color.transparent);
		adapterView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<AbsListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<AbsListView> refreshView) {
				refresh();
			}
		});
		adapterView.setEmptyView(emptyView);
		adapterView.setOnItemClickListener(this);
		adapterView.setAdapter(adapter);

		if (!configuration.hasPullToRefresh()) {
			adapterView.setMode(PullToRefreshBase.Mode.DISABLED);
		}

		if (configuration.hasSelection()) {
			switch (configuration.getSelectionType()) {

				case SINGLE:
					adapterView.getRefreshableView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
					break;
                case MULTI:
                    adapterView.getRefreshableView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    break;
				default:
		            // Selection enabled with a type other than SINGLE or MULTI stops view
		            // creation.
		            throw new NullPointerException("Missing selectionType!");
			}

		}

		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onItemClicked(adapter.getItem(position));
	}

	/**
	 * See: {@link #onItemClick(AdapterView, View, int, long)}
	 */
	public void onItemClicked(T item) {
		//Override me!
	}

	/**
	 * @return A comparator for first sort. Null is a valid return value it is
	 *         the default.
	 */
	public Comparator<? super T> getSortFirstComparator() {
		return null;
	}

	/**
	 * @return A comparator for second sort. Null is a valid return value it is
	 *         the default.
	 */
	public Comparator<? super T> getSortSecondComparator() {
		return null;
	}

	private View.OnClickListener sortFirstClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!sortFirst.isSelected()) {
				sortFirst.setSelected(true);
				isSortFirst = true;
				sortSecond.setSelected(false);
				adapter.setComparator(getSortFirstComparator());

			}

		}
	};

	private View.OnClickListener sortSecondClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!sortSecond.isSelected()) {
				sortSecond.setSelected(true);
				isSortFirst = false;
				sortFirst.setSelected(false);
				adapter.setComparator(getSortSecondComparator());

			}

		}
	};

	private void handleMassLayoutVisibility() {
		// Without a camera the prompt never shows. Otherwise it shows while the adapter holds
		// fewer items than the configured threshold.
		if (!LireApplication.HAS_CAMERA) {
			massDriverLayout.setVisibility(View.GONE);
		} else if (adapter != null
				&& adapter.getCount() < configuration.getMassDriverThreshold()) {
			massDriverLayout.setVisibility(View.VISIBLE);
		} else {
			massDriverLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume fetches at once and, with auto refresh, restarts the schedule that onPause
		// stopped.
		refresh();
	}

	/**
	 * Run animation for the refresh. This will visually indicate the dataset
	 * changes. You should call this manually if you want to indicate local
	 * changes to the user!
	 */
	public void animateDatasetChange() {
		refreshAnimation.start();
	}

	@Override
	public void onPause() {
		if (configuration.hasSelection()) {
			// Positions are kept so the next update can recheck the same rows.
			checkedItemPositions = getCheckedItemPositions();
		}

		stopRefresh();
		super.onPause();
	}

	private SparseBooleanArray getCheckedItemPositions() {
		return adapterView.getRefreshableView().getCheckedItemPositions();
	}

	/**
	 * 
	 * @return the ids of the checked items, an empty list if there are none
	 */
	@SuppressWarnings("deprecation")
	public List<Integer> getCheckedItemIds() {
		List<Integer> selectedItemIds;

		// Before the first update, without selection, or without an adapter view, this returns an
		// empty list.
		if (isFirstRefresh) {
			selectedItemIds = Collections.emptyList();
		} else if (!configuration.hasSelection()) {
			selectedItemIds = Collections.emptyList();
		} else if (adapterView == null) {
			selectedItemIds = Collections.emptyList();
		} else {
			selectedItemIds = new ArrayList<Integer>(adapterView.getRefreshableView().getCheckedItemCount());

			for (long itemId : adapterView.getRefreshableView().getCheckedItemIds()) {
				// Ids are narrowed to int, keeping the low 32 bits, so 4294967297L becomes 1.
				selectedItemIds.add((Long.valueOf(itemId).intValue()));
			}
		}

		return selectedItemIds;

	}

	/**
	 * @return The adapter used, null if not set yet
	 */
	public BaseTypedAdapter<T> getAdapter() {
		return adapter;
	}

	/**
	 * @return The data type contained in this fragment
	 */
	public DataType getDataType() {
		return descriptor.getType();
	}

	/**
	 * Requests an update now and, with auto refresh, schedules the next one
	 * after {@value BaseAdapterFragment#DEFAULT_REFRESH_INTERVAL_MILLISECS} ms.
	 */
	public void refresh() {
		source.getUpdate(callback);

		if (configuration.hasAutoRefresh()) {
			// Dropping the pending run first keeps a single scheduled refresher, however often
			// refresh() is called from onResume, pull or login.
			handler.removeCallbacks(refresher);
			handler.postDelayed(refresher, DEFAULT_REFRESH_INTERVAL_MILLISECS);
		}
	}

	/**
	 * @return Has refresh been completed at least once?
	 */
	public boolean isFirstRefreshCompleted() {
		return !isFirstRefresh;
	}

	/**
	 * Callback to handle update
	 */
	private DataSourceCallback<T> callback = new DataSourceCallback<T>() {

		@SuppressWarnings("deprecation")
		@Override
		public void onUpdate(List<T> update) {
			adapter.setData(update);

			// Only the first update clears the flag and hides the loading view.
			if (isFirstRefresh) {
				isFirstRefresh = false;
				hideLoadingView();
			}

			// Skipped once the fragment is detached from its activity.
			if (updatedListener != null && getActivity() != null) {
				updatedListener.onUpdated();
			}

			// Only pull-to-refresh mode has an indicator to close.
			if (configuration.hasPullToRefresh()) {
				adapterView.onRefreshComplete();
			}

			if (configuration.hasSelection() && checkedItemPositions != null) {
				// Rechecks by position, not by item: row i takes the saved state of position i,
				// and rows with no saved entry are unchecked. Applied once, so later updates keep
				// what the user checks meanwhile.
				for (int i = 0; i < adapter.getCount(); i++) {
					adapterView.getRefreshableView().setItemChecked(i, checkedItemPositions.get(i, false));
				}
				checkedItemPositions = null;

			}
		}
	};

	/**
	 * Runnable which requests an update and reschedules itself
	 */
	private Runnable refresher = new Runnable() {

		// Reschedules itself every time. It is only posted when auto refresh is on, and only
		// stopRefresh() ends the chain.
		@Override
		public void run() {
			// Refresh
			source.getUpdate(callback);
			// Post so we refresh again in DEFAULT_REFRESH_INTERVAL_MILLISECS
			// milliseconds
			handler.postDelayed(refresher, DEFAULT_REFRESH_INTERVAL_MILLISECS);
		}
	};

	/**
	 * Stops the scheduled refresh. You can resume it by refresh();
	 */
	public void stopRefresh() {
		handler.removeCallbacks(refresher);
	}

	public void showLoadingView() {
		progressLayout.setVisibility(View.VISIBLE);
	}

	public void hideLoadingView() {
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onLoginFinished() {
		// Fetching resumes once login completes; onLoginRequired stops the schedule until then.
		refresh();
		super.onLoginFinished();
	}

	@Override
	public void onLoginRequired() {
		stopRefresh();
		super.onLoginRequired();
	}

}
