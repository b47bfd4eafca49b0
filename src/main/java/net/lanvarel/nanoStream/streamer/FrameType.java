/*
 * Frame kinds I, P, B and none, each with a fixed integer code read through value().
 */
package net.lanvarel.nanoStream.streamer;

public enum FrameType {
    FRAME_I(0),
    FRAME_P(1),
    FRAME_B(2),
    FRAME_NONE(3);

    private int value;

    FrameType(int val) {
        value = val;
    }

    public int value() {
        return value;
    }
}
