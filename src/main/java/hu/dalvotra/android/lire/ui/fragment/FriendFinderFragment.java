/*
 * Lets the user invite friends, either by sharing a link on Facebook or through a prefilled SMS.
 * Each onStart shows a progress bar and requests the user's own profile. The callback stores the
 * profile in me and only then makes both invite buttons clickable, because the SMS text needs the
 * profile name. A failed request shows an exception dialog and hides the progress bar, leaving the
 * buttons disabled. The Facebook path builds the share content from string resources and shows an
 * error text when the share dialog cannot display it.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.UserResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;

public class FriendFinderFragment extends LireFragment {

    private View root;
    private ProgressBar loadProgress;
    private ViewGroup fbInviteButton;
    private ViewGroup smsInviteButton;
    private TextView errorText;

    /**
     * Null until the profile request succeeds. getSMSText reads its name.
     */
    private UserResponse me;

    private RestCallFinishListener getProfileCallback= new RestCallFinishListener() {
        @Override
        public void onFinish(Object what) {
            // A null result leaves the progress bar showing and both buttons disabled.
            if(what!=null){
                me = ( UserResponse ) what;
                loadProgress.setVisibility(View.INVISIBLE);
                fbInviteButton.setClickable(true);
                smsInviteButton.setClickable(true);
            }
        }
        @Override
        public void onException(Exception e) {
            LireDialogFactory.showExceptionDialog(getActivity(),e, null );
            loadProgress.setVisibility(View.INVISIBLE);
        }
    };

    private View.OnClickListener fbInviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Skips the share when the fragment is detached, because the string lookups and the
            // share dialog need a host activity.
            if(getActivity()!=null)
            sendRequestWithDialog(getActivity(),getString(R.string.friend_finder_fb_caption),getString(R.string.friend_finder_fb_name),getString(R.string.friend_finder_fb_description),
                    getString(R.string.friend_finder_fb_link),getString(R.string.friend_finder_fb_picture_url));
        }
    };


    private View.OnClickListener smsInviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message=getSMSText();
            // getSMSText returns null when the fragment is detached, so no SMS is started then.
            if(message!=null&&!message.isEmpty()){
                sendSMS(message);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_friend_finder,container,false);
        loadProgress=(ProgressBar) root.findViewById(R.id.load_progress);
        fbInviteButton=(ViewGroup) root.findViewById(R.id.facebook_layout);
        fbInviteButton.setOnClickListener(fbInviteClickListener);
        // setOnClickListener makes a view clickable, so the disabling must come after it. Both
        // buttons stay disabled until the profile arrives.
        fbInviteButton.setClickable(false);
        smsInviteButton=(ViewGroup) root.findViewById(R.id.sms_layout);
        smsInviteButton.setOnClickListener(smsInviteClickListener);
        smsInviteButton.setClickable(false);
        errorText=(TextView)root.findViewById(R.id.error_text);
        errorText.setTypeface(getBoldTypeface());
        TextView facebookText=(TextView)root.findViewById(R.id.facebook_text);
        facebookText.setTypeface(getBoldTypeface());
        TextView smsText=(TextView)root.findViewById(R.id.sms_text);
        smsText.setTypeface(getBoldTypeface());
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadProgress.setVisibility(View.VISIBLE);
        UserUtil.getMyProfile(getProfileCallback);
    }

    public void sendSMS(String message) {
        // An smsto: URI with no number opens the messaging app and lets the user pick a recipient.
        // The sms_body extra prefills the message text.
        Uri uri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", message);
        startActivity(intent);
    }

    private String getSMSText(){
        // Returns null when detached. Otherwise the resource string is used as a format pattern,
        // with the profile name as its argument.
        return getActivity()==null?null:String.format(getString(R.string.friend_finder_sms_message),me.name);
    }

    private void sendRequestWithDialog(Context ctx,String caption,String name,String description,String link,String pictureUrl) {
        ShareLinkContent linkContent= new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .setContentTitle(caption)
                .setContentDescription(description)
                .setImageUrl(Uri.parse(pictureUrl))
                .build();
        // The dialog is bound to this fragment. When canShow reports that the content cannot be
        // shared this way, only the error text is made visible.
        ShareDialog shareDialog=new ShareDialog(this);
        if(!shareDialog.canShow(linkContent)){
            errorText.setVisibility(View.VISIBLE);
        }else
            shareDialog.show(linkContent);
    }


}
