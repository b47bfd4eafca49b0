package hu.dalvotra.android.lire.ui.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.SettingsUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

/**
 * Listview item for a simple user with a follow switch.
 *
 */
public class UserBasicItem extends RelativeLayout {

    /** My ID to prevent myself following, calls getMyUserID only once */
    private static final int myId = UserUtil.getMyUserID();

    /**
     * Sets the outer {@link OnSwitchedListener} that gets notified when the follow switch was toggled.
     * @param switchedListener to bind
     */
    public void setOnSwitchedListener(OnSwitchedListener switchedListener) {
        // Only one outer listener is held; a new one replaces the old one, and null disables
        // forwarding.
        this.switchedListenerOut = switchedListener;
    }

    /**
     * callback for on Switch event.
     */
    public static interface OnSwitchedListener {
        /**
         * called when a user toggled the switch
         * @param parent root view
         * @param switchView own switch
         * @param data content data
         */
        public void onSwitched(ViewGroup parent, View switchView, BasicUserDataResponse data);
    }

    /** outer switched listener */
    private OnSwitchedListener switchedListenerOut;

    /** a content ImageView. */
    private ImageView thumbnail;
    /** a content TextView with the name. */
    private TextView name;
    /** a follow switch. */
    private LireSwitch switchFollow;

    /** cached user id. */
    private int userId;
    /** the contained  data. */
    private BasicUserDataResponse data;

    // Constructors

    public UserBasicItem(Context context) {
        super(context);
        init(context);
    }

    public UserBasicItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserBasicItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_user_basic, this, true);
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        name = (TextView) findViewById(R.id.name);
        name.setTypeface(TypefaceUtil.getInstance(context).getBoldTypeface());
        name.setOnClickListener(nameClickListener);
        switchFollow = (LireSwitch) findViewById(R.id.switch_follow);
        switchFollow.setTypeface(TypefaceUtil.getInstance(context).getRegularTypeface());
        switchFollow.setOnUserChangedCheckedStateListener(switchListener);
        // The user-change listener sends the follow request, while the switched listener forwards
        // the toggle to the outer listener.
        switchFollow.setOnSwitchedListener(switchedListener);
    }

    /**
     * Set the contents of this item based on the data.
     *
     * @param data content Data
     */
    public void displayFromUserData(BasicUserDataResponse data) {
        ImageUtil.getInstance().displayImageUseCache(getContext(), data.avatarUrl, thumbnail);
        name.setText(data.name);
        // On the user's own row the switch is GONE and its checked state is left unchanged.
        if (data.id == myId) {
            switchFollow.setVisibility(GONE);
        } else {
            switchFollow.setVisibility(VISIBLE);
            switchFollow.setChecked(data.followed);
        }
        // The listeners read these fields at event time, so they always see the most recent bind.
        userId = data.id;
        this.data = data;
    }

    // inner listeners

    private OnClickListener nameClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            getContext().startActivity(new Intent(getContext(), ProfileActivity.class).putExtra(ProfileActivity.USER_ID, userId));
        }
    };

    private LireSwitch.OnUserChangedCheckedStateListener switchListener = new LireSwitch.OnUserChangedCheckedStateListener() {

        @Override
        public void onUserChangedCheckedState(boolean isChecked) {
            if (isChecked) { // yes, follow it
                // No callback is passed, so the request's result is not handled here. When
                // notifications are off, an alert follows a follow.
                FollowingUtil.follow(userId, null);
                if (!SettingsUtil.isNotificationEnabled()) {
                    LireDialogFactory.showSimpleAlertDialog(getContext(), R.string.profile_follow_alert, null);
                }
            } else { // oh, no, dont follow anymore
                FollowingUtil.unFollow(userId, null);
            }
        }
    };

    private LireSwitch.OnSwitchedListener switchedListener = new LireSwitch.OnSwitchedListener() {

        @Override
        public void onSwitched() {
            if (switchedListenerOut != null) {
                // Passes this row, its switch and the last bound data, so the outer listener sees
                // the current row after recycling.
                switchedListenerOut.onSwitched(UserBasicItem.this, switchFollow, data);
            }
        }
    };

}
