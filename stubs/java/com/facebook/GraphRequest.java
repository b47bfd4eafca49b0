// Stand-in for the Facebook SDK's com.facebook.GraphRequest, for the /me request only. No network:
// the answer is the token's user with the name of the setting facebook.user.name and an age_range
// whose min is the setting facebook.user.age.min (system properties, defaults "Test User" and 21).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * The "fields" asked for are not read: the answer always holds id, name and age_range.
     */
    public void setParameters(Bundle parameters) {
    }

    /**
     * The callback runs on the main looper.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                FacebookRequestError error = null;
                try {
                    me = new JSONObject()
                            .put("id", accessToken.getUserId())
                            .put("name", System.getProperty("facebook.user.name", "Test User"))
                            .put("age_range", new JSONObject().put("min", Integer.getInteger("facebook.user.age.min", 21)));
                } catch (JSONException e) {
                    error = new FacebookRequestError(e.getMessage());
                }
                callback.onCompleted(me, new GraphResponse(me, error));
            }
        });
    }
}
