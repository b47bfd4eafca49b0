/*
 * Shows the profile_dialog_select_another_stream string filled in with the given user name, in a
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

public class ProfileSelectAnotherStreamDialog extends FullscreenDialog {

    private final String userName;

    public ProfileSelectAnotherStreamDialog(Context context, String userName) {
        super(context);
        this.userName = userName;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile_select_another_stream);
        setCancelable(false);

        TextView text = (TextView) findViewById(R.id.text);
        text.setTypeface(TypefaceUtil.getInstance(getContext()).getBoldTypeface());
        // The user name fills the format arguments of the string resource.
        text.setText(getContext().getResources().getString(
                R.string.profile_dialog_select_another_stream, userName));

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
