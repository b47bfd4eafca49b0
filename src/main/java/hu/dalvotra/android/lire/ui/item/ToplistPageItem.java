/*
 * Renders one top-list row: position, avatar, name, city, score, a live-now button and a follow
 * switch. A ToplistItemData snapshot is built from a TopScoredUserDataResponse and the list type.
 * displayFromTopListItemData copies that snapshot into the views and caches the user id that the
 * touch, live-now and follow listeners all read. Touching the row opens that user's profile, and
 * the live-now button fetches their current stream and opens the player. Toggling the switch
 * follows or unfollows, then broadcasts a follow_change intent carrying the list type.
 */
package hu.dalvotra.android.lire.ui.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.TopScoredUserDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.ui.fragment.ToplistPageFragment;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.SettingsUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

/**
 * An item on a top list tab.
 *
 */
public class ToplistPageItem extends RelativeLayout {

    // My ID to prevent myself following, read once per item, so it is the account logged in now
    private final int myId = UserUtil.getMyUserID();

    /** data displayed by a top list item */
    public static class ToplistItemData {

        /** user id */
        private final Integer userId;
        /** avatar url */
        private final String avatarUrl;
        /** position */
        private final String position;
        /** name */
        private final String name;
        /** location */
        private final String location;
        /** score value */
        private final String score;
        /** is user broadcasting right now? */
        private final boolean isLiveNow;
        /** is user followed by myself? */
        private final boolean isFollowed;

        /**
         * position is the zero-based list index, and the list type decides which score is shown.
         */
        public ToplistItemData(TopScoredUserDataResponse data, int position, ToplistPageFragment.ToplistType type) {
            avatarUrl = data.avatarUrl;
            // Example: index 0 is stored as "1" and index 9 as "10".
            this.position = Integer.toString(position + 1); // cause of 0 index
            name = data.name;
            location = data.city;
            // Recent lists show data.score and others show data.bestScore; both become strings, so
            // binding only sets text.
            if (type.isRecent()) {
                score = Integer.toString(data.score);
            } else {
                score = Integer.toString(data.bestScore);
            }
            isLiveNow = data.broadcast;
            isFollowed = data.followed;
            // Stored in an Integer field, so a null data.id stays null here.
            userId = data.id;
        }
    }

    /** contained imageView */
    private ImageView thumbnail;
    /** position */
    private TextView position;
    /** name */
    private TextView name;
    /** location */
    private TextView location;
    /** score */
    private TextView score;
    /** a badge */
    private ImageView badge1;
    /** a badge */
    private ImageView badge2;
    /** a 'live now' button */
    private ImageView liveNowButton;
    /** follow switch */
    private LireSwitch followSwitch;
    /** cached user id */
    private Integer userId;
    /** top list type */
    private ToplistPageFragment.ToplistType type;

    // Constructors

    public ToplistPageItem(Context context, ToplistPageFragment.ToplistType type) {
        super(context);
        // type is saved before init; the follow listener later puts it into the follow_change
        // broadcast.
        this.type = type;
        init(context);
    }

    public ToplistPageItem(Context context, AttributeSet attrs, ToplistPageFragment.ToplistType type) {
        super(context, attrs);
        this.type = type;
        init(context);
    }

