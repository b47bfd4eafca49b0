/*
 * Four rotations whose stored value is the angle in degrees; toString names the device orientation
 * for each angle.
 */
package net.lanvarel.nanoStream.streamer;

public enum Rotation {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private int value;

    Rotation(int val) {
        value = val;
    }


    public int getDegrees() {
        return value;
    }

    @Override
    public String toString() {
        String str;
        // Switches on the degrees, so 90 yields "Portrait"; the default "unknown" branch is not
        // reached by any of the four constants.
        switch (value) {
            case 0:
                str = "LandscapeRight";
                break;
            case 90:
                str = "Portrait";
                break;
            case 180:
                str = "LandscapeLeft";
                break;
            case 270:
                str = "PortraitUpsideDown";
                break;
            default:
                str = "unknown";
        }
        return str;
    }
}
