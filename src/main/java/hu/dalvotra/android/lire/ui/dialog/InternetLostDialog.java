/*
 * Shows the dialog_wait_internet layout as a dialog the back key cannot cancel, setting its
 * waiting text in the bold typeface the caller supplies.
 */
package hu.dalvotra.android.lire.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.FullscreenDialog;

public class InternetLostDialog extends FullscreenDialog {

    private final Typeface boldTypeface;

    public InternetLostDialog(Context context, Typeface boldTypeface) {
        super(context);
        this.boldTypeface = boldTypeface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the waiting text.
        setContentView(R.layout.dialog_wait_internet);
        setCancelable(false);
        TextView waitingText = (TextView) findViewById(R.id.waiting_text);
        waitingText.setTypeface(boldTypeface);
    }

}
