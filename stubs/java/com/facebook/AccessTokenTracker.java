// Stand-in for the Facebook SDK's com.facebook.AccessTokenTracker: tracks from construction until
// stopTracking, and is told of each change of the current AccessToken on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private boolean tracking;

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (trackers) {
            if (!tracking) {
                tracking = true;
                trackers.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (trackers) {
            tracking = false;
            trackers.remove(this);
        }
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * The trackers tracking now are told later on the main looper, unless they stop before then.
     */
    static void notifyChange(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        final List<AccessTokenTracker> targets;
        synchronized (trackers) {
            targets = new ArrayList<>(trackers);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AccessTokenTracker tracker : targets) {
                    if (tracker.isTracking()) {
                        tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
                    }
                }
            }
        });
    }
}
