package net.lanvarel.nanoStream.streamer;

import net.lanvarel.nanoStream.util.Constants;

/**
 * Plain holder of per-stream audio parameters. Values are stored as given.
 */
public class AudioSettings {
    private int channels;   /* Number of audio channels */
    private int bitrate;    /* The audio bitrate (in bps) */
    private int samplerate; /* Sample rate (in Hz) */

    /* create an instance of AudioSettings with standard configuration */
    public AudioSettings() {
        // Defaults are 1 channel at 64000 bps and 44100 Hz, the same as nanoStream's own.
        channels = 1;
        bitrate = 64 * Constants.AUDIO_BITRATE_FACTOR;
        samplerate = 44100;
    }

    public AudioSettings(int channels, int bitrate, int samplerate) {
        this.channels = channels;
        this.bitrate = bitrate;
        this.samplerate = samplerate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getSamplerate() {
        return samplerate;
    }

    public void setSamplerate(int samplerate) {
        this.samplerate = samplerate;
    }
}
