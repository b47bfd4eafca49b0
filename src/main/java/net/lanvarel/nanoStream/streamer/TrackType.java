/*
 * Track kinds undefined, audio, video and data, each with a fixed integer code returned by
 * value().
 */
package net.lanvarel.nanoStream.streamer;

public enum TrackType {
    TRACK_UNDEF(0),
    TRACK_AUDIO(1),
    TRACK_VIDEO(2),
    TRACK_DATA(3);

    private int value;

    TrackType(int val) {
        value = val;
    }

    public int value() {
        return value;
    }
}
