/*
 * Lifecycle states of an encoder, each paired with a fixed integer code, and toString maps that
 * code back to an upper-case name, falling back to "UNKNOWN" for any code outside 0–4.
 */
package net.lanvarel.nanoStream.streamer;

public enum EncoderState {
    CREATED(0),

    INITIALIZED(1),

    RUNNING(2),

    STOPPED(3),

    VOID(4);

    /**
     * Integer code returned by getValue; codes run 0 to 4 in declaration order.
     */
    private int value;

    EncoderState(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        String str;
        switch (value) {
            case 0:
                str = "CREATED";
                break;
            case 1:
                str = "INITIALIZED";
                break;
            case 2:
                str = "RUNNING";
                break;
            case 3:
                str = "STOPPED";
                break;
            case 4:
                str = "VOID";
                break;
            default:
                str = "UNKNOWN";
        }
        return str;
    }
}
