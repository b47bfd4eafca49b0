/*
 * Holds the stream data and two notification-origin flags in static fields, so one screen can set
 * them and another can read them without passing them through intents. Values stay until
 * overwritten, so a reader sees whatever was set last.
 */
package hu.dalvotra.android.lire.util;

import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;

public class PlayerStreamDataUtil {

    /**
     * Null until setCurrentStreamData is called, and callers must handle that.
     */
    private static StreamDataResponse streamData = null;
    private static boolean fromToplistNotification = false;
    private static boolean isFromNotification = false;

    public static void setCurrentStreamData(StreamDataResponse streamData) {
        PlayerStreamDataUtil.streamData = streamData;
    }

    public static StreamDataResponse getCurrentStreamData() {
        return streamData;
    }

    public static boolean fromToplistNotification() {
        return fromToplistNotification;
    }

    public static void setFromToplistNotification(boolean fromToplistNotification) {
        PlayerStreamDataUtil.fromToplistNotification = fromToplistNotification;
    }

    public static boolean isFromNotification() {
        return isFromNotification;
    }

    public static void setFromNotification(boolean isFromNotification) {
        PlayerStreamDataUtil.isFromNotification = isFromNotification;
    }
}
