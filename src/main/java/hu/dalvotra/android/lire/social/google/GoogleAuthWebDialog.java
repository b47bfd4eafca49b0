/*
 * Shows Google's OAuth consent page full screen in a WebView and captures the authorization code.
 * onCreate builds the authorization URL from the stored scope and the client id resource, then
 * watches page loads. When a loaded URL starts with the localhost redirect, the "code" query
 * parameter goes to the listener and the dialog closes. setScope must be called before the dialog
 * is shown, because the URL is built once in onCreate; the listener is read only when the redirect
 * loads.
 */
package hu.dalvotra.android.lire.social.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.FullscreenDialog;

public class GoogleAuthWebDialog extends FullscreenDialog{
	public static final String EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
	public static final String PROFILE_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
	public static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";
	
	/**
	 * Nothing needs to be served at this address, since only its prefix in the loaded URL is
	 * checked.
	 */
	protected static final String REDIRECT = "http://localhost:9672";
	protected static final String AUTH_URL = "https://accounts.google.com/o/oauth2/auth?";
	protected static final String CODE_PARAM_NAME = "code";
	
	private String scope;
	private String clientId;
	private OnAuthenticatedListener listener;

	public GoogleAuthWebDialog(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        clientId = getContext().getString(R.string.google_oauth_client_id);

        WebView web = new MyWebView(getContext());
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
        	       	      
			@Override
        	public void onPageFinished(WebView view, String url) {
				// Reaching the redirect URI means the authorization flow has finished
				if(url.startsWith(REDIRECT)) {
					if(listener !=null) {
						listener.authenticated(getCodeFromUrl(url));
					}
					// Calling dismiss rather than cancel means the dialog's cancel listener does
					// not fire on this path.
					GoogleAuthWebDialog.this.dismiss();
				}  			
        	}
       });
       
       setContentView(web);
       web.loadUrl(createURL());
    }
    
    public void setOnAuthenticatedListener(OnAuthenticatedListener listener) {
    	this.listener = listener;
    }
    
    public void setScope(String scope) {
    	this.scope = scope;
    }
    
    private String getCodeFromUrl(String url) {
    	return Uri.parse(url).getQueryParameter(CODE_PARAM_NAME);
    }
    
    private String createURL() {
    	String url = AUTH_URL;
    	url += "scope=" + scope + "&";
    	url += "redirect_uri=" + REDIRECT + "&";
    	// response_type=code asks for an authorization code rather than a token, which is the
    	// value getCodeFromUrl reads back.
    	url += "response_type=code&";
    	url += "client_id=" + clientId;
    	
    	return url;
    }

    private class MyWebView extends WebView {
        public MyWebView(Context context) {
            super(context);
        }
    }
    
    public interface OnAuthenticatedListener {
    	void authenticated(String code);
    }
}
