// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: shows no dialog; the last
// content shown is kept for tests (getLastSharedContent).
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    private static ShareLinkContent lastSharedContent;

    public ShareDialog(Activity activity) {
    }

    public ShareDialog(Fragment fragment) {
    }

    /**
     * A link can always be shared.
     */
    public boolean canShow(ShareLinkContent content) {
        return true;
    }

    public void show(ShareLinkContent content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(ShareLinkContent content, Mode mode) {
        synchronized (ShareDialog.class) {
            lastSharedContent = content;
        }
    }

    /**
     * Test hook: the content of the last dialog shown, or null.
     */
    public static synchronized ShareLinkContent getLastSharedContent() {
        return lastSharedContent;
    }
}
