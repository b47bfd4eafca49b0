/*
 * Shows a non-cancelable full-screen dialog with another user's name, avatar and a switch for
 * following that user. The layout is built in onCreate and filled from the user each time the
 * dialog starts. Turning the switch on sends a follow request. When that succeeds, the dialog
 * closes, and if notifications are disabled it first shows an alert and waits for it to be
 * cancelled. Turning the switch off sends an unfollow request without waiting for it, and the
 * dialog stays open. Closing goes through doCancel, which may bring ToplistActivity back to the
 * front.
 */
package hu.dalvotra.android.lire.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.ToplistActivity;
import hu.dalvotra.android.lire.ui.core.FullscreenDialog;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.SettingsUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

/**
 * Dialog to show following user
 *
 */
public class ToplistFollowingDialog extends FullscreenDialog {

    private TextView followText;

    private ImageView profileImage;

    /**
     * Intent extra set to true when doCancel starts ToplistActivity, so that activity can tell it
     * was reopened by this dialog.
     */
    public static final String EXTRA_KEY_FROM_TOPLIST_FOLLOWING_DIALOG = "from_toplist_following_dialog";

    private BasicUserDataResponse user;

    private ImageView cancelImage;
    private LireSwitch followSwitch;

    /**
     * The user may be null; the views then keep their layout defaults and the switch sends no
     * request.
     */
    public ToplistFollowingDialog(Context context, BasicUserDataResponse user) {
        super(context);
        this.user = user;
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doCancel();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_toplist_following);

        // The back key cannot dismiss the dialog, so it closes only through doCancel, from the
        // cancel image or after a successful follow.
        setCancelable(false);

        TextView title = (TextView) findViewById(R.id.title_text);
        title.setTypeface(TypefaceUtil.getInstance(getContext()).getBoldTypeface());

        followText = (TextView) findViewById(R.id.follow_text);
        followText.setTypeface(TypefaceUtil.getInstance(getContext()).getRegularTypeface());

        profileImage = (ImageView) findViewById(R.id.profile_img);
        cancelImage = (ImageView) findViewById(R.id.cancel_button);
        cancelImage.setOnClickListener(cancelClickListener);

        followSwitch = (LireSwitch) findViewById(R.id.follow_switch);
        followSwitch.setOnUserChangedCheckedStateListener(switchListener);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Filled in onStart rather than onCreate, so the text, avatar and switch are set again
        // each time the dialog is shown, after onCreate has looked up the views.
        if (user != null) {
            followText.setText(String.format(getContext().getString(R.string.dialog_toplist_following_follow), user.name));

            ImageUtil.getInstance().displayImageUseCache(getContext(), user.avatarUrl, profileImage);

            // The switch starts in the user's current follow state.
            followSwitch.setChecked(user.followed);
            // On the signed-in user's own entry the switch is disabled, so nobody can follow
            // themselves; intValue unboxes the id for the comparison.
            if (user.id.intValue() == UserUtil.getMyUserID()) {
                followSwitch.setEnabled(false);
            }
        }
    }

    private void doCancel() {

        // Only when the setting says the call to action should show again is ToplistActivity
        // started. CLEAR_TOP removes activities above an existing instance, and SINGLE_TOP hands
        // the intent to that instance instead of creating a new one.
        if (SettingsUtil.showFollowingCTAAgain()) {
            Intent toplistIntent = new Intent(getContext(), ToplistActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            toplistIntent.putExtra(EXTRA_KEY_FROM_TOPLIST_FOLLOWING_DIALOG, true);
            getContext().startActivity(toplistIntent);
        }

        // Cancels the dialog whether or not the activity was started.
        cancel();
    }


    private LireSwitch.OnUserChangedCheckedStateListener switchListener = new LireSwitch.OnUserChangedCheckedStateListener() {
        @Override
        public void onUserChangedCheckedState(final boolean isChecked) {

            if (user != null) {

                if (isChecked) {
                    // The request runs asynchronously, and the dialog closes only after it
                    // finishes.
                    FollowingUtil.follow(user.id, new RestCallFinishListener() {
                        @Override
                        public void onFinish(Object result) {

                            if (!SettingsUtil.isNotificationEnabled()) {
                                // The dialog stays open behind the alert until the alert is
                                // cancelled, and only then closes through doCancel.
                                LireDialogFactory.showSimpleAlertDialog(getContext(), R.string.profile_follow_alert, new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        ToplistFollowingDialog.this.doCancel();
                                    }

                                });
                            } else {
                                ToplistFollowingDialog.this.doCancel();
                            }

                        }

                        @Override
                        public void onException(Exception e) {
                            // On failure the switch is marked not selected, the error dialog is
                            // shown for the owner activity, and this dialog stays open.
                            followSwitch.setSelected(false);
                            LireDialogFactory.showExceptionDialog(getOwnerActivity(), e, null);
                        }
                    });
                } else {
                    // No listener is passed, so the result of the unfollow request is not handled
                    // here.
                    FollowingUtil.unFollow(user.id, null);
                }
            }
        }
    };

}
