/*
 * Offers play, delete and cancel buttons in a dialog the back key cannot cancel. The caller
 * supplies typefaces at construction and may attach play and delete actions through the setters.
 * Each action button runs its action, if any, and then cancels the dialog, while the cancel button
 * only cancels it.
 */
package hu.dalvotra.android.lire.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.FullscreenDialog;

public class ProfileMyStreamClickFullscreenDialog extends FullscreenDialog {

    private Typeface boldTypeface;

    private Typeface regularTypeface;

    /**
     * Optional; it is read when play is clicked, so setting it any time before the click takes
     * effect.
     */
    private View.OnClickListener playClickListener;

    /**
     * Same rules as playClickListener, for the delete button.
     */
    private View.OnClickListener deleteClickListener;

    public ProfileMyStreamClickFullscreenDialog(Context context, Typeface boldTypeface,
            Typeface regularTypeface) {
        super(context);
        this.boldTypeface = boldTypeface;
        this.regularTypeface = regularTypeface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile_my_stream);
        setCancelable(false);

        TextView text = (TextView) findViewById(R.id.text);
        text.setTypeface(boldTypeface);

        Button play = (Button) findViewById(R.id.play);
        play.setTypeface(regularTypeface);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's action runs first; cancel then closes the dialog and fires any
                // cancel listener, so a missing action still closes it.
                if (playClickListener != null) {
                    playClickListener.onClick(v);
                }
                cancel();
            }
        });

        Button delete = (Button) findViewById(R.id.delete);
        delete.setTypeface(regularTypeface);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteClickListener != null) {
                    deleteClickListener.onClick(v);
                }
                cancel();
            }
        });

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setTypeface(regularTypeface);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside the listener this calls the dialog's cancel method, not the Button local
                // of the same name.
                cancel();
            }
        });

    }

    public void setPlayClickListener(View.OnClickListener playClickListener) {
        this.playClickListener = playClickListener;
    }

    public void setDeleteClickListener(View.OnClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

}
