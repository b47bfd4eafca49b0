/*
 * Shows a searchable list of friends with invite actions and filters the adapter by the search box
 * text. Three conditions gate the loading view: no filter pass may be pending (isFiltering), no
 * invite may be in progress (isInviting), and the first refresh must be complete. When data is
 * reloaded, filtering waits for a one-shot OnUpdatedListener that removes itself once the filter
 * finishes. Invite callbacks come through a static setter on NetworksListFacebookFriendItem, which
 * is called when the content view is created.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.FriendDataResponse;
import hu.dalvotra.android.lire.ui.fragment.base.BaseAdapterFragment;
import hu.dalvotra.android.lire.ui.item.NetworksListFacebookFriendItem;

public class NetworksFriendPageFragment extends BaseAdapterFragment<FriendDataResponse> {
	
	private EditText search;
	private ImageView searchX;
	/**
	 * True while a filter pass started by filter() or filterOnUpdated() is still running; it keeps
	 * the loading view visible.
	 */
	private boolean isFiltering = false;
	/**
	 * True from onInviteStart until onInviteEnd has finished its work, including any refresh it
	 * starts.
	 */
	private boolean isInviting = false;
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_networks_page_friends, container, false);
		
		search = (EditText)layout.findViewById(R.id.search);
		search.setTypeface(getRegularTypeface());
		search.addTextChangedListener(searchTextWatcher);
		search.setOnEditorActionListener(searchActionListener);
		
		searchX = (ImageView)layout.findViewById(R.id.search_x);
		searchX.setOnClickListener(searchXClickListener);
		
		NetworksListFacebookFriendItem.setInviteListener(inviteListener);
		return layout;
	}

	@Override
	public void onStart() {
		// While an invite is running, onInviteEnd re-filters instead, so this is skipped;
		// otherwise the search text is applied after the next data update, not at once.
		if(!isInviting && isFilterNeeded()) {
			filterOnUpdated();
		}
		super.onStart();
	}
	
	/**
	 * Arms a one-shot update listener so the current search text is applied once new data arrives.
	 * The listener clears the flag, unregisters itself and retries hiding the loading view when
	 * filtering completes.
	 */
	private void filterOnUpdated() {
		isFiltering = true;
		setOnUpdatedListener(new OnUpdatedListener() {
			
			@Override
			public void onUpdated() {
				getAdapter().getFilter().filter(search.getText(), new Filter.FilterListener() {
					
					@Override
					public void onFilterComplete(int count) {
						isFiltering = false;
						setOnUpdatedListener(null);
						hideLoadingView();
					}
				});
			}
		});
	}
	
	private boolean isFilterNeeded() {
		// Empty search text means no filter is needed.
		return !search.getText().toString().equals("");
	}
	
	private void filter() {
		isFiltering = true;
		getAdapter().getFilter().filter(search.getText(), new Filter.FilterListener() {
			
			@Override
			public void onFilterComplete(int count) {
				isFiltering = false;
				hideLoadingView();
			}
		});
	}
	
	private TextWatcher searchTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Filters on every edit with no completion callback, so isFiltering is not touched and
			// the loading view is not affected; the clear button shows only while text is present.
			getAdapter().getFilter().filter(s);
			searchX.setVisibility(s.toString().equals("") ? View.GONE : View.VISIBLE);
		}
	};
	
	private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only a key event for Enter hides the keyboard; editor actions that arrive with a
			// null event do nothing here, and returning false keeps the default handling.
			if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			}
			return false;
		}
	};
	
	private View.OnClickListener searchXClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The text watcher then runs with empty text, which clears the filter and hides this
			// button.
			search.setText("");
		}
	};
	
	@Override public void hideLoadingView() {
		// The request is ignored while a filter or invite is pending or before the first refresh,
		// so each path that clears a flag calls this again.
		if(!isFiltering && !isInviting && isFirstRefreshCompleted()) {
			super.hideLoadingView();
		}
	}
	
	private NetworksListFacebookFriendItem.InviteListener inviteListener = new NetworksListFacebookFriendItem.InviteListener() {
		
		@Override public void onInviteStart() { isInviting = true; }
		
		@Override public void onInviteEnd(boolean needsRefresh) {
			// Refresh path: clears the data, shows loading and reloads; after the update it
			// re-applies a non-empty filter, ends the invite and retries the hide.
			if(needsRefresh) {
				showLoadingView();
				setOnUpdatedListener(new OnUpdatedListener() {
					
					@Override public void onUpdated() {
						if(isFilterNeeded())
							filter();
						isInviting = false;
						setOnUpdatedListener(null);
						hideLoadingView();
					}
				});
				getAdapter().setData(null);
				refresh();
			} else {
				// With no refresh, a non-empty search is re-applied only if an invite was marked
				// as started; before the first refresh completes it waits for the next update.
				if(isFilterNeeded() && isInviting) {
					if(isFirstRefreshCompleted()) {
						filter();
					} else {
						filterOnUpdated();
					}
				}
				isInviting = false;
				hideLoadingView();
			}
		}
	};
}
