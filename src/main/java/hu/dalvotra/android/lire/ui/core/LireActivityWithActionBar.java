/*
 * Base activity that places each subclass's layout inside a navigation drawer with an action bar
 * toggle, a row of navigation entries and a user search box. A drawer entry click only records the
 * target activity class and closes the drawer; the launch happens in the toggle's onDrawerClosed,
 * so navigation starts after the close completes. When the search field gains focus, the drawer
 * widens through an animation and the result list appears; cancelling, pressing back or closing
 * the drawer without a selection shrinks it again and clears the search. The setContentView
 * overrides put subclass views into the content frame found in onCreate, so subclasses call them
 * after super.onCreate.
 */
package hu.dalvotra.android.lire.ui.core;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.maps.model.LatLng;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.BroadcasterActivity;
import hu.dalvotra.android.lire.ui.activity.BrowseActivity;
import hu.dalvotra.android.lire.ui.activity.FriendFinderActivity;
import hu.dalvotra.android.lire.ui.activity.GoProActivity;
import hu.dalvotra.android.lire.ui.activity.HelpActivity;
import hu.dalvotra.android.lire.ui.activity.MapActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.activity.SettingsActivity;
import hu.dalvotra.android.lire.ui.activity.ToplistActivity;
import hu.dalvotra.android.lire.ui.activity.WallActivity;
import hu.dalvotra.android.lire.ui.adapter.UserSearchAdapter;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class LireActivityWithActionBar extends LireActivity {

	/**
	 * Identifies drawer entries for disableDrawerItem; LOGIN maps to no entry and locks the drawer
	 * closed instead.
	 */
	public enum Page {
		LOGIN,
		BROADCASTER,
		MAP,
		BROWSE,
		PROFILE,
		TOPLIST,
		FRIEND_FINDER,
		SETTINGS,
		HELP, WALL, GOPRO
	}
	
	private ActionBarDrawerToggle toggle;

	private DrawerLayout drawerLayout;

	private FrameLayout content;

	private ViewGroup drawerContent;

	private LinearLayout settings;

	private LinearLayout help;

	private LinearLayout profile;

	private LinearLayout friendFinder;

	private LinearLayout toplist;

	private LinearLayout browse;

	protected MenuItem map;

	private LinearLayout mapInDrawer;

	protected MenuItem broadcaster;

	private LinearLayout broadcasterInDrawer;

	/**
	 * Pending navigation target set by drawer clicks and consumed in onDrawerClosed; null means
	 * the drawer closed without a selection, which collapses the search instead.
	 */
	private Class<?> startActivityClazz;

	private EditText userSearch;

	private UserSearchAdapter searchAdapter;

	private ViewGroup userSearchResultLayout;

	/**
	 * -1 means not yet measured: the default width is captured on the first drawer open, and the
	 * search width is computed from it in openSearch.
	 */
	private int drawerDefaultWidth = -1;
	private int drawerSearchWidth = -1;

	private ImageView userSearchCancel;
	
	private ProgressBar userSearchProgress;

    private ListView userSearchList;

    private LinearLayout wall;

    private LinearLayout gopro;

	@Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the toggle added as a drawer listener in onCreate.
        drawerLayout.removeDrawerListener(toggle);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the superclass directly because this class's own setContentView inflates into the
		// content frame, which does not exist until this layout is set.
		super.setContentView(R.layout.activity_core_drawer);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		setActionBarTitle(getResources().getString(R.string.actionbar_broadcast_title));

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		content = (FrameLayout) findViewById(R.id.content);
		drawerContent = (ViewGroup) findViewById(R.id.drawer);
		toggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.string.menu_open_desc, R.string.menu_close_desc) {
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			    // Only the first open records the width, so a later open while the drawer is
			    // widened for search does not replace the default with the search width.
			    if( drawerDefaultWidth == -1 ) {
			        drawerDefaultWidth = drawerView.getLayoutParams().width;
			    }
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				if (startActivityClazz != null) {
					// Profile is started without flags, so a new instance is pushed; the other
					// targets use CLEAR_TOP with SINGLE_TOP, which reuses an instance already in
					// the back stack and drops the activities above it.
					if (startActivityClazz == ProfileActivity.class) {
						startActivity(new Intent(LireActivityWithActionBar.this, startActivityClazz));
					} else {
						if( startActivityClazz == MapActivity.class ) {
							Intent mapIntent = new Intent(LireActivityWithActionBar.this, startActivityClazz);
							mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

							// Passes the current position to the map as a LatLng extra only when a
							// location is known.
							Location location = getLocation();
                            if( getLocation() != null ) {
								mapIntent.putExtra( MapActivity.INITIAL_LOCATION, new LatLng( location.getLatitude(), location.getLongitude()));
							}

							startActivity(mapIntent);
						} else {
							startActivity(new Intent(LireActivityWithActionBar.this, startActivityClazz).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
						}
					}
					// Cleared so that a later close without a selection does not launch the same
					// activity again.
					startActivityClazz = null;
				} else {
					closeSearch();
				}
			}
		};

		drawerLayout.addDrawerListener(toggle);

		broadcasterInDrawer = (LinearLayout) findViewById(R.id.broadcaster);
		broadcasterInDrawer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityClazz = BroadcasterActivity.class;
				drawerLayout.closeDrawers();
			}
		});
		// The broadcaster entry is hidden on devices without a camera.
		if( ! LireApplication.HAS_CAMERA ) {
		    broadcasterInDrawer.setVisibility(View.GONE);
		}

		mapInDrawer = (LinearLayout) findViewById(R.id.map);
		mapInDrawer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityClazz = MapActivity.class;
				drawerLayout.closeDrawers();
			}
		});

		browse = (LinearLayout) findViewById(R.id.browse);
		browse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityClazz = BrowseActivity.class;
				drawerLayout.closeDrawers();
			}
		});

		profile = (LinearLayout) findViewById(R.id.profile);
		profile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityClazz = ProfileActivity.class;
				drawerLayout.closeDrawers();
			}
		});

		toplist = (LinearLayout) findViewById(R.id.toplist);
		toplist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityClazz = ToplistActivity.class;
				drawerLayout.closeDrawers();
			}
		});

		friendFinder = (LinearLayout) findViewById(R.id.friend_finder);
		friendFinder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityClazz = FriendFinderActivity.class;
				drawerLayout.closeDrawers();
			}
		});

		settings = (LinearLayout) findViewById(R.id.settings);
		settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityClazz = SettingsActivity.class;
				drawerLayout.closeDrawers();
			}
		});
		// The settings entry keeps its listener but stays hidden; help is hidden the same way
		// below.
		settings.setVisibility( View.GONE );

		help = (LinearLayout) findViewById(R.id.help);
		help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityClazz = HelpActivity.class;
				drawerLayout.closeDrawers();
			}
		});

        wall = (LinearLayout) findViewById( R.id.wall );
        wall.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startActivityClazz = WallActivity.class;
                drawerLayout.closeDrawers();
            }
        } );

        gopro = (LinearLayout) findViewById( R.id.gppro );
        gopro.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startActivityClazz = GoProActivity.class;
                drawerLayout.closeDrawers();
            }
        } );

		help.setVisibility(View.GONE);

		userSearch = (EditText) findViewById(R.id.user_search);
		userSearch.setTypeface(getRegularTypeface());
		// Only gaining focus opens the search; losing focus leaves it open until closeSearch runs.
		userSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					openSearch();
				}
			}
		});

		userSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;

				// Only the search action is handled; returning false for other actions leaves them
				// to the editor's default handling.
				if (EditorInfo.IME_ACTION_SEARCH == actionId) {
					userSearchProgress.setVisibility(View.VISIBLE);
					searchAdapter.search(v.getText().toString(), new RestCallFinishListener() {
						@Override
						public void onFinish(Object result) {
							// The spinner shown before the call is hidden once the search
							// finishes.
							userSearchProgress.setVisibility(View.GONE);
						}

						@Override
						public void onException(Exception e) {
							LireDialogFactory.showExceptionDialog(LireActivityWithActionBar.this, e, null);
						}
					} );

					result = true;
				}

				return result;
			}
		});

		// The adapter is created after the editor listener is set, but that listener uses it only
		// when a search is submitted, when it has already been assigned.
		searchAdapter = new UserSearchAdapter(this);

		userSearchList = (ListView) findViewById(R.id.user_search_list);
		userSearchList.setAdapter(searchAdapter);

		userSearchCancel = (ImageView) findViewById(R.id.user_search_x);
		userSearchCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearch();
			}
		});

		userSearchResultLayout = (ViewGroup) findViewById(R.id.user_search_result_layout);

		userSearchProgress = (ProgressBar) findViewById(R.id.user_search_list_spinner);

		((TextView) findViewById(R.id.broadcaster_text)).setTypeface(getBoldTypeface());
		((TextView) findViewById(R.id.map_text)).setTypeface(getBoldTypeface());
		((TextView) findViewById(R.id.browse_text)).setTypeface(getBoldTypeface());
		((TextView) findViewById(R.id.profile_text)).setTypeface(getBoldTypeface());
		((TextView) findViewById(R.id.toplist_text)).setTypeface(getBoldTypeface());
		((TextView) findViewById(R.id.ffinder_text)).setTypeface(getBoldTypeface());
		((TextView) findViewById(R.id.settings_text)).setTypeface(getBoldTypeface());
		((TextView) findViewById(R.id.help_text)).setTypeface(getBoldTypeface());
        ((TextView) findViewById(R.id.wall_text)).setTypeface(getBoldTypeface());
	}

    private void openSearch() {
	    // Widens the drawer by 65 dp converted to pixels; for example, at density 2.0 with a 600
	    // px default, the search width is 600 + 130 = 730 px.
	    drawerSearchWidth = drawerDefaultWidth + ( (int) (65 * getResources().getDisplayMetrics().density) );

        animateDrawerSize(drawerDefaultWidth, drawerSearchWidth);

		userSearchResultLayout.setVisibility(View.VISIBLE);

		userSearchCancel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Animates the drawer panel's width linearly from one pixel value to another over 300 ms,
	 * writing the layout width on every frame.
	 */
	private void animateDrawerSize( int from, int to ) {
	    ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(300);
        anim.setEvaluator(new IntEvaluator());
        anim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = drawerContent.getLayoutParams();
                // Layout params are set again after the change so that the view lays itself out
                // with the new width.
                layoutParams.width = (Integer) animation.getAnimatedValue();
                drawerContent.setLayoutParams(layoutParams);
            }
        });
        anim.start();
	}

	private void closeSearch() {
		// The visibility check makes this a no-op when search is not open, so the drawer close and
		// back handlers can call it freely.
		if (userSearchResultLayout.getVisibility() == View.VISIBLE) {
	        animateDrawerSize( drawerSearchWidth, drawerDefaultWidth);

			searchAdapter.clearData();
			userSearchResultLayout.setVisibility(View.GONE);
			userSearchProgress.setVisibility(View.GONE);
			userSearchCancel.setVisibility(View.GONE);
			userSearch.setText("");
			userSearch.clearFocus();

			// Hides the soft keyboard that the focused search field had opened.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(userSearch.getWindowToken(), 0);
		}
	}

	protected void setActionBarTitle(String title) {
		SpannableString s = new SpannableString(title);
		// Applies the bold custom font to the whole title, from index 0 to its length.
		s.setSpan(new TypefaceSpan(LireActivityWithActionBar.this, TypefaceUtil.CUSTOM_FONT_BOLD_NAME), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		getSupportActionBar().setTitle(s);
	}

	/**
	 * Disables the drawer entry of the given page, typically the page already on screen, so it
	 * cannot be chosen again; LOGIN locks the drawer closed instead, and a value without a case
	 * throws.
	 */
	protected void disableDrawerItem(Page page) {
		switch (page) {
		case BROADCASTER:
			broadcasterInDrawer.setEnabled(false);
			break;
		case MAP:
			mapInDrawer.setEnabled(false);
			break;
		case BROWSE:
			browse.setEnabled(false);
			break;
		case PROFILE:
			profile.setEnabled(false);
			break;
		case TOPLIST:
			toplist.setEnabled(false);
			break;
		case FRIEND_FINDER:
			friendFinder.setEnabled(false);
			break;
		case SETTINGS:
			settings.setEnabled(false);
			break;
		case HELP:
			help.setEnabled(false);
			break;
            case WALL:
                wall.setEnabled(false);
                break;
            case GOPRO:
                gopro.setEnabled(false);
                break;
            case LOGIN:
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;
		default:
			throw new NullPointerException("You forgot something...");
		}
	}
	
	/**
	 * Switches the drawer lock mode, the toggle indicator and the action bar home and up buttons
	 * together, so the drawer cannot be swiped open while its button is hidden.
	 */
	protected void setDrawerEnabled( boolean isEnabled ) {
        if (isEnabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            toggle.setDrawerIndicatorEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_general, menu);

		// The map item's intent and any initial location are fixed when the menu is created, not
		// when the item is tapped.
		map = menu.findItem(R.id.map);
		Intent intent = new Intent(this, MapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Location location = getLocation();
		if( getLocation() != null ) {
			intent.putExtra( MapActivity.INITIAL_LOCATION, new LatLng( location.getLatitude(), location.getLongitude() ) );
		}

		map.setIntent(intent);

		broadcaster = menu.findItem(R.id.broadcast);
		// These items carry intents, so selecting them starts the activity when the selection is
		// not consumed first.
		broadcaster.setIntent(new Intent(this, BroadcasterActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        // In viewer-only mode, the broadcast item is both hidden and disabled.
        if (LireApplication.VIEWER_ONLY) {
            broadcaster.setVisible(false).setEnabled(false);
        }

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed() {
	    // Back first collapses an open search; only when the field is not focused does it take its
	    // normal action.
	    if (userSearch.hasFocus()) {
	        closeSearch();
	    } else {
	        super.onBackPressed();
	    }
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Syncs the indicator with the drawer state once the activity state has been restored.
		toggle.syncState();
	}

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        toggle.onConfigurationChanged( newConfig );
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the home button, opening or closing the drawer.
		if (toggle.onOptionsItemSelected(item)) {
			return true;
		}

        // Clears any pending drawer target so that the drawer closing does not launch a second
        // activity next to the menu item's intent.
        if( item.getItemId() == R.id.broadcast || item.getItemId() == R.id.map ) {
            startActivityClazz = null;
            drawerLayout.closeDrawers();
        }

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Replaces whatever content was shown before; the drawer and its entries stay in place.
		content.removeAllViews();
		getLayoutInflater().inflate(layoutResID, content, true);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		content.removeAllViews();
		content.addView(view, params);
	}

	@Override
	public void setContentView(View view) {
		// A view given without params fills the content frame.
		setContentView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

}
