package net.lanvarel.nanoStream.streamer;

import android.media.MediaFormat;
import android.view.Surface;
import android.widget.MediaController;

/**
 * Player contract built on MediaController.MediaPlayerControl, so a standard media controller can
 * drive start and pause.
 */
public abstract class NanostreamPlayer implements MediaController.MediaPlayerControl {
    /**
     * Used to set the sample aspect ratio width in the video format descriptor.
     */
    public static final String KEY_ASPECT_RATIO_WIDTH = "aspect-ratio-width";

    /**
     * Used to set the sample aspect ratio height in the video format descriptor.
     */
    public static final String KEY_ASPECT_RATIO_HEIGHT = "aspect-ratio-height";

    /**
     * Default audio volume
     */
    public static final int DEFAULT_AUDIO_VOLUME = 80;

    public abstract Object getContext();

    public abstract void setContext(Object context);

    public abstract Boolean canPrepare();

    public abstract Boolean canPrepareAsync();

    public abstract void prepare();

    public abstract void prepareAsync();

    @Override
    public abstract void start() throws IllegalStateException;

    @Override
    public abstract void pause();

    public abstract void stop();

    public abstract void close();

    public abstract void release();

    public abstract PlayerState getState();

    /**
     * Sets the audio volume for this player
     */
    public abstract void setAudioVolume(int percent);

    /**
     * Returns the audio volume for this player
     *
     * @return the audio volume
     */
    public abstract int getAudioVolume();

    public abstract void setPlayerEventListener(PlayerEventListener playerEventListener);

    public abstract PlayerSettings getSettings();

    public abstract void setSettings(PlayerSettings settings);

    /**
     * Getting the current video format.
     *
     * @return the video format descriptor of the current stream
     */
    public abstract MediaFormat getVideoFormat();

    /**
     * Getting the current audio format.
     *
     * @return the audio format descriptor of the current stream
     */
    public abstract MediaFormat getAudioFormat();

    /**
     * Should be called when the {@link android.view.Surface} this player is drawing into
     * has been created.
     *
     * @param surface the surface instance
     */
    public abstract void surfaceCreated(Surface surface);

    /**
     * Should be called when the {@link android.view.Surface} this depicts has changed.
     */
    public abstract void surfaceChanged(Surface surface, int width, int height);

    /**
     * Should be called when the {@link android.view.Surface} this depicts has been destroyed.
     */
    public abstract void surfaceDestroyed(Surface surface);

    /**
     * States the player reports through getState().
     */
    public enum PlayerState {IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, SEEKING, BUFFERING, RECONNECTING, PLAYBACKCOMPLETED, STOPPING, STOPPED}

    /**
     * Non-static inner class, so an enclosing player is needed to create one. Buffer time is in
     * milliseconds.
     */
    public class PlayerSettings {
        /**
         * 2000 ms, which is 2 seconds of buffering before playback.
         */
        public final static int DEFAULT_BUFFER_TIME = 2000;

        private String mLicense;
        private String mUrl;
        private String mStreamname;
        private String mAuthUsername;
        private String mAuthPassword;
        private int mBufferTimeMs;

        /**
         * Every string starts empty rather than null.
         */
        public PlayerSettings() {
            reset();
        }

        /**
         * Resets first, so a null argument leaves the defaults in place instead of failing.
         */
        public PlayerSettings(PlayerSettings playerSettings) {
            reset();
            copy(playerSettings);
        }

        /**
         * Restores empty credentials, URL, stream name and license, and the default buffer time.
         */
        public void reset() {
            setLicense("");
            setUrl("");
            setStreamname("");
            setAuthUsername("");
            setAuthPassword("");
            setBufferTimeMs(DEFAULT_BUFFER_TIME);
        }

        /**
         * A null argument is ignored, and the current values are kept.
         */
        public void copy(PlayerSettings playerSettings) {
            if (playerSettings != null) {
                setLicense(playerSettings.getLicense());
                setUrl(playerSettings.getUrl());
                setStreamname(playerSettings.getStreamname());
                setAuthUsername(playerSettings.getAuthUsername());
                setAuthPassword(playerSettings.getAuthPassword());
                setBufferTimeMs(playerSettings.getBufferTimeMs());
            }
        }

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            this.mUrl = url;
        }

        public String getStreamname() {
            return mStreamname;
        }

        public void setStreamname(String streamname) {
            this.mStreamname = streamname;
        }

        public String getAuthUsername() {
            return mAuthUsername;
        }

        public void setAuthUsername(String authUsername) {
            this.mAuthUsername = authUsername;
        }

        public String getAuthPassword() {
            return mAuthPassword;
        }

        public void setAuthPassword(String authPassword) {
            this.mAuthPassword = authPassword;
        }

        public int getBufferTimeMs() {
            return mBufferTimeMs;
        }

        public void setBufferTimeMs(int bufferTimeMs) {
            this.mBufferTimeMs = bufferTimeMs;
        }

        public String getLicense() {
            return mLicense;
        }

        public void setLicense(String license) {
            this.mLicense = license;
        }

    }

    /**
     * Receives every event together with the player that raised it, so one listener can serve
     * several players.
     */
    public interface PlayerEventListener {
        void onPlayerEvent(NanostreamEvent event, NanostreamPlayer player);
    }
}
