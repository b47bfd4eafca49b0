/*
 * Shows one comment as an avatar plus a single styled line that joins the author name, the comment
 * and its age. Each constructor runs init, which inflates the layout into this view and caches the
 * image and text children. displayFromCommentData then loads the avatar through the ImageUtil
 * cache and sets the Spannable built by getText. The name part of that text is clickable and opens
 * the author's profile. One static formatter is shared by every item for the age text.
 */
package hu.dalvotra.android.lire.ui.item;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.CommentResponse;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.core.TouchableSpan;
import hu.dalvotra.android.lire.ui.core.TypefaceSpan;
import hu.dalvotra.android.lire.ui.core.time.Timespan;
import hu.dalvotra.android.lire.ui.core.time.TimespanFormatter;
import hu.dalvotra.android.lire.ui.core.time.TimespanFormatterImpl;
import hu.dalvotra.android.lire.ui.core.time.TimespanImpl;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

/**
 * Represents a comment in the broadcasting mode
 *
 */
public class BroadcasterCommentItem extends RelativeLayout
{
    // --------------------- Private static final fields ---------------------

    private static final TimespanFormatter commentFormatter = new TimespanFormatterImpl(
            ).addGreatestNotNullValue(
            ).addShortSuffix();

    // --------------------- Private fields ---------------------

    private ImageView thumbnail;
    private TextView text;

    // --------------------- Constructors ---------------------

    public BroadcasterCommentItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Every constructor ends in init, so thumbnail and text are set whichever constructor the
        // inflater or caller uses; displayFromCommentData relies on both being present.
        init();
    }

    public BroadcasterCommentItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BroadcasterCommentItem(Context context)
    {
        super(context);
        init();
    }

    // --------------------- Private methods ---------------------

    private void init()
    {
        // inflate view
        LayoutInflater.from(getContext()).inflate(R.layout.item_broadcaster_comment, this, true);
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        text = (TextView) findViewById(R.id.text);
    }

    // --------------------- Public methods ---------------------

    /**
     * Displays needed data to fill the item to be viewable to the user
     *
     * @param data the network representation of the comment
     */
    public void displayFromCommentData(CommentResponse data)
    {
        // set avatar
        ImageUtil.getInstance().displayImageUseCache(getContext(), data.user.avatarUrl, thumbnail);

        // create text
        text.setText(getText(getContext(), data.user.id, data.user.name, data.comment, data.sent),
                TextView.BufferType.SPANNABLE);
    }

    /**
     * Span offsets are all derived from string lengths, so the layout of the raw text must stay
     * name, one space, comment, one space, age text. Example: name "Ann", comment "hi" and a
     * formatted span "5m" give "Ann hi 5m ago", length 13: the bold clickable name covers 0..3,
     * the regular font 4..13, and the age color and size 7..13.
     */
    private static Spannable getText(final Context context, final int userId, String userName,
            String comment, long time) {
        int lireBlue = context.getResources().getColor(R.color.lire_blue);
        int lireRed = context.getResources().getColor(R.color.lire_red);
        int agoTextColor = context.getResources().getColor(R.color.broadcaster_comment_ago_text);

        // user name, comment, ago text
        Timespan timespan = new TimespanImpl(time, System.currentTimeMillis());
        // The non-breaking space keeps the value and "ago" together when the TextView wraps the
        // line.
        String agoText = commentFormatter.format(timespan) + "\u00A0ago";
        String toReturnRaw = userName + " " + comment + " " + agoText;
        Spannable toReturn = new SpannableString(toReturnRaw);

        // set user name clickable, and it colorizes by touch
        TouchableSpan userNameClickSpan = new TouchableSpan(lireBlue, lireRed) {
            // Captures userId and context from the enclosing call, so each item's span opens the
            // profile of its own author.
            @Override
            public void onClick(View widget) {
                // SINGLE_TOP with CLEAR_TOP makes an existing profile screen in the task receive
                // the intent, with the screens above it cleared, rather than stacking a new one.
                context.startActivity(new Intent(context, ProfileActivity.class).putExtra(ProfileActivity.USER_ID, userId).setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        };
        toReturn.setSpan(userNameClickSpan, 0, userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // set font styles
        toReturn.setSpan(new TypefaceSpan(context, TypefaceUtil.CUSTOM_FONT_BOLD_NAME), 0, userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Starts one past the name, so the separating space gets no typeface span and the regular
        // font covers the comment and age text.
        toReturn.setSpan(new TypefaceSpan(context, TypefaceUtil.CUSTOM_FONT_REGULAR_NAME), userName.length() + 1, toReturn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // set ago text color and size
        toReturn.setSpan(new ForegroundColorSpan(agoTextColor), toReturn.length() - agoText.length(), toReturn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Both age spans count back from the end of the text, so they stay correct whatever the
        // lengths of the name and comment; 0.9f draws that part at 90% of the surrounding size.
        toReturn.setSpan(new RelativeSizeSpan(0.9f), toReturn.length() - agoText.length(), toReturn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // return
        return toReturn;
    }
}
