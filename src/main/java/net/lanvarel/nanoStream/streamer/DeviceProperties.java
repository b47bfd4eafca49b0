package net.lanvarel.nanoStream.streamer;

/**
 * Encoder quirks of a device, as bit flags: 1 asks for swapped chroma planes, 2 for chroma planes
 * that start on 2048-byte boundaries.
 */
public class DeviceProperties {
    private int m_flags;

    public DeviceProperties(int flags) {
        this.m_flags = flags;
    }

    public int getFlags() {
        return m_flags;
    }
}
