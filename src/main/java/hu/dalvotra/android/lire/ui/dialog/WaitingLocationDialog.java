/*
 * Shows a non-cancelable full-screen dialog while a location fix is awaited. Each time it starts,
 * it checks whether the GPS provider is enabled. If it is, a progress spinner shows. If not, the
 * spinner is hidden and a message and a button appear, and the button opens the system location
 * settings and closes the dialog.
 */
package hu.dalvotra.android.lire.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.FullscreenDialog;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class WaitingLocationDialog extends FullscreenDialog implements View.OnClickListener {

    private TextView enableText;
    private ProgressBar progress;
    private Button settingsBtn;

    public WaitingLocationDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wait_location);

        setCancelable(false);

        TextView waitingText = (TextView) findViewById(R.id.waiting_text);
        waitingText.setTypeface(TypefaceUtil.getInstance(getContext()).getBoldTypeface());

        progress = (ProgressBar) findViewById(R.id.progress);

        enableText = (TextView) findViewById(R.id.enable_text);
        enableText.setTypeface(TypefaceUtil.getInstance(getContext()).getBoldTypeface());

        settingsBtn = (Button) findViewById(R.id.settings_button);
        settingsBtn.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked in onStart, so the choice between the spinner and the settings prompt is made
        // again each time the dialog is shown.
        if (!isGPSOn()) {
            progress.setVisibility(View.GONE);
            enableText.setVisibility(View.VISIBLE);
            settingsBtn.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.VISIBLE);
            enableText.setVisibility(View.GONE);
            settingsBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Only the GPS provider is queried, so network-based location being enabled still counts as
     * off here.
     */
    public boolean isGPSOn() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onClick(View v) {
        if (getContext() != null) {
            getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            // The dialog is cancelled after opening the settings screen, so it is not left waiting
            // behind it.
            cancel();
        }
    }
}
