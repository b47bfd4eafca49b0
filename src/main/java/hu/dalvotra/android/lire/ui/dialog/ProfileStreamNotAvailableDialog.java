/*
 * Shows the profile_dialog_stream_not_available string filled in with the given user name, in a
 * dialog the back key cannot cancel; its single button cancels it.
 */
package hu.dalvotra.android.lire.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.FullscreenDialog;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class ProfileStreamNotAvailableDialog extends FullscreenDialog {

    private final String userName;

    public ProfileStreamNotAvailableDialog(Context context, String userName) {
        super(context);
        this.userName = userName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile_stream_not_available);
        setCancelable(false);

        TextView text = (TextView) findViewById(R.id.text);
        text.setTypeface(TypefaceUtil.getInstance(getContext()).getBoldTypeface());
        // The user name fills the format arguments of the string resource.
        text.setText(getContext().getResources().getString(
                R.string.profile_dialog_stream_not_available, userName));

        Button button = (Button) findViewById(R.id.button);
        button.setTypeface(TypefaceUtil.getInstance(getContext()).getRegularTypeface());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is the only shown way to close the dialog, since
                // setCancelable(false) blocks the back key.
                cancel();
            }
        });

    }

}
