/*
 * Renders one Facebook friend row on the networks page: an avatar, a name, and either a follow
 * switch or an invite button. displayFromUserData binds a FriendDataResponse and caches both its
 * id and the object itself. The name click (opening ProfileActivity), the follow switch (calling
 * FollowingUtil) and the invite dialog all read those cached values later, so the bind must happen
 * before any of them fire. The invite dialog posts an InviteRequest through UserUtil and reports
 * how it ended to one static InviteListener shared by every row.
 */
package hu.dalvotra.android.lire.ui.item;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.InviteRequest;
import hu.dalvotra.android.lire.backend.dao.response.FriendDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.SettingsUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

/**
 * A friend list item on the networks page. Facebook version.
 *
 */
public class NetworksListFacebookFriendItem extends RelativeLayout {

    /** content ImageView */
    private ImageView thumbnail;
    /** content TextView the displays name */
    private TextView name;
    /** a follow switch */
    private LireSwitch switchFollow;
    /** a invite button */
    private TextView inviteButton;

    /** userId temp cache */
    private int userId;
    /** the original {@link FriendDataResponse}, stored temp */
    private FriendDataResponse data;

    /** invite dialog */
    private AlertDialog inviteDialog;

    /** invite listener interface */
    public static interface InviteListener {

        /**
         * Gets called after user clicks the invite button.
         */
        public void onInviteStart();

        /**
         * Gets called after user finished with the inviting action.
         *
         * @param success true if user invited someone
         */
        public void onInviteEnd(boolean success);
    }

    /** out listener */
    private static InviteListener inviteListener;

    /** static setter for the {@link InviteListener} */
    public static void setInviteListener(InviteListener inviteListenerIn) {
        // The listener is static, so setting it replaces the one seen by every existing and future
        // row; passing null silences both notifications.
        inviteListener = inviteListenerIn;
    }

    // Constructors

    public NetworksListFacebookFriendItem(Context context) {
        super(context);
        // Every constructor ends in init, so the child views exist however the item is created.
        init(context);
    }

    public NetworksListFacebookFriendItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NetworksListFacebookFriendItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true makes the layout's views children of this
        // RelativeLayout, which is why findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.item_networks_page_friend, this, true);
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        name = (TextView) findViewById(R.id.name);
        name.setTypeface(TypefaceUtil.getInstance(context).getBoldTypeface());
        // The listener fields are initialised after super() returns and before init runs, so they
        // are already non-null when attached here.
        name.setOnClickListener(nameClickListener);
        switchFollow = (LireSwitch) findViewById(R.id.switch_follow);
        switchFollow.setTypeface(TypefaceUtil.getInstance(context).getRegularTypeface());
        switchFollow.setOnUserChangedCheckedStateListener(switchListener);
        inviteButton = (TextView) findViewById(R.id.invite_button);
        inviteButton.setTypeface(TypefaceUtil.getInstance(context).getRegularTypeface());
        inviteButton.setOnClickListener(inviteButtonClickListener);
    }

    /**
     * Set the contents of this item based on the data.
     *
     * @param data the user data
     */
    public void displayFromUserData(FriendDataResponse data) {
        // Loads data.avatarUrl into the thumbnail through ImageUtil, also handing it the blank
        // portrait drawable.
        ImageUtil.getInstance().displayImageUseCache(getContext(), data.avatarUrl, thumbnail,
                getContext().getResources().getDrawable(R.drawable.com_facebook_profile_picture_blank_portrait));
        name.setText(data.name);
        // A non-null id is the case where the friend can be opened and followed: the name becomes
        // clickable and the switch shows data.followed. With no id, the row shows a disabled
        // invite button labelled networks_inactive and hides the switch.
        if (data.id != null) {
            name.setEnabled(true);
            name.setClickable(true);
            switchFollow.setVisibility(VISIBLE);
            switchFollow.setChecked(data.followed);
            inviteButton.setVisibility(GONE);
            // data.id is an Integer unboxed into the int field; nameClickListener and
            // switchListener read this cached value.
            userId = data.id;
        } else {
            // userId keeps whatever an earlier bind stored, but the name is made unclickable and
            // the switch hidden, so neither listener that reads it can fire for this row.
            name.setEnabled(false);
            name.setClickable(false);
            inviteButton.setVisibility(VISIBLE);
            inviteButton.setEnabled(false);
            inviteButton.setClickable(false);
            inviteButton.setBackgroundResource(R.drawable.general_button_on_background);
            inviteButton.setTextColor(getResources().getColor(android.R.color.white));
            inviteButton.setText(R.string.networks_inactive);
            switchFollow.setVisibility(GONE);
        }
        // Stored in both branches; the invite dialog later reads data.facebookId from it.
        this.data = data;
    }

    // inner listeners

    private OnClickListener nameClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the profile for the userId cached by the last bind, passed as
            // ProfileActivity.USER_ID.
            getContext().startActivity(new Intent(getContext(), ProfileActivity.class).putExtra(ProfileActivity.USER_ID, userId));
        }
    };

    private OnClickListener inviteButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    private LireSwitch.OnUserChangedCheckedStateListener switchListener = new LireSwitch.OnUserChangedCheckedStateListener() {

        @Override
        public void onUserChangedCheckedState(boolean isChecked) {
            // isChecked is the new switch state: true calls FollowingUtil.follow and false calls
            // unFollow. Both pass null as the second argument, so no result is handled here.
            if (isChecked) { // yes, follow it
                FollowingUtil.follow(userId, null);
                // After a follow, if SettingsUtil reports notifications disabled, the
                // profile_follow_alert dialog is shown.
                if (!SettingsUtil.isNotificationEnabled()) {
                    LireDialogFactory.showSimpleAlertDialog(getContext(), R.string.profile_follow_alert, null);
                }
            } else { // oh, no, dont follow anymore
                FollowingUtil.unFollow(userId, null);
            }
        }
    };

    /**
     * gets called when user clicked on invite button before showing the actual dialog.
     */
    private void notifyInviteStart() {
        // Null-checked because the static listener may never have been set or may have been
        // cleared.
        if (inviteListener != null) {
            inviteListener.onInviteStart();
        }
    }

    /**
     * gets called when user finished with (aborted or invited someone) with the inviting action.
     */
    private void notifyInviteEnd(boolean success) {
        if (inviteListener != null) {
            inviteListener.onInviteEnd(success);
        }
    }

    /** opens a small dialog and asks user what's up */
    private void showInviteDialog() {
        // The EditText is prefilled with networks_invite_dialog_text and is final, so the
        // positive-button callback can read the edited text.
        final EditText inviteText = new EditText(getContext());
        inviteText.setText(R.string.networks_invite_dialog_text);
        // The dialog is kept in inviteDialog because the negative-button listener is created
        // before create() returns and can only reach the dialog through this field.
        inviteDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.networks_invite_dialog_title)
                .setView(inviteText)
                .setNegativeButton(R.string.networks_invite_dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(), unlike a plain dismiss, fires the OnCancelListener below,
                        // which reports notifyInviteEnd(false).
                        inviteDialog.cancel();
                    }
                })
                .setPositiveButton(R.string.networks_invite_dialog_send, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InviteRequest request = new InviteRequest();
                        // The message is the user's edited text with
                        // networks_invite_dialog_text_tail appended directly after it; no
                        // separator is added.
                        request.message = inviteText.getText().toString() + getResources().getString(
                                R.string.networks_invite_dialog_text_tail);
                        // Relies on data having been set by displayFromUserData.
                        request.targetFacebookId = data.facebookId;
                        // The positive button dismisses the dialog without cancelling it, so
                        // onCancel stays silent and only this callback reports the end, with true
                        // on success and false on exception.
                        RestCallFinishListener callback = new RestCallFinishListener() {

                            @Override
                            public void onFinish(Object response) {
                                notifyInviteEnd(true);
                            }

                            @Override
                            public void onException(Exception e) {
                                // Casts the context to Activity, so this path needs the item to
                                // live in an Activity context.
                                LireDialogFactory.showExceptionDialog((Activity) getContext(), e, null);
                                notifyInviteEnd(false);
                            }
                        };
                        UserUtil.inviteFacebookFriend(request, callback);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        notifyInviteEnd(false);
                    }
                })
                .create();
        inviteDialog.show();
    }
}
