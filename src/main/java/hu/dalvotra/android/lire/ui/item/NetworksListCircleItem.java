package hu.dalvotra.android.lire.ui.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

/**
 * Special, for the networks lists.
 *
 */
public class NetworksListCircleItem extends RelativeLayout
{
    // -------------------------- Public interface --------------------------

    public static interface OnRemoveClickListener
    {
        /**
         * Event fired upon the clicking on the remove button for the item
         *
         * @param clickedItem the clicked item
         * @param clickSource the thing, that is clicked
         * @param dataSource the associated user data in the remove click
         */
        public void removeClicked(ViewGroup clickedItem, View clickSource,
                BasicUserDataResponse dataSource);
    }

    // --------------------- Private fields ---------------------

    private ImageView thumbnail;
    private TextView name;
    private Button removeButton;
    private OnRemoveClickListener removeListener;
    private BasicUserDataResponse user;

    // --------------------- Listeners ---------------------

    private OnClickListener removeClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Without a registered listener the click is ignored. Before displayFromUserData runs,
            // the user passed on is null.
            if (removeListener != null)
            {
                removeListener.removeClicked(NetworksListCircleItem.this, v, user);
            }
        }
    };
    /**
     * Both click listeners are field initializers, which run before the constructor body, so they
     * already exist when init() attaches them.
     */
    private OnClickListener nameClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // display profile of the user
            if (user != null)
            {
                // Name clicks do nothing until a user has been displayed. Unlike the comment item,
                // no task flags are added to this intent.
                getContext().startActivity(
                        new Intent(getContext(), ProfileActivity.class).putExtra(
                                ProfileActivity.USER_ID, user.id));
            }
        }
    };

    // --------------------- Constructors ---------------------

    public NetworksListCircleItem(Context context)
    {
        super(context);
        init(context);
    }

    public NetworksListCircleItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public NetworksListCircleItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    // --------------------- Private methods ---------------------

    private void init(Context context)
    {
        // inflate view
        LayoutInflater.from(context).inflate(R.layout.item_networks_page_circle, this, true);

        // build fields and customize them
        // thumbnail
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        // name text
        name = (TextView) findViewById(R.id.name);
        name.setTypeface(TypefaceUtil.getInstance(context).getBoldTypeface());
        name.setOnClickListener(nameClickListener);
        // remove button
        removeButton = (Button) findViewById(R.id.remove_button);
        removeButton.setOnClickListener(removeClickListener);
    }

    // --------------------- Public methods ---------------------

    /**
     * Displays needed data to fill the item to be viewable to the user
     *
     * @param data the network representation of the user
     */
    public void displayFromUserData(BasicUserDataResponse data)
    {
        // set avatar image
        ImageUtil.getInstance().displayImageUseCache(getContext(), data.avatarUrl, thumbnail);
        // set name
        name.setText(data.name);
        // hold data
        user = data;
    }

    /**
     * Sets the remove event listener for the item.
     *
     * @param removeListener the remove listener
     */
    public void setRemoveButtonClickListener(OnRemoveClickListener removeListener)
    {
        // Replaces any earlier listener. Passing null stops remove clicks from being reported.
        this.removeListener = removeListener;
    }
}
