/*
 * Renders one comment row in the player page list: the author's avatar, plus a spannable text that
 * PlayerUtil builds from the author's id, name, the comment and its sent value.
 * displayFromCommentData fills both views and rebinds the avatar click so it opens the author's
 * profile.
 */
package hu.dalvotra.android.lire.ui.item;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.CommentResponse;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.core.LinkTouchMovementMethod;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.PlayerUtil;

/**
 *
 * A comment item in the player page listView.
 */
public class PlayerCommentItem extends RelativeLayout {

    /** contained image */
    private ImageView thumbnail;
    /** contained text */
    private TextView text;

    // Constructors

    public PlayerCommentItem(Context context) {
        super(context);
        init();
    }

    public PlayerCommentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayerCommentItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating with attachToRoot true puts the layout's views inside this RelativeLayout so
        // findViewById can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.item_player_comment, this, true);
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        text = (TextView) findViewById(R.id.text);
        // Touch events on spans inside the text are routed through LinkTouchMovementMethod.
        text.setMovementMethod(LinkTouchMovementMethod.getInstance());
    }

    /**
     * Set the visual appearance with the given data object.
     *
     * @param data data to apply on the item.
     */
    public void displayFromCommentData(final CommentResponse data) {
        ImageUtil.getInstance().displayImageUseCache(getContext(), data.user.avatarUrl, thumbnail);
        // BufferType.SPANNABLE keeps the text as a Spannable, which the movement method set in
        // init works on.
        text.setText(
                PlayerUtil.getCommentItemText(
                        getContext(),
                        data.user.id,
                        data.user.name,
                        data.comment,
                        data.sent
                ),
                TextView.BufferType.SPANNABLE);
        // A new listener is created on every bind and captures this call's data, so a recycled row
        // opens the user it currently shows.
        thumbnail.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // CLEAR_TOP with SINGLE_TOP brings an existing ProfileActivity in the task to the
                // front and hands it the intent through onNewIntent, instead of stacking another
                // copy.
                getContext().startActivity(new Intent(getContext(), ProfileActivity.class).putExtra(ProfileActivity.USER_ID, data.user.id).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
    }
}
