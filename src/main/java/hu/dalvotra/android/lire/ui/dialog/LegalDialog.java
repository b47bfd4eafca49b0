/*
 * Shows the terms text from app assets in a WebView inside a cancelable dialog, with a button that
 * records legal acceptance through SettingsUtil and closes the dialog. When acceptance is already
 * stored, the button is relabelled with the back string, but a click still records acceptance. The
 * HTML is assembled by getHtmlContent and loaded only after the first layout pass.
 */
package hu.dalvotra.android.lire.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.FullscreenDialog;
import hu.dalvotra.android.lire.util.SettingsUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LegalDialog extends FullscreenDialog {

    public LegalDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_legal);
        setCancelable(true);

        TextView termsText = (TextView) findViewById(R.id.accpet_terms_text);
        termsText.setTypeface(TypefaceUtil.getInstance(getContext()).getBoldTypeface());

        View acceptBtn = findViewById(R.id.accept_button);
        if (SettingsUtil.hasLegalAccepted()) {
            TextView button = (TextView) findViewById(R.id.accept_button_text);
            button.setText(R.string.back);
        }
        acceptBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel runs any registered cancel listener before dismissing, unlike dismiss
                // alone.
                SettingsUtil.setLegalAccepted(true);
                cancel();
            }
        });

        final WebView webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the content load once, not on every later
                // layout.
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The asset base URL lets the relative stylesheet link written by getHtmlContent
                // resolve to legal/toslogin.css in assets.
                webView.loadDataWithBaseURL("file:///android_asset/", getHtmlContent(), "text/html",
                        "UTF-8", null);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Scrolling down and back, then invalidating, forces a repaint once the
                        // page has loaded.
                        webView.scrollTo(0, 10);
                        webView.scrollTo(0, 0);
                        webView.invalidate();
                    }
                });
            }
        });

    }

    private String getHtmlContent() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("<link rel=\"stylesheet\" type=\"text/css\" href=\"legal/toslogin.css\" />");
        try {
            BufferedReader fin = new BufferedReader(new InputStreamReader(getContext().getAssets()
                    .open("legal/tos.html")));
            String line;
            // readLine strips line endings, so lines are joined with nothing between them.
            while ((line = fin.readLine()) != null) {
                stringBuilder.append(line);
            }
            fin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

}
