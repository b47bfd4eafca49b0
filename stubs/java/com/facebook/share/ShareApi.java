// Stand-in for the Facebook SDK's com.facebook.share.ShareApi: posts nothing; the last shared
// content is kept for tests (getLastSharedContent).
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;

public final class ShareApi {

    private static ShareLinkContent lastSharedContent;

    public static void share(ShareLinkContent shareContent, FacebookCallback<Sharer.Result> callback) {
        synchronized (ShareApi.class) {
            lastSharedContent = shareContent;
        }
        if (callback != null) {
            callback.onSuccess(new Sharer.Result());
        }
    }

    /**
     * Test hook: the content of the last share, or null.
     */
    public static synchronized ShareLinkContent getLastSharedContent() {
        return lastSharedContent;
    }
}
