package net.lanvarel.nanoStream.streamer;

/**
 * Limits for adaptive bitrate control: the mode, the bitrate range, the lowest framerate and the
 * flush threshold. The threshold is a percent: a recommended bitrate below that share of the
 * current one flushes the send buffer.
 */
public class AdaptiveBitrateControlSettings {

    /**
     * DISABLED leaves bitrate and framerate alone. QUALITY_DEGRADE changes the bitrate only,
     * FRAME_DROP the framerate only, and QUALITY_DEGRADE_AND_FRAME_DROP both.
     */
    public enum AdaptiveBitrateControlMode {
        DISABLED,
        QUALITY_DEGRADE,
        FRAME_DROP,
        QUALITY_DEGRADE_AND_FRAME_DROP
    }

    private AdaptiveBitrateControlMode m_mode;
    private int m_minimumBitrate;
    private int m_maximumBitrate;
    private int m_minimumFramerate;
    private int m_flushBufferThreshold;

    /**
     * Defaults: 50000 to 2000000 bps, at least 5 fps, flush below 50 percent.
     */
    public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode) {
        this(mode, 50000, 50, 5, 2000000);
    }

    public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode, int minimumBitrate, int flushBufferThreshold, int minimumFramerate, int maximumBitrate) {
        this.m_mode = mode;
        this.m_minimumBitrate = minimumBitrate;
        this.m_flushBufferThreshold = flushBufferThreshold;
        this.m_minimumFramerate = minimumFramerate;
        this.m_maximumBitrate = maximumBitrate;
    }

    public AdaptiveBitrateControlMode GetMode() {
        return m_mode;
    }

    public int GetMinimumBitrate() {
        return m_minimumBitrate;
    }

    public int GetMaximumBitrate() {
        return m_maximumBitrate;
    }

    public int GetMinimumFramerate() {
        return m_minimumFramerate;
    }

    public int GetFlushBufferThreshold() {
        return m_flushBufferThreshold;
    }

    /**
     * These settings adapt the video only, so the audio bitrate stays as configured.
     */
    public boolean isAudioABCEnabled() {
        return false;
    }
}
