/*
 * Shows the terms of service in a WebView. The page is the bundled HTML asset read line by line,
 * with a stylesheet link put in front of it.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LegalFragment extends LireFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View baseLayout = inflater.inflate(R.layout.fragment_legal, container, false);

        WebView webView = (WebView)baseLayout.findViewById(R.id.webView);
        // The asset base URL makes the relative stylesheet href resolve to the bundled
        // legal/tos.css.
        webView.loadDataWithBaseURL("file:///android_asset/", getHtmlContent(), "text/html", "UTF-8", null);

        return baseLayout;
    }

    private String getHtmlContent(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"legal/tos.css\" />");
        try{
            BufferedReader fin = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("legal/tos.html")));
            String line;
            // readLine strips line endings, so the lines are joined with no separator between
            // them.
            while((line = fin.readLine()) != null){
                stringBuilder.append(line);
            }
            fin.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
