/*
 * Activates a wall from scanned QR content by checking that the text is a valid URL and, if so,
 * sending a plain non-REST GET to it with the caller's listener; otherwise it throws IOException
 * before any request is made.
 */
package hu.dalvotra.android.lire.backend;

import android.webkit.URLUtil;

import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

import java.io.IOException;

public class WallUtil {

    public static void activateWallQR(String content, RestCallFinishListener callback) throws IOException {

        if(URLUtil.isValidUrl(content)) {
            RestFactory.getStatefullRest().doNonRestGet(content, callback);
        } else {
            throw new IOException("Invalid url in the QR code.");
        }
    }
}