    public ToplistPageItem(Context context, AttributeSet attrs, int defStyle, ToplistPageFragment.ToplistType type) {
        super(context, attrs, defStyle);
        this.type = type;
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true makes the layout's views children of this item so the
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.item_toplist_page, this, true);
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        position = (TextView) findViewById(R.id.position);
        position.setTypeface(TypefaceUtil.getInstance(context).getBoldTypeface());
        name = (TextView) findViewById(R.id.name);
        name.setTypeface(TypefaceUtil.getInstance(context).getBoldTypeface());
        location = (TextView) findViewById(R.id.location);
        location.setTypeface(TypefaceUtil.getInstance(context).getRegularTypeface());
        score = (TextView) findViewById(R.id.score);
        score.setTypeface(TypefaceUtil.getInstance(context).getBoldTypeface());
        ((TextView) findViewById(R.id.score_text)).setTypeface(TypefaceUtil.getInstance(context).getRegularTypeface());
        badge1 = (ImageView) findViewById(R.id.badge1);
        badge2 = (ImageView) findViewById(R.id.badge2);
        liveNowButton = (ImageView) findViewById(R.id.live_now);
        followSwitch = (LireSwitch) findViewById(R.id.switch_follow);
        followSwitch.setOnUserChangedCheckedStateListener(followChangeListener);
        followSwitch.setTypeface(TypefaceUtil.getInstance(context).getRegularTypeface());
        // The touch listener sits on the whole row, so touches on it drive the name colour and the
        // profile opening below.
        setOnTouchListener(itemTouchListener);
    }

    /**
     * Fill out the item with the given data.
     *
     * @param data the data
     */
    public void displayFromTopListItemData(ToplistItemData data) {
        ImageUtil.getInstance().displayImageUseCache(getContext(), data.avatarUrl, thumbnail);
        position.setText(data.position);
        name.setText(data.name);
        location.setText(data.location);
        score.setText(data.score);
        // Reattached on every bind; the listener reads userId at click time, so it follows the
        // most recent bind.
        liveNowButton.setOnClickListener(liveNowClickListener);
        if (data.isLiveNow) {
            liveNowButton.setVisibility(VISIBLE);
        } else {
            liveNowButton.setVisibility(GONE);
        }
        // The switch state is set from the snapshot even when the switch is about to be hidden.
        followSwitch.setChecked(data.isFollowed);

        userId = data.userId;
        // myId is an int and userId an Integer, so this compares unboxed values; for example, myId
        // 42 and userId 42 hide the switch.
        if (myId == userId) {
            // INVISIBLE rather than GONE keeps the switch's space, so the row lays out like rows
            // that show a switch.
            followSwitch.setVisibility(INVISIBLE);
        } else {
            followSwitch.setVisibility(VISIBLE);
        }
    }

    // Inner listeners

    private OnTouchListener itemTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getActionMasked strips the pointer index, so these cases still match during
            // multi-touch.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The name turns lire_red while pressed and goes back to lire_blue on cancel
                    // or release.
                    name.setTextColor(getResources().getColor(R.color.lire_red));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    name.setTextColor(getResources().getColor(R.color.lire_blue));
                    break;
                case MotionEvent.ACTION_UP:
                    name.setTextColor(getResources().getColor(R.color.lire_blue));
                    // Release opens the profile for the cached userId wherever the finger is
                    // lifted; a cancelled gesture opens nothing.
                    getContext().startActivity(new Intent(getContext(), ProfileActivity.class).putExtra(ProfileActivity.USER_ID, userId));
                    break;
            }
            // Returning true for every event, ACTION_DOWN included, is what keeps the later CANCEL
            // and UP events coming to this listener.
            return true;
        }
    };

    private OnClickListener liveNowClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Asks BroadcastUtil for the user's current stream; the answer arrives asynchronously
            // in liveNowClickListenerCallback.
            BroadcastUtil.getUserCurrentStream(userId, liveNowClickListenerCallback);
        }
    };

    private RestCallFinishListener liveNowClickListenerCallback = new RestCallFinishListener() {

        @Override
        public void onFinish(Object response) {
            // The response is cast to StreamDataResponse and passed as STREAM_DATA; CLEAR_TOP with
            // SINGLE_TOP reuses a PlayerActivity already in the task instead of stacking a new
            // one.
            getContext().startActivity(
                    new Intent(getContext(), PlayerActivity.class)
                    .putExtra(PlayerActivity.STREAM_DATA, (StreamDataResponse) response)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }

        @Override
        public void onException(Exception e) {
            // no need to show here
        }
    };

    private LireSwitch.OnUserChangedCheckedStateListener followChangeListener = new LireSwitch.OnUserChangedCheckedStateListener() {

        @Override
        public void onUserChangedCheckedState(boolean isChecked) {
            // true follows and false unfollows the cached userId, with null as the second argument
            // so no result is handled. Following while notifications are off also shows
            // profile_follow_alert.
            if (isChecked) { // yes, follow it
                FollowingUtil.follow(userId, null);
                if (!SettingsUtil.isNotificationEnabled()) {
                    LireDialogFactory.showSimpleAlertDialog(getContext(), R.string.profile_follow_alert, null);
                }
            } else { // oh, no, dont follow anymore
                FollowingUtil.unFollow(userId, null);
            }
            // Sent after either branch, so any receiver registered for follow_change is told which
            // list type's follow state changed.
            Intent followChangedIntent = new Intent("follow_change");
            followChangedIntent.putExtra("TOPLIST_TYPE", type);
            getContext().sendBroadcast(followChangedIntent);
        }
    };
}
