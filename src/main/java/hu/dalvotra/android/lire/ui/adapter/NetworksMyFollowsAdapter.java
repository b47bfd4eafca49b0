/*
 * Lists followed users, and every row is bound to one shared switch listener. When a row reports a
 * switch, its parent view collapses and the user is removed from the adapter once the animation
 * ends. This class makes no server call for the switch.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.item.UserBasicItem;

public class NetworksMyFollowsAdapter extends BaseTypedAdapter<BasicUserDataResponse> {

    private UserBasicItem.OnSwitchedListener listener = new UserBasicItem.OnSwitchedListener() {

        @Override
        public void onSwitched(ViewGroup parent, View v, final BasicUserDataResponse data) {
            // Same vertical collapse as the circle list: height goes from 1 to 0 and width is
            // kept. Each switch gets its own animation, so its end listener stays bound to this
            // user.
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
                    // Removing only at the end keeps the row's position stable while it shrinks.
                    remove(data);
                }
            });

            parent.startAnimation(removeAnim);
        }
    };

    public NetworksMyFollowsAdapter(LireFragment fragment) {
        super(fragment);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id.intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new UserBasicItem(getContext());
        }

        UserBasicItem item = (UserBasicItem) convertView;

        item.displayFromUserData(getItem(position));
        // Reset on every bind since convertView may be recycled from another row; the user comes
        // from the callback argument.
        item.setOnSwitchedListener(listener);

        return convertView;
    }
}
