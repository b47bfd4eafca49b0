/*
 * Asks whether to report the stream with the given id. The report button passes the id to
 * BroadcastUtil.reportStream, with null as its second argument, and closes the dialog; the cancel
 * button only closes it. Report is set in the bold typeface and cancel in the regular one, both
 * from TypefaceUtil.
 */
package hu.dalvotra.android.lire.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.ui.core.FullscreenDialog;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class PlayerReportDialog extends FullscreenDialog {

    private Integer streamId;

    public PlayerReportDialog(Context context, Integer streamId) {
        super(context);
        this.streamId = streamId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_player_report);
        TextView report = (TextView) findViewById(R.id.report);
        report.setTypeface(TypefaceUtil.getInstance(getContext()).getBoldTypeface());

        TextView cancel = (TextView) findViewById(R.id.cancel);
        cancel.setTypeface(TypefaceUtil.getInstance(getContext()).getRegularTypeface());

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastUtil.reportStream(streamId, null);
                // dismiss, not cancel, is used on both buttons, so no cancel listener runs.
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
