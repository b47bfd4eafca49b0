/*
 * Lists the users in the private circle, and each row's remove button shares one listener. A click
 * first asks the server, through UserUtil, to take the user out of the circle. Only after that
 * call finishes does the row collapse, and the entry leaves the adapter when the animation ends. A
 * failed call shows an exception dialog and leaves the list unchanged.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.NetworksListCircleItem;

public class NetworksMyCircleAdapter extends BaseTypedAdapter<BasicUserDataResponse> {

    /**
     * Kept so the error path can reach the fragment's activity for the dialog.
     */
    protected LireFragment fragment;

    private NetworksListCircleItem.OnRemoveClickListener removeClickListener = new NetworksListCircleItem.OnRemoveClickListener() {

        @Override
        public void removeClicked(final ViewGroup parent, View v, final BasicUserDataResponse user) {
            // A row without user data does nothing on click.
            if (user != null) {
                UserUtil.setPrivateCircle(user.id, false, new RestCallFinishListener() {

                    @Override
                    public void onFinish(Object dataResponse) {
                        // Each removal gets its own animation, so its end listener stays bound
                        // to this user. It scales height from 1 to 0 over 200 ms with width
                        // unchanged. The default pivot is the top-left corner, so the row shrinks
                        // toward its top.
                        ScaleAnimation removeAnim = new ScaleAnimation(1, 1, 1, 0);
                        removeAnim.setDuration(200);
                        removeAnim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Removal waits for the animation to end, so the row stays visible
                                // while it shrinks.
                                remove(user);
                            }
                        });

                        // The animation runs on the parent view handed to the listener, not on the
                        // clicked button.
                        parent.startAnimation(removeAnim);
                    }

                    @Override
                    public void onException(Exception e) {
                        LireDialogFactory.showExceptionDialog(fragment.getActivity(), e, null);
                    }
                });
            }
        }
    };

    public NetworksMyCircleAdapter(LireFragment fragment) {
        super(fragment);

        this.fragment = fragment;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id.intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new NetworksListCircleItem(getContext());
        }

        NetworksListCircleItem item = (NetworksListCircleItem) convertView;

        item.displayFromUserData(getItem(position));

        // Set on every bind because a recycled view may come from any position. The listener reads
        // the user from its argument, not from the view's position.
        item.setRemoveButtonClickListener(removeClickListener);

        return convertView;
    }
}
