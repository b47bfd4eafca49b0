/*
 * Shows a promotional title, a promotional text and a button that opens the QR reader screen. The
 * app's bold and regular typefaces are applied to these views.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.activity.GoProQRReaderActivity;
import hu.dalvotra.android.lire.ui.core.LireFragment;

public class GoProFragment extends LireFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_gopro, container, false);
        TextView title = (TextView)layout.findViewById(R.id.promo_title);
        title.setTypeface(getBoldTypeface());
        TextView promo = (TextView)layout.findViewById(R.id.promo_text);
        promo.setTypeface(getRegularTypeface());
        Button qrButton = (Button)layout.findViewById(R.id.qr_button);
        qrButton.setTypeface(getBoldTypeface());
        qrButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // SINGLE_TOP with CLEAR_TOP brings back a reader activity already in the task and
                // closes the activities above it, rather than starting another copy.
                startActivity(new Intent(getActivity(), GoProQRReaderActivity.class)
                        .setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
        return layout;
    }

}
