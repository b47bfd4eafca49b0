/*
 * Plays an RTMP stream on Android. A PlayerThread reads audio and video packets from an RTMPSource
 * and queues them into MediaCodec decoders, and two render threads pull the decoded output and
 * release it on a wall-clock schedule: video to a Surface, audio to an AudioTrack. The public
 * methods drive that thread: setSettings has to come first, a surface has to arrive through a
 * surface callback, and then start() builds a new PlayerThread; pause, seekTo and the surface
 * callbacks forward into it, and stop() joins it. The player state, the seek flag and the
 * timestamp shift are plain fields shared by the caller's thread, the player thread, both render
 * threads and the seek task. Each of those threads reports its own state changes to the listener
 * as events. Packet timestamps are shifted so the earliest first timestamp becomes zero, and both
 * render threads share one start time and stream position, with video 150 ms later.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.MediaData;
import net.dortavo.rtmp.jni.RTMPSource;

public class NanostreamPlayerImpl extends NanostreamPlayer {

    private static final String LOG_TAG = "NanostreamPlayer";

    /**
     * When true, setSurface ignores a call whose surface is the same non-null object as the
     * current one, so a resize with an unchanged surface keeps the running decoder.
     */
    private static final boolean SKIP_SETSURFACE_EQUAL_REFERENCE = true;
    /**
     * Gates the rebuild in AudioTrackHolder.updateFormat; with it false, a format change reported
     * by the audio decoder leaves the track untouched.
     */
    private static final boolean ENABLE_AUDIO_FORMAT_CHANGE = true;
    /**
     * Only the value reported by canPause; pause() itself asks the player thread whether the
     * source can pause.
     */
    private static final boolean ENABLE_PAUSING = true;

    private static final boolean ENABLE_FASTSWITCH_1 = false;
    private static final boolean ENABLE_FASTSWITCH_2 = true;
    /**
     * When true, stop() sends neither the stopping nor the stopped event. start, close and release
     * set it so that their internal stop runs silently, and stop clears it after a stop that
     * actually ran.
     */
    private Boolean noStopEvent = false;

    /**
     * Set by the player thread once the video track has a configured decoder; null before that and
     * after setSettings.
     */
    private MediaFormat mVideoFormat = null;

    /**
     * Set by the player thread once the audio track has a configured decoder; null before that and
     * after setSettings.
     */
    private MediaFormat mAudioFormat = null;

    private Object mContext;

    /**
     * Stream duration as reported by the source after the track formats are read; 0 until then and
     * after setSettings.
     */
    private long mDuration;

    /**
     * Written by this class and also by the player thread and both render threads, so a read may
     * see a value set on any of them.
     */
    private PlayerState mState;

    private PlayerSettings mSettings;

    /**
     * null until start; stop sets it back to null once the thread has been joined.
     */
    private PlayerThread mPlayerThread;

    private PlayerEventListener mPlayerEventListener;

    private int mAudioVolume;

    private Surface mSurface;

    /**
     * Toggle state for pause(): true after a pause, false after the following resume.
     */
    private Boolean mIsPaused = false;

    /**
     * Set by PlayerThread.SeekTo and cleared by whichever render thread outputs the first buffer
     * after the seek. While it is true, a stream-complete result from the source is not treated as
     * the end of playback.
     */
    private Boolean mIsSeeking = false;

    /**
     * Serializes the three surface callbacks, so mSurface and the player thread's surface change
     * one at a time.
     */
    private ReentrantLock lockSurface = null;

    /**
     * True until the decode loop has finished a pass that read a first packet from either track;
     * after that, timestampOffset holds the shift applied to every later packet.
     */
    private Boolean firstMediaData = true;
    private long timestampOffset = 0;

    /**
     * First dts read from each track. Long.MAX_VALUE means that track delivered nothing in the
     * first reading pass.
     */
    private long mFirstVideoTimestamp = Long.MAX_VALUE;

    private long mFirstAudioTimestamp = Long.MAX_VALUE;

    /**
     * Create a NanostreamPlayer.
     *
     */
    public NanostreamPlayerImpl() {
        // Starts in IDLE, so start() throws until setSettings moves the player to INITIALIZED.
        setState(PlayerState.IDLE);
        mSettings = new PlayerSettings();
        mSurface = null;
        setPlayerEventListener(null);
        setContext(null);
        setAudioVolume(DEFAULT_AUDIO_VOLUME);
        mPlayerThread = null;
        mDuration = 0;
        lockSurface = new ReentrantLock();
        firstMediaData = true;
        timestampOffset = 0;
    }

    /**
     * Get Settings from the player.
     *
     * @return copy of PlayerSettings.
     */
    @Override
    public PlayerSettings getSettings()
    {
        return new PlayerSettings(this.mSettings);
    }


    /**
     * Set Settings to control the player.
     *
     * @param aSettings
     *            PlayerSettings instance.
     */
    @Override
    public void setSettings(PlayerSettings aSettings)
    {
        // Puts the player in INITIALIZED, the state start() needs. It also clears everything the
        // previous stream left behind: the duration, the pause and seek flags, both formats and
        // the timestamp shift.
        this.setState(PlayerState.INITIALIZED);
        mDuration = 0;
        mIsPaused = false;
        mIsSeeking = false;
        mVideoFormat = null;
        mAudioFormat = null;
        firstMediaData = true;
        timestampOffset = 0;
        this.mSettings.copy(aSettings);

    }

    /**
     * Set a PlayerEventListener for PlayerEvents.
     *
     * @param playerEventListener
     *            player event listener instance
     */
    @Override
    public void setPlayerEventListener(PlayerEventListener playerEventListener)
    {
        this.mPlayerEventListener = playerEventListener;
    }

    /**
     * Get context object which can be set for correlation in receiving callbacks.
     *
     * @return the context
     */
    @Override
    public Object getContext()
    {
        return mContext;
    }

    /**
     * Set context object which is passed back in receiving callbacks.
     *
     * @param mContext
     *            the context to set
     */
    @Override
    public void setContext(Object mContext)
    {
        this.mContext = mContext;
    }

    /**
     * Get current state of the player.
     *
     * @return the current state of the player
     */
    @Override
    public PlayerState getState()
    {
        return mState;
    }

    /**
     * Set current state of the player.
     *
     * @param aState
     *            the current state of the player
     */
    private void setState(PlayerState aState)
    {
        this.mState = aState;
    }

    /**
     * Get audio volume from 0 to 100%.
     *
     * @return current audio volume
     */
    @Override
    public int getAudioVolume()
    {
        return mAudioVolume;
    }

    /**
     * Set audio volume from 0 to 100%.
     *
     * @param mAudioVolume
     *            the audio volume to set
     */
    @Override
    public void setAudioVolume(int mAudioVolume)
    {
        this.mAudioVolume = mAudioVolume;
    }

    /**
     * Synchronous preparation; does nothing for this player.
     */
    @Override
    public void prepare()
    {
        // not needed
    }

    /**
     * Asynchronous preparation; does nothing for this player.
     */
    @Override
    public void prepareAsync()
    {
        // not needed
    }

    /**
     * Starts playback. A running player thread is stopped first and playback
     * starts anew with a new player thread.
     *
     * @throws IllegalStateException if no surface is available or the player is idle
     */
    @Override
    public void start() throws IllegalStateException
    {
        // Needs both a surface, handed in by a surface callback, and a prior setSettings; any
        // state other than IDLE passes the second test, including STOPPED after an earlier stop.
        if (mSurface == null || mState.equals(PlayerState.IDLE)) {
            throw new IllegalStateException("No surface available!");
        }

        // Stops any running thread without events, so a restart reports only buffering and
        // started. stop() blocks until the old thread has exited.
        noStopEvent = true;
        stop();
        noStopEvent = false;

        // Timestamp state is reset after the old thread is stopped, so the old thread cannot take
        // it and the new thread computes its own offset.
        firstMediaData = true;
        timestampOffset = 0;
        mFirstVideoTimestamp = Long.MAX_VALUE;
        mFirstAudioTimestamp = Long.MAX_VALUE;

        // The thread gets the current surface and the settings object. Later surface changes reach
        // it through surfaceChanged and surfaceDestroyed.
        mPlayerThread = new PlayerThread(mSurface, mSettings);
        if (mPlayerThread != null && !mPlayerThread.isAlive()) {
            mPlayerThread.start();
            // BUFFERING is reported right after the thread starts. The thread itself moves the
            // state to STARTED once it has found the tracks and scheduled the render threads.
            this.setState(PlayerState.BUFFERING);
            this.sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_BUFFERING);
        }
    }

    /**
     * Stops playback after playback has been started or paused.
     */
    @Override
    public void stop()
    {
        if (mPlayerThread != null) {
            // Does nothing when the thread is already STOPPING, or STOPPED and no longer alive (an
            // ended audio track sets STOPPED while video plays on). Otherwise it sends event 11,
            // waits for the thread to finish, sets STOPPED and sends event 1.
            if (!getState().equals(PlayerState.STOPPING) && (!getState().equals(PlayerState.STOPPED) || mPlayerThread.isAlive())) {
                this.setState(PlayerState.STOPPING);
                if (!noStopEvent) {
                    this.sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_STOPPING);
                }
                // exit only sets a flag. join then waits until run() has left its loop, joined the
                // render threads and released the source, the decoders and the audio track; the
                // calling thread blocks for all of that.
                mPlayerThread.exit();
                try {
                    mPlayerThread.join();
                    mPlayerThread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The flag is a constant set to true, so STOPPED is always set here.
                if (ENABLE_FASTSWITCH_2)
                    this.setState(PlayerState.STOPPED);
                if (!noStopEvent) {
                    this.sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_STOPPED);
                }
                noStopEvent = false;
            }
        } else {
            // With no thread there is nothing to join; only the state changes, and no event is
            // sent.
            this.setState(PlayerState.STOPPED);
        }
    }

    /**
     * Stops playback after playback has been started or paused.
     * It will set the state of the player to IDLE, i.e. the player has to be initialized again.
     * Note: call release(); if you don't plan on using the player again.
     */
    @Override
    public void close() {
        // Runs stop without events and then drops to IDLE, so the next start() throws until
        // setSettings is called again.
        noStopEvent = true;
        this.stop();
        mState = PlayerState.IDLE;
    }

    /**
     * Releases the resources of the player.
     * This will stop the player and release all internal resources.
     */
    @Override
    public void release() {
        // Ends in IDLE with the settings, the listener and the thread reference dropped; no later
        // event reaches the old listener.
        noStopEvent = true;
        this.close();
        mSettings = null;
        mPlayerEventListener = null;
        mPlayerThread = null;
        mState = PlayerState.IDLE;
    }

    /**
     * Returns whether Pause is available or not.
     *
     *
     * @return true if available otherwise false
     */
    @Override
    public boolean canPause()
    {
        return ENABLE_PAUSING;
    }

    /**
     * Returns whether SeekBackward is available or not.
     *
     *
     * @return true if available otherwise false
     */
    @Override
    public boolean canSeekBackward()
    {
        // Seek support is taken from the source once the thread has read the track formats. Before
        // that, and without a thread, this is false.
        return (mPlayerThread != null ? mPlayerThread.CanSeek(): false);
    }

    /**
     * Returns whether SeekForward is available or not.
     *
     *
     * @return true if available otherwise false
     */
    @Override
    public boolean canSeekForward()
    {
        return (mPlayerThread != null ? mPlayerThread.CanSeek(): false);
    }

    /**
     * Returns not implemented yet.
     *
     *
     * @return 0
     */
    @Override
    public int getAudioSessionId()
    {
        return 0;
    }

    /**
     * Returns not implemented yet.
     *
     *
     * @return 0
     */
    @Override
    public int getBufferPercentage()
    {
        return 0;
    }

    /**
     * Returns the current playback position in milliseconds.
     *
     */
    @Override
    public int getCurrentPosition()
    {
        // Last output presentation time, in ms, of the video render thread, or of the audio one
        // when there is no video; 0 without a thread.
        return (mPlayerThread != null ? mPlayerThread.GetCurrentPosition(): 0);
    }

    /**
     * Returns the duration of the stream in milliseconds.
     *
     *
     * @return the duration in milliseconds
     */
    @Override
    public int getDuration()
    {
        // Narrowed to int; 0 until the thread has read the formats.
        return (int)mDuration;
    }

    /**
     * Checks whether the player thread is running.
     *
     */
    @Override
    public boolean isPlaying()
    {
        // True for the thread's whole life, including while it is paused, buffering or seeking.
        return (mPlayerThread != null && mPlayerThread.isAlive());
    }

    /**
     * Toggles pause: pauses playback, or resumes it if it is paused.
     * Stops the player if pausing isn't available.
     */
    @Override
    public void pause()
    {
        // With a thread whose source reports pause support, each call flips between Pause and
        // Unpause, tracked by mIsPaused. Without such a thread the call falls back to stop().
        if(mPlayerThread != null)
        {
            if (mPlayerThread.canPause())
            {
                if(!mIsPaused)
                {
                    mPlayerThread.Pause();
                    mIsPaused = true;
                }
                else
                {
                    mPlayerThread.Unpause();
                    mIsPaused = false;
                }
            }
            else
            {
                // A source without pause support is stopped instead, which sends the stopping and
                // stopped events unless they are suppressed.
                this.stop();
            }
        }
        else
        {
            this.stop();
        }
    }

    /**
     * Seeks(jumps) to desired time in stream.
     *
     * @param msec time in milliseconds
     */
    @Override
    public void seekTo(int msec)
    {
        if(mPlayerThread != null)
        {
            // Ignored without a thread. The thread also ignores it when the source can't seek, a
            // seek is already running or playback is paused.
            mPlayerThread.SeekTo(msec);
        }
    }

    // Callbacks for SurfaceView

    @Override
    public void surfaceCreated(Surface aSurface) {
        // Only records the surface; a running thread learns of surfaces through surfaceChanged and
        // surfaceDestroyed.
        lockSurface.lock();
        try {
            Log.i(LOG_TAG, "surfaceCreated");
            mSurface = aSurface;
        } finally {
            lockSurface.unlock();
        }
    }

    @Override
    public void surfaceChanged(Surface aSurface, int aWidth, int aHeight) {
        lockSurface.lock();
        try {
            Log.i(LOG_TAG, "surfaceChanged: " + aWidth + "x" + aHeight);
            mSurface = aSurface;
            if (mPlayerThread != null) {
                // Passing the surface the thread already holds is a no-op there; a different
                // surface makes the thread rebuild its video decoder on it.
                mPlayerThread.setSurface(mSurface);
            }
        } finally {
            lockSurface.unlock();
        }
    }

    @Override
    public void surfaceDestroyed(Surface aSurface) {
        lockSurface.lock();
        try {
            Log.i(LOG_TAG, "surfaceDestroyed");
            // null makes the thread rebuild its video decoder without a surface and turn rendering
            // off; audio and data reading go on.
            mSurface = null;
            if (mPlayerThread != null) {
                mPlayerThread.setSurface(null);
            }
        } finally {
            lockSurface.unlock();
        }
    }

    /**
     * Sends an PlayerEvent with given type and code to the callback target.
     *
     * @param type
     * @param code
     */
    private void sendEvent(int type, int code)
    {
        // Called from the caller's thread, the player thread, both render threads and the seek
        // task, so the listener can be invoked on any of them. Does nothing without a listener.
        if(mPlayerEventListener != null)
        {
            mPlayerEventListener.onPlayerEvent(new NanostreamEvent(type, code), this);
        }
    }

    @Override
    public Boolean canPrepare() {
        return false;
    }

    @Override
    public Boolean canPrepareAsync() {
        return false;
    }

    @Override
    public MediaFormat getVideoFormat() {
        // The returned object is the player thread's own format instance, not a copy.
        return mVideoFormat;
    }

    @Override
    public MediaFormat getAudioFormat() {
        return mAudioFormat;
    }

    /**
     * Wraps one AudioTrack so that the audio render thread can replace it after a decoder format
     * change. play, pause, stop, flush and the swap in updateFormat all hold mObjectLock. Each
     * method does nothing once no track is held.
     */
    private class AudioTrackHolder
    {
        private final Object mObjectLock = new Object();

        private AudioTrack mAudioTrack = null;

        public AudioTrackHolder(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
                                int bufferSizeInBytes, int mode)
                throws IllegalArgumentException {
            // An IllegalArgumentException from AudioTrack propagates to the caller, the player
            // thread.
            mAudioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat,
                    bufferSizeInBytes, mode);
        }

        public void play() throws IllegalStateException {
            synchronized (mObjectLock) {
                if (mAudioTrack != null)
                    mAudioTrack.play();
            }
        }

        public void pause() throws IllegalStateException {
            synchronized (mObjectLock) {
                if (mAudioTrack != null)
                    mAudioTrack.pause();
            }
        }

        public void stop() throws IllegalStateException {
            synchronized (mObjectLock) {
                if (mAudioTrack != null)
                    mAudioTrack.stop();
            }
        }

        public void flush() {
            synchronized (mObjectLock) {
                if (mAudioTrack != null)
                    mAudioTrack.flush();
            }
        }

        /**
         * Called by the player thread after the audio render thread has been joined. Afterwards
         * every other method does nothing, and write returns -1.
         */
        public void release() {
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }

        /**
         * Returns true only when the track was replaced. A format without a sample rate or channel
         * count, or with the same values as the current track, leaves the track as it is.
         */
        public boolean updateFormat(MediaFormat aFormat) {
            synchronized (mObjectLock) {
                boolean result = false;
                if (mAudioTrack != null && aFormat != null) {
                    int rateCurrent = mAudioTrack.getSampleRate();
                    int channelsCurrent = mAudioTrack.getChannelCount();

                    if (ENABLE_AUDIO_FORMAT_CHANGE) {
                        if (aFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                                          &&
                                        aFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            int rateNew = aFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            int channelsNew = aFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            if (rateCurrent != rateNew ||
                                        channelsCurrent != channelsNew) {
                                Log.i(LOG_TAG, "Switching audio format");
                                // Recreate the audio track with the new format
                                mAudioTrack.pause();
                                mAudioTrack.flush();
                                mAudioTrack.release();
                                mAudioTrack = null;

                                int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                // Only a count of 1 maps to mono; any other count, including 6 or
                                // 0, gets a stereo track. Example: 48000 Hz with 1 channel gives a
                                // mono 48000 Hz track whose buffer is the platform minimum for
                                // that rate and encoding.
                                switch (channelsNew) {
                                    case 1:
                                        channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                                        break;
                                    default:
                                        channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                                        break;
                                }

                                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rateNew, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                                        AudioTrack.getMinBufferSize(rateNew, channelConfig, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                                if (mAudioTrack != null) {
                                    result = true;
                                    mAudioTrack.play();
                                }
                            }

                        }
                    }
                }
                return result;
            }
        }

        /**
         * Only the audio render thread calls write, the same thread that calls updateFormat, so a
         * swap never interleaves with a write. In stream mode AudioTrack.write blocks until the
         * bytes are queued and returns the byte count or a negative error; here it returns -1 when
         * no track is held.
         */
        public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
            int result = -1;
            if (mAudioTrack != null)
                result = mAudioTrack.write(audioData, offsetInBytes, sizeInBytes);
            return result;
        }
    }

    /**
     * Drains decoded frames from one video decoder and releases each one to the surface when its
     * presentation time is due on a simple wall clock. The clock maps mStartMs, a wall-clock time
     * in ms, to the stream time mSeekTime: a frame with pts p ms is due once now - mStartMs +
     * mSeekTime reaches p. StartPauseSeek halts output, and EndPauseSeek sets a new mapping and
     * resumes.
     */
    private class RenderThreadVideo extends Thread {

        private static final String LOG_TAG = "RenderThreadVideo";

        private MediaCodec mDecoder = null;
        /**
         * exit ends the loop at its next check. eos lets it run on until a dequeue times out with
         * no output left, so frames already decoded are still shown.
         */
        private boolean mExit = false;
        private boolean mEos = false;
        private long mStartMs = 0;
        private int mCurrentPosition = 0;
        private long mSeekTime = 0;
        /**
         * While true, frames are neither waited for nor drawn, and the loop idles after each
         * dequeue.
         */
        private Boolean mPause = false;
        /**
         * False when there is no surface; frames are then released without being drawn.
         */
        private Boolean mDoRender = true;

        public RenderThreadVideo(MediaCodec aDecoder)
        {
            mDecoder = aDecoder;
        }

        /**
         * The start time is stored before Thread.start, so run() sees it from its first frame.
         */
        public void start(long startTime)
        {
            mStartMs = startTime;
            this.start();
        }

        public void exit()
        {
            mExit = true;
        }

        public void eos()
        {
            mEos = true;
        }

        public int GetCurrentPosition()
        {
            return mCurrentPosition;
        }

        public void StartPauseSeek()
        {
            mPause = true;
        }

        /**
         * The new clock mapping is set before mPause is cleared, so the first frame after the
         * pause is timed against it.
         */
        public void EndPauseSeek(long aStartMs, long seekTime)
        {
            mStartMs = aStartMs;
            mSeekTime = seekTime;
            mPause = false;
        }

        @Override
        public void run() {
            // Output buffers are fetched up front and fetched again on
            // INFO_OUTPUT_BUFFERS_CHANGED; the indices from dequeueOutputBuffer refer to this
            // array.
            ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while(!mExit && !Thread.interrupted()) {
                int outIndex = 0;
                try {
                    // The timeout is 1000 µs, so each pass waits at most 1 ms for a frame and the
                    // exit flags are checked often.
                    outIndex = mDecoder.dequeueOutputBuffer(info, 1000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        outputBuffers = mDecoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat formatVideoNew = mDecoder.getOutputFormat();
                        Log.d(LOG_TAG, "New format " + formatVideoNew);
                        break;
                    // With eos set, an empty dequeue means the decoder has handed out every frame
                    // it held, so the thread ends.
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        if(mEos)
                        {
                            mExit = true;
                        }
                        break;
                    default:
                        ByteBuffer buffer = outputBuffers[outIndex];
                        Log.v(LOG_TAG, "Output Video:  " + (info.presentationTimeUs / 1000));
                        // pts was queued as ms times 1000, so dividing by 1000 gives the stream
                        // position in ms, after the timestamp shift.
                        mCurrentPosition = (int) (info.presentationTimeUs / 1000);

                        // We use a very simple clock to keep the video FPS, or the video
                        // playback will be too fast
                        while (!mExit && !mPause && info.presentationTimeUs / 1000 > System.currentTimeMillis() - mStartMs + mSeekTime) {
                            try {
                                sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        try {
                            // The first frame output after a seek, buffering or a pause moves the
                            // state to STARTED, sends the started event and clears the seek flag.
                            // With two tracks, whichever render thread outputs first does this.
                            if (!mPause && (mState.equals(PlayerState.SEEKING) || mState.equals(PlayerState.BUFFERING) ||  mState.equals(PlayerState.PAUSED))) {
                                mState = PlayerState.STARTED;
                                sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_STARTED);
                                mIsSeeking = false;
                            }

                            // A frame is drawn only with a surface and outside a pause; otherwise
                            // its buffer goes back to the decoder undrawn.
                            mDecoder.releaseOutputBuffer(outIndex, mDoRender && !mPause);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                // Holds the thread while paused, polling every 10 ms, until EndPauseSeek or exit.
                while(!mExit && mPause)
                {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // All decoded frames have been rendered, we can stop playing now
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            }
        }

        /**
         * setSurface sets this before the thread starts, and sets it to false before asking the
         * thread to exit when the surface is gone.
         */
        public void SetRendering(boolean doRender) {
            mDoRender = doRender;
        }

        public long getSeekTime() {
            return mSeekTime;
        }

        public void setSeekTime(long aSeekTime) {
            mSeekTime = aSeekTime;
        }
    }

    /**
     * Runs the same loop and clock as the video render thread, but copies each decoded buffer into
     * the AudioTrack holder, and a decoder format change rebuilds the track. Its start time is the
     * player's start time, without the 150 ms that video adds.
     */
    private class RenderThreadAudio extends Thread {

        private static final String LOG_TAG = "RenderThreadAudio";

        private MediaCodec mDecoder = null;
        private AudioTrackHolder mAudioTrack = null;
        private boolean mExit = false;
        private boolean mEos = false;
        private long mStartMs = 0;
        private long mSeekTime = 0;
        private Boolean mPause = false;
        private int mCurrentPosition = 0;

        public RenderThreadAudio(MediaCodec aDecoder, AudioTrackHolder aAudioTrack) {
            mDecoder = aDecoder;
            mAudioTrack = aAudioTrack;
        }

        public void start(long aStartMs)
        {
            mStartMs = aStartMs;
            this.start();
        }

        public void exit()
        {
            mExit = true;
        }

        public void eos()
        {
            mEos = true;
        }

        public int GetCurrentPosition()
        {
            return mCurrentPosition;
        }

        public void StartPauseSeek()
        {
            mPause = true;
        }

        public void EndPauseSeek(long aStartMs, long aSeekTime)
        {
            mStartMs = aStartMs;
            mSeekTime = aSeekTime;
            mPause = false;
        }

        @Override
        public void run() {
            ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while(!mExit && !Thread.interrupted()) {
                int outIndex = 0;
                try {
                    outIndex = mDecoder.dequeueOutputBuffer(info, 1000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        outputBuffers = mDecoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat formatAudioNew = mDecoder.getOutputFormat();
                        Log.i(LOG_TAG, "New audio format " + formatAudioNew);
                        if (formatAudioNew != null) {
                            // The track is rebuilt only when the sample rate or channel count
                            // differs from the current track; the return value is not read here.
                            mAudioTrack.updateFormat(formatAudioNew);
                        } else {
                            Log.e(LOG_TAG, "New audio format null");
                        }
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        if(mEos)
                        {
                            mExit = true;
                        }
                        break;
                    default:
                        ByteBuffer buffer = outputBuffers[outIndex];
                        Log.v(LOG_TAG, "Output Audio: " + (info.presentationTimeUs / 1000));
                        // pts was queued as ms times 1000, so this is the stream position in ms.
                        mCurrentPosition = (int) (info.presentationTimeUs / 1000);

                        // The buffer's remaining bytes are copied out, and the buffer is then
                        // cleared before it goes back to the decoder.
                        final byte[] chunk = new byte[info.size];
                        buffer.get(chunk);
                        ((Buffer) buffer).clear();
                        if (chunk.length > 0) {
                            // Empty buffers are skipped. Because the write blocks until the track
                            // has queued the bytes, a full track also slows this loop.
                            mAudioTrack.write(chunk,0,chunk.length);
                        }

                        // We use a very simple clock to keep the playback in time, or the
                        // playback will be too fast
                        while (!mExit && !mPause && info.presentationTimeUs / 1000 > System.currentTimeMillis() - mStartMs + mSeekTime) {
                            try {
                                sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        try {
                            // Same transition to STARTED as in the video render thread; whichever
                            // of the two outputs first sends the event.
                            if (!mPause && (mState.equals(PlayerState.SEEKING) || mState.equals(PlayerState.BUFFERING) ||  mState.equals(PlayerState.PAUSED))) {
                                mState = PlayerState.STARTED;
                                sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_STARTED);
                                mIsSeeking = false;
                            }
                            // The audio decoder was configured without a surface, so the render
                            // flag has no visible effect; the buffer returns to the decoder either
                            // way.
                            mDecoder.releaseOutputBuffer(outIndex, !mPause);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                while(!mExit && mPause)
                {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // All decoded frames have been rendered, we can stop playing now
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            }
        }
    }

    /**
     * Thread which decodes and renders the stream.
     */
    private class PlayerThread extends Thread {

        private static final String LOG_TAG = "PlayerThread";

        /**
         * The decoders, the audio track and the render threads are created in run() and released
         * at its end. setSurface may replace the video decoder and its render thread at any point
         * in between.
         */
        private MediaCodec mVideoDecoder = null;
        private MediaCodec mAudioDecoder = null;
        private AudioTrackHolder mAudioTrack;
        private RenderThreadVideo mRenderThreadVideo = null;
        private RenderThreadAudio mRenderThreadAudio = null;

        private boolean mPlayVideo = true;
        private boolean mPlayAudio = true;
        private boolean mExit = false;

        /**
         * Filled by the source's GetTrackFormat and then handed to the decoders. formatVideo is
         * kept so that setSurface can configure a new decoder with it.
         */
        MediaFormat formatVideo = new MediaFormat();
        MediaFormat formatAudio = new MediaFormat();

        /**
         * haveVideo is true while a configured video decoder exists. setSurface clears it during a
         * rebuild, so the decode loop skips video in the meantime.
         */
        private boolean haveVideo = false;
        private boolean haveAudio = false;

        ByteBuffer[] inputBuffersVideo = null;
        ByteBuffer[] inputBuffersAudio = null;

        /**
         * Each holds at most one pending packet: a datasize above 0 means a packet was read but
         * not yet queued to its decoder.
         */
        MediaData mVideoData = null;
        MediaData mAudioData = null;

        /**
         * lockVideo guards the video decoder and pending packet between the decode loop,
         * setSurface, Unpause and the seek task; lockAudio does the same for audio between the
         * decode loop and the seek task.
         */
        private ReentrantLock lockVideo = null;
        private ReentrantLock lockAudio = null;

        private RTMPSource mRtmpSource = null;

        private int mSeekTimeUs = 0;

        /**
         * Taken from the source after the formats are read; false before that.
         */
        private Boolean mCanPause = false;

        private Boolean mCanSeek = false;

        /**
         * Set by Pause and SeekTo, cleared by Unpause and the seek task. While it is set, the
         * decode loop reads nothing and drops pending packets.
         */
        private Boolean mPaused = false;

        /**
         * Last position returned by GetCurrentPosition, kept for the time when no render thread
         * exists.
         */
        private int mLastTimestamp = 0;

        /**
         * mStartTime is the wall-clock ms at which stream time mSeekTime is due. A render thread
         * created later by setSurface reuses this mapping.
         */
        private long mStartTime = 0;

        private long mSeekTime = 0;

        private Surface mSurface;

        private PlayerSettings mSettings;

        /**
         * Video packets queued since the last decoder reset. While it is 0, only config or I-frame
         * packets are accepted.
         */
        private long mFramesQueuedVideo;

        public PlayerThread(Surface surface, PlayerSettings settings){

            if (surface != null) {
                mSurface = surface;
            } else {
                mSurface = null;
            }
            mSettings = settings;
            lockVideo = new ReentrantLock();
            lockAudio = new ReentrantLock();
            mFramesQueuedVideo = 0;

            mVideoData = new MediaData();
            mVideoData.init(1048576);

            mAudioData = new MediaData();
            mAudioData.init(1048576);
        }

        /**
         * Update the drawing surface of the renderer.
         * @param surface The surface which should be used for rendering. Pass null, if rendering should be deactivated.
         */
        public void setSurface(Surface surface){
            // Proceeds unless both surfaces are non-null and the same object. A change to or from
            // null always proceeds, because the decoder is configured with its output surface and
            // has to be rebuilt.
            if (!SKIP_SETSURFACE_EQUAL_REFERENCE || mSurface == null || surface == null || mSurface != surface) {
                mSurface = surface;
                if(mRenderThreadVideo != null)
                {
                    if (mSurface == null) {
                        // Rendering is switched off before the exit, so no further frame is drawn
                        // to a surface that is going away.
                        mRenderThreadVideo.SetRendering(false);
                    }
                    // The render thread is joined before the decoder is stopped, so it no longer
                    // dequeues from a decoder that is being released.
                    mRenderThreadVideo.exit();
                    try {
                        mRenderThreadVideo.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mRenderThreadVideo = null;
                }

                // With haveVideo false the decode loop skips video until the new decoder is ready.
                // The lock keeps the loop out while the pending packet is dropped and the old
                // decoder is released.
                haveVideo = false;
                lockVideo.lock();
                try {
                    // Reset to 0, so the new decoder receives nothing until the next keyframe or
                    // config packet.
                    mFramesQueuedVideo = 0;
                    if (mVideoData != null) {
                        mVideoData.datasize = 0;
                        if (mVideoData.buffer != null) {
                            ((Buffer) mVideoData.buffer).clear();
                        }
                    }
                    if (mVideoDecoder != null) {
                        try {
                            mVideoDecoder.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        mVideoDecoder.release();
                        mVideoDecoder = null;
                    }
                } finally {
                    lockVideo.unlock();
                }

                if (mSurface == null) {
                }

                // Recreate the video decoder for the new surface
                String mime = formatVideo.getString(MediaFormat.KEY_MIME);

                try {

                mVideoDecoder = MediaCodec.createDecoderByType(mime);
                formatVideo.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                mVideoDecoder.configure(formatVideo, mSurface, null, 0);
                    mVideoDecoder.start();
                inputBuffersVideo = mVideoDecoder.getInputBuffers();

                // The new render thread takes the pause state and the player thread's current
                // clock mapping (the same start time plus 150 ms, and the same seek time), so
                // frames keep their place in the schedule.
                mRenderThreadVideo = new RenderThreadVideo(mVideoDecoder);
                if (mRenderThreadVideo != null) {
                    if (mPaused)
                        mRenderThreadVideo.StartPauseSeek();
                    mRenderThreadVideo.setSeekTime(GetSeekTime());
                    mRenderThreadVideo.SetRendering(mSurface != null);
                    mRenderThreadVideo.start(GetStartTime() + 150);
                }
                // haveVideo is set again only when every step succeeded; after a failure video
                // stays off until the next setSurface.
                haveVideo = true;

                } catch (Throwable e) {

                    // Any failure while building the decoder is only logged, which leaves video
                    // off.
                    e.printStackTrace();

                }
            } else {
                Log.i(LOG_TAG, "setSurface: Ignored due to same reference - Resize assumed");
            }
        }

        /**
         * Requests the PlayerThread to exit.
         */
        public void exit(){
            // Only sets a flag; run() checks it at the top of its decode loop.
            mExit = true;
        }

        /**
         * Pause the PlayerThread.
         *
         */
        public void StartPauseSeek()
        {
            // Stops the decode loop from reading. The callers pause the render threads separately.
            mPaused = true;
        }

        /**
         * Unpause the PlayerThread.
         *
         */
        public void EndPauseSeek()
        {
            mPaused = false;
        }

        /**
         * Returns the seek time of the PlayerThread.
         */
        public long GetSeekTime()
        {
            return mSeekTime;
        }

        /**
         * Sets the seek time of the PlayerThread.
         */
        public void SetSeekTime(long aSeekTime)
        {
            mSeekTime = aSeekTime;
        }

        /**
         * Returns the start time of the PlayerThread.
         */
        public long GetStartTime()
        {
            return mStartTime;
        }

        /**
         * Sets the start time of the PlayerThread.
         *
         */
        public void SetStartTime(long seekTime)
        {
            mStartTime = seekTime;
        }

        @Override
        public void run() {

            // Clears the per-run flags before anything is read; each start() creates a new thread,
            // which runs this once.
            mExit = false;
            mPaused = false;
            mFramesQueuedVideo = 0;
            haveVideo = false;
            haveAudio = false;

            // These defaults are replaced by the track's values when audio is found, and the audio
            // track is only built in that case.
            int audioSampleRate = 44100;
            int audioChannels = 2;

            //Create stream source
            mRtmpSource = new RTMPSource();

            int resInit = mRtmpSource.Create(mSettings.getLicense(), Environment.getExternalStorageDirectory() + "/rtmp.log.txt", 9, 1);
            // On failure, exit() only sets mExit. The steps that follow still run, and the decode
            // loop then ends at its first check, before the cleanup.
            if (resInit != 0) {
                sendEvent(3, resInit);
                Log.e(LOG_TAG, "RTMPSource Init failed with code: " + resInit + " - " + nanoResults.GetDescription(resInit));
                exit();
            }

            //Initialize stream source
            resInit = mRtmpSource.Init(mSettings.getUrl(), mSettings.getStreamname(), true, true, mSettings.getAuthUsername(), mSettings.getAuthPassword());
            if (resInit != 0) {
                sendEvent(3, resInit);
                Log.e(LOG_TAG, "RTMPSource Init failed with code: " + resInit + " - " + nanoResults.GetDescription(resInit));
                exit();
            }

            // Wait maximum 10 seconds
            boolean bNoVideoFormat = mPlayVideo;
            boolean bNoAudioFormat = mPlayAudio;
            int count = 0;
            int timeSleepMs = 500;
            int maxCount = 20;
            int result = 0;
            int resultA = 0;
            // Polls every 500 ms, up to 20 times, until each wanted track has a configured
            // decoder. Example: video ready on the first poll and audio on the third ends the loop
            // after three polls, about 1.5 s, because each poll sleeps even after success. A
            // decoder that fails to configure leaves its flag set, so that track is tried again on
            // the next poll.
            while (count < maxCount && (bNoVideoFormat || bNoAudioFormat)) {
                count++;
                if(mPlayVideo && bNoVideoFormat)
                {
                    // GetTrackFormat fills formatVideo and may also place data into mVideoData;
                    // that data is cleared before the decode loop starts.
                    result = mRtmpSource.GetTrackFormat(TrackType.TRACK_VIDEO.value(), formatVideo, mVideoData);
                    if (result == 0) {
                        String mime = formatVideo.getString(MediaFormat.KEY_MIME);

                        try {

                        mVideoDecoder = MediaCodec.createDecoderByType(mime);
                        formatVideo.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                        mVideoDecoder.configure(formatVideo, mSurface, null, 0);
                        bNoVideoFormat = false;
                        // The decoder is only configured here. It is started after the wait,
                        // unless setSurface has replaced it in the meantime.
                        haveVideo = true;

                        } catch (Throwable e) {

                            e.printStackTrace();

                        }
                    }
                }
                if(mPlayAudio && bNoAudioFormat)
                {
                    resultA = mRtmpSource.GetTrackFormat(TrackType.TRACK_AUDIO.value(), formatAudio, mAudioData);
                    if (resultA == 0) {
                        String mime = formatAudio.getString(MediaFormat.KEY_MIME);

                        audioSampleRate = formatAudio.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        audioChannels = formatAudio.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                        // Pass the track format data to the decoder as "csd-0"
                        if (mAudioData.datasize > 0) {
                            ByteBuffer csd_0 = ByteBuffer.allocate(mAudioData.datasize);
                            ((Buffer) csd_0).clear();
                            // The source buffer's bytes start at its arrayOffset. Exactly datasize
                            // bytes are copied into a buffer of that size, which is rewound so the
                            // decoder reads from its start.
                            int byteOffset = mAudioData.buffer.arrayOffset();
                            byte[] temp = mAudioData.buffer.array();
                            csd_0.put(temp, byteOffset, mAudioData.datasize);
                            ((Buffer) csd_0).rewind();
                            formatAudio.setByteBuffer("csd-0", csd_0);
                        }

                        try {

                        mAudioDecoder = MediaCodec.createDecoderByType(mime);
                        mAudioDecoder.configure(formatAudio, null, null, 0);
                        bNoAudioFormat = false;
                        haveAudio = true;

                        } catch (Throwable e) {

                            e.printStackTrace();

                        }
                    }
                }
                try {
                    Thread.sleep(timeSleepMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Judged on the last poll's results: the stream counts as missing only when both
            // tracks reported not found. A track that failed in another way goes on to the start
            // phase below with its haveVideo or haveAudio flag false.
            if (result == nanoResults.N_TRACK_NOT_FOUND && resultA == nanoResults.N_TRACK_NOT_FOUND)
            {
                setState(PlayerState.STOPPED);
                sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_NOT_FOUND);
                exit();
            } else {
                mDuration = mRtmpSource.GetDuration();
                // The source returns 0 for yes, so each flag is true only on a 0 result.
                mCanSeek = (mRtmpSource.CanSeek() == 0 );
                mCanPause = (mRtmpSource.CanPause() == 0 );
                if (haveVideo) {
                    // The published format objects are the thread's own instances, so later
                    // changes that setSurface makes to formatVideo are visible through
                    // getVideoFormat.
                    mVideoFormat = formatVideo;
                    Log.i(LOG_TAG, "Video Format : " + mVideoFormat);
                    sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_VIDEO_FORMAT_AVAILABLE);
                }
                if (haveAudio) {
                    mAudioFormat = formatAudio;
                    Log.i(LOG_TAG, "Audio Format : " + mAudioFormat);
                    sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_AUDIO_FORMAT_AVAILABLE);
                }
            }

            //Start video decoder

            if (haveVideo && mRenderThreadVideo == null) {
                // The video decoder is started here, after the format wait, unless setSurface has
                // already rebuilt and started it with a render thread during the wait. Its render
                // thread is created now and started once the start time is known.
                mVideoDecoder.start();
                try {
                    inputBuffersVideo = mVideoDecoder.getInputBuffers();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                mRenderThreadVideo = new RenderThreadVideo(mVideoDecoder);
            }

            //Start audio decoder

            if (haveAudio) {

                int audioChannelConfig = AudioFormat.CHANNEL_OUT_MONO;

                // Only a channel count of 1 maps to mono; every other count gets a stereo track.
                switch (audioChannels) {
                    case 1:
                        audioChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
                        break;
                    default:
                        audioChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                        break;
                }

                // The track is playing before the decoder starts, so decoded audio can be written
                // as soon as the render thread begins.
                mAudioTrack = new AudioTrackHolder(AudioManager.STREAM_MUSIC, audioSampleRate,
                        audioChannelConfig, AudioFormat.ENCODING_PCM_16BIT,
                        AudioTrack.getMinBufferSize(audioSampleRate, audioChannelConfig, AudioFormat.ENCODING_PCM_16BIT),
                        AudioTrack.MODE_STREAM);
                mAudioTrack.play();

                mAudioDecoder.start();

                try {
                    inputBuffersAudio = mAudioDecoder.getInputBuffers();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // The render thread is only created here; it starts once the start time is fixed
                // below.
                mRenderThreadAudio = new RenderThreadAudio(mAudioDecoder, mAudioTrack);
            }

            int resGetDataAudio = 0;
            int resGetDataVideo = 0;

            //Buffer before playback starts
            long startTime = System.currentTimeMillis() + mSettings.getBufferTimeMs();
            // Stored so that Pause, setSurface and the seek task share the same clock. Example: a
            // buffer time of 2000 ms at wall clock T makes audio pts 0 due at T+2000 and video pts
            // 0 at T+2150.
            SetStartTime(startTime);

            //Video thread
            if (haveVideo && mRenderThreadVideo != null) {
                if (!mRenderThreadVideo.isAlive())
                    mRenderThreadVideo.start(startTime + 150);
                else {
                    // A render thread already running from setSurface gets the new clock, with
                    // stream time 0.
                    mRenderThreadVideo.EndPauseSeek(startTime + 150, 0);
                }
            }

            //Audio thread
            if (haveAudio && mRenderThreadAudio != null) {
                mRenderThreadAudio.start(startTime);
            }

            ((Buffer) mVideoData.buffer).clear();
            mVideoData.datasize = 0;
            ((Buffer) mAudioData.buffer).clear();
            mAudioData.datasize = 0;

            // STARTED is set before any frame is output; the render threads move the state to
            // STARTED only from SEEKING, BUFFERING or PAUSED.
            setState(PlayerState.STARTED);
            sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_STARTED);

            boolean isEOS = false;
            // Each pass moves at most one packet per track from the source into its decoder, under
            // that track's lock. A packet that finds no free decoder input buffer stays pending
            // and is retried on the next pass before anything new is read.
            while(!mExit && !Thread.interrupted()) {

                // Read once per pass, so both tracks act on the same pause state.
                boolean isPaused = mPaused;

                // While paused, the pass sleeps 1 ms, drops any pending packet and reads nothing.
                if(isPaused)
                {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!isEOS) {

                    // Read data from RTMP source

                    /* VIDEO */

                    /* Start Critical Section */
                    lockVideo.lock();
                    try {

                        if (haveVideo) {

                            if(isPaused)
                                mVideoData.datasize = 0;
                            boolean haveDataVideo = mVideoData.datasize > 0;

                            if (!haveDataVideo  && !isPaused) {

                                resGetDataVideo = mRtmpSource.GetData(TrackType.TRACK_VIDEO.value(), mVideoData);
                                if (resGetDataVideo == 0) {
                                    haveDataVideo = mVideoData.datasize > 0;

                                    // A packet read in the first pass gets timestamp 0 and its dts
                                    // is recorded; later packets are shifted by the offset
                                    // computed after that pass.
                                    if (firstMediaData) {
                                        mFirstVideoTimestamp = mVideoData.dts;
                                        mVideoData.pts = 0;
                                        mVideoData.dts = 0;
                                    } else {
                                        mVideoData.pts -= timestampOffset;
                                        mVideoData.dts -= timestampOffset;
                                    }
                                } else if (nanoResults.N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND == resGetDataVideo) {
                                    setState(PlayerState.STOPPED);
                                    sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_NOT_FOUND);
                                    Log.e(LOG_TAG, "RTMPSource GetData failed with code: " + resGetDataVideo + " - " + nanoResults.GetDescription(resGetDataVideo));
                                    isEOS = true;
                                } else if (nanoResults.N_RTMP_STATUS_PLAY_STREAM_COMPLETE == resGetDataVideo) {
                                    // Ignored while a seek is in flight. Otherwise the completed
                                    // event is sent only on the first move into PLAYBACKCOMPLETED.
                                    if (!mIsSeeking) {
                                        if (!mState.equals(PlayerState.PLAYBACKCOMPLETED))
                                          sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_PLAYBACKCOMPLETED);
                                        setState(PlayerState.PLAYBACKCOMPLETED);
                                        Log.e(LOG_TAG, "RTMPSource GetData failed with code: " + resGetDataVideo + " - " + nanoResults.GetDescription(resGetDataVideo));
                                        isEOS = true;
                                    }
                                } else if (nanoResults.N_INVALID_STATE == resGetDataVideo) {
                                    setState(PlayerState.STOPPED);
                                    sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_ERROR_CONNECT);
                                    Log.e(LOG_TAG, "RTMPSource GetData failed with code: " + resGetDataVideo + " - " + nanoResults.GetDescription(resGetDataVideo));
                                    isEOS = true;
                                }
                            }

                            if (haveDataVideo && mVideoData.datasize > 0) {

                                // Skip all video data until the first keyframe has been received.
                                if (mFramesQueuedVideo <= 0 && !mVideoData.config && mVideoData.frameType != FrameType.FRAME_I) {
                                    Log.v(LOG_TAG, "Drop video data after reset: " + mVideoData.pts + " , " + mVideoData.datasize);
                                    mVideoData.datasize = 0;
                                } else {
                                    if (mFramesQueuedVideo <= 0) {
                                        Log.v(LOG_TAG, "First video data after reset: " + mVideoData.pts + " , " + mVideoData.datasize);
                                    }
                                    int inIndex = 0;
                                    try {
                                        // Waits at most 1 ms for an input buffer; a negative index
                                        // leaves the packet pending for the next pass.
                                        inIndex = mVideoDecoder.dequeueInputBuffer(1000);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                    if (inIndex >= 0) {
                                        ByteBuffer buffer = inputBuffersVideo[inIndex];
                                        int byteOffset = mVideoData.buffer.arrayOffset();
                                        byte[] temp = mVideoData.buffer.array();

                                        // Copy the data to the input buffer
                                        ((Buffer) buffer).clear();
                                        buffer.put(temp, byteOffset, mVideoData.datasize);

                                        Log.v(LOG_TAG, "Input Video: " + mVideoData.pts + " , " + mVideoData.datasize);

                                        // Packet timestamps are in ms and the decoder takes µs,
                                        // hence the factor 1000: pts 80 is queued as 80000.
                                        mVideoDecoder.queueInputBuffer(inIndex, 0, mVideoData.datasize, mVideoData.pts * 1000, 0);

                                        mFramesQueuedVideo++;

                                        mVideoData.datasize = 0;
                                    }
                                }

                            }
                        }
                    } finally {
                        lockVideo.unlock();
                    }

                    /* AUDIO */
                    lockAudio.lock();
                    try {
                        if (haveAudio) {

                            if(isPaused)
                                mAudioData.datasize = 0;
                            boolean haveDataAudio = mAudioData.datasize > 0;

                            if (!haveDataAudio  && !isPaused) {

                                resGetDataAudio = mRtmpSource.GetData(TrackType.TRACK_AUDIO.value(), mAudioData);
                                if (resGetDataAudio == 0) {
                                    haveDataAudio = mAudioData.datasize > 0;

                                    if (firstMediaData) {
                                        mFirstAudioTimestamp = mAudioData.dts;
                                        mAudioData.pts = 0;
                                        mAudioData.dts = 0;
                                    } else {
                                        mAudioData.pts -= timestampOffset;
                                        mAudioData.dts -= timestampOffset;
                                    }
                                } else if (nanoResults.N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND == resGetDataAudio) {
                                    setState(PlayerState.STOPPED);
                                    if (!haveVideo) {
                                        sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_NOT_FOUND);
                                    }
                                    Log.e(LOG_TAG, "RTMPSource GetData failed with code: " + resGetDataAudio + " - " + nanoResults.GetDescription(resGetDataAudio));
                                } else if (nanoResults.N_RTMP_STATUS_PLAY_STREAM_COMPLETE == resGetDataAudio) {
                                    if (!mIsSeeking) {
                                        if (!mState.equals(PlayerState.PLAYBACKCOMPLETED))
                                          sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_PLAYBACKCOMPLETED);
                                        setState(PlayerState.PLAYBACKCOMPLETED);
                                        Log.e(LOG_TAG, "RTMPSource GetData failed with code: " + resGetDataAudio + " - " + nanoResults.GetDescription(resGetDataAudio));
                                    }
                                } else if (nanoResults.N_INVALID_STATE == resGetDataAudio) {
                                    setState(PlayerState.STOPPED);
                                    if (!haveVideo) {
                                        sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_ERROR_CONNECT);
                                    }
                                    Log.e(LOG_TAG, "RTMPSource GetData failed with code: " + resGetDataAudio + " - " + nanoResults.GetDescription(resGetDataAudio));
                                }

                            }

                            if (haveDataAudio && mAudioData.datasize > 0) {
                                int inIndex = 0;
                                try {
                                    inIndex = mAudioDecoder.dequeueInputBuffer(1000);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                if (inIndex >= 0) {
                                    int skipBytes = 0;
                                    ByteBuffer buffer = inputBuffersAudio[inIndex];

                                    int byteOffset = mAudioData.buffer.arrayOffset();
                                    byte[] temp = mAudioData.buffer.array();

                                    // Copy the data to the input buffer
                                    ((Buffer) buffer).clear();
                                    buffer.put(temp, skipBytes + byteOffset, mAudioData.datasize-skipBytes);


                                    Log.v(LOG_TAG, "Input Audio: " + mAudioData.pts + " , " + (mAudioData.datasize-skipBytes));
                                    try {
                                        // Same ms to µs conversion as for video; the whole pending
                                        // packet is queued.
                                        mAudioDecoder.queueInputBuffer(inIndex, 0, (mAudioData.datasize-skipBytes), mAudioData.pts * 1000, 0);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }

                                    mAudioData.datasize = 0;
                                }
                            }
                        }
                    }
                    finally {
                        lockAudio.unlock();
                    }
                    if (firstMediaData && (mFirstVideoTimestamp != Long.MAX_VALUE || mFirstAudioTimestamp != Long.MAX_VALUE)) {
                        firstMediaData = false;
                        // Runs once, after the first pass that read either track. The offset is the
                        // smaller of the two first dts values, and every later packet of either
                        // track is shifted by it, so both tracks share one zero point. Example:
                        // first video dts 5040 and first audio dts 5000 give an offset of 5000, so
                        // a later video packet with dts 5080 becomes 80. A track that delivered
                        // nothing in that pass keeps Long.MAX_VALUE and so never wins the min; its
                        // packets are shifted later. A packet read in that pass is set to 0.
                        timestampOffset = Math.min(mFirstVideoTimestamp, mFirstAudioTimestamp);
                        Log.i(LOG_TAG, "First Video timestamp: " + mFirstVideoTimestamp + " ms");
                        Log.i(LOG_TAG, "First Audio timestamp: " + mFirstAudioTimestamp + " ms");
                        Log.i(LOG_TAG, "Timestamp offset: " + timestampOffset + " ms");
                    }

                }

                if (isEOS) {
                    break;
                }

            }

            // After an end of stream the render threads first drain what the decoders still hold;
            // after exit they stop at once. Each is joined before the decoders are released, so no
            // render thread touches a released codec.
            if(mRenderThreadVideo != null)
            {
                if (isEOS) {
                    mRenderThreadVideo.eos();
                } else {
                    mRenderThreadVideo.exit();
                }
                try {
                    mRenderThreadVideo.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mRenderThreadVideo = null;
            }

            if(mRenderThreadAudio != null)
            {
                if (isEOS) {
                    mRenderThreadAudio.eos();
                } else {
                    mRenderThreadAudio.exit();
                }
                try {
                    mRenderThreadAudio.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mRenderThreadAudio = null;
            }

            // Teardown order: the source, then the decoders, then the audio track, all after the
            // render threads have stopped.
            if (mRtmpSource != null) {
                mRtmpSource.Close();
                mRtmpSource.Release();
                mRtmpSource = null;
            }

            if(mVideoDecoder != null)
            {
                mVideoDecoder.stop();
                mVideoDecoder.release();
                mVideoDecoder = null;
            }

            if(mAudioDecoder != null)
            {
                mAudioDecoder.stop();
                mAudioDecoder.release();
                mAudioDecoder = null;
            }

            if(mAudioTrack != null)
            {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }

            if(mVideoData != null)
            {
                mVideoData.datasize = 0;
                if (mVideoData.buffer != null) {
                    ((Buffer) mVideoData.buffer).clear();
                }
            }

            if(mAudioData != null)
            {
                mAudioData.datasize = 0;
                if (mAudioData.buffer != null) {
                    ((Buffer) mAudioData.buffer).clear();
                }
            }

        }

        /**
         * Check if SeekTo() is available for saved stream.
         */
        public Boolean CanSeek()
        {
            return mCanSeek;
        }

        /**
         * Method to seek to a desired timestamp in stream.
         */
        public Boolean SeekTo(int msec)
        {
            Boolean resp = false;
            // Ignored when the source can't seek, a seek is running or playback is paused. Returns
            // true once the seek is scheduled, not when it has succeeded.
            if (CanSeek() && !mIsSeeking && !mPaused)
            {
                if (mRtmpSource != null) {
                    Log.d(LOG_TAG, "SeekTo: " + msec + " ms");

                    // The decode loop and both render threads are paused first; the seek task
                    // unpauses them after the source has moved and the decoders are flushed.
                    StartPauseSeek();
                    if(mRenderThreadVideo != null)
                    {
                        mRenderThreadVideo.StartPauseSeek();
                    }
                    if(mRenderThreadAudio != null)
                    {
                        mRenderThreadAudio.StartPauseSeek();
                    }

                    mIsSeeking = true;
                    mState = PlayerState.SEEKING;
                    sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_SEEKING);

                    Seek task = new Seek();
                    // The task runs on AsyncTask's background executor. The calling thread sleeps
                    // 250 ms and never reads the task's result.
                    task.execute(msec);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    resp = true;
                }
            }
            return resp;
        }

        /**
         * Check if pause is available for saved stream.
         */
        public Boolean canPause()
        {
            return mCanPause;
        }

        /**
         * Method to stop fetching and decoding for a while.
         */
        public void Pause()
        {
            // Stops reading, records the current output position, tells the source to pause there
            // and pauses output. The position is then stored as the seek time, so Unpause resumes
            // from it.
            StartPauseSeek();
            int streamTime = GetCurrentPosition();

            if (mRtmpSource != null) {
                mRtmpSource.PauseTime(streamTime);
            }

            if (mRenderThreadVideo != null) {
                mRenderThreadVideo.StartPauseSeek();
            }
            if (mRenderThreadAudio != null) {
                mRenderThreadAudio.StartPauseSeek();
            }

            mState = PlayerState.PAUSED;
            sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_PAUSED); //Pause Event

            SetSeekTime(streamTime);
            Log.d(LOG_TAG, "Pause Time : " + streamTime);
        }

        /**
         * Method to resume fetching and decoding for a while.
         */
        public void Unpause()
        {
            long streamTime = GetSeekTime(); //Don't seek to currentPosition

            if (mRtmpSource != null) {
                mRtmpSource.UnpauseTime(streamTime);
            }

            // The decoders are flushed to drop output decoded before the pause. The video flush
            // holds lockVideo so it cannot interleave with a rebuild in setSurface.
            lockVideo.lock();
            try {
                if (mVideoDecoder != null) {
                    try {
                        mVideoDecoder.flush();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                lockVideo.unlock();
            }

            if (mAudioDecoder != null) {
                try {
                    mAudioDecoder.flush();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // Example: paused at 42000 ms with a 1000 ms buffer at wall clock T, audio pts 42000
            // is due at T+1000 and video pts 42000 at T+1150.
            int timeSleepMs = mSettings.getBufferTimeMs();
            long startTime = System.currentTimeMillis() + timeSleepMs;
            SetStartTime(startTime);

            Log.d(LOG_TAG, "Resume: " + streamTime + " ms");
            // Without a buffer time the state stays PAUSED until the first output frame moves it
            // to STARTED.
            if (timeSleepMs > 0) {
                setState(PlayerState.BUFFERING);
                sendEvent(NanostreamEvent.TYPE_RTMP_STATUS, NanostreamEvent.CODE_STREAM_BUFFERING);
            }

            if (mRenderThreadVideo != null) {
                mRenderThreadVideo.EndPauseSeek(startTime + 150, streamTime);
            }
            if (mRenderThreadAudio != null) {
                mRenderThreadAudio.EndPauseSeek(startTime, streamTime);
            }

            // The decode loop resumes last, after both render threads have their new clock.
            EndPauseSeek();
        }

        public int GetCurrentPosition()
        {
            // The video position wins when both render threads exist. With neither, the last
            // returned value is repeated, which is 0 before any position was read.
            if (mRenderThreadVideo != null)
                mLastTimestamp = mRenderThreadVideo.GetCurrentPosition();
            else if (mRenderThreadAudio != null)
                mLastTimestamp = mRenderThreadAudio.GetCurrentPosition();
            return mLastTimestamp;
        }

        /**
         * Runs the seek off the calling thread. It resumes reading and output whether or not the
         * source seek succeeded, and returns true only for a 0 result; it returns false when no
         * source exists.
         */
        public class Seek extends AsyncTask<Integer, Void, Boolean> { //params, progress, result
            @Override
            protected Boolean doInBackground(Integer... aTime) {
                int time = aTime[0];

                if (mRtmpSource != null) {
                    // The source seeks first, then both decoders are flushed. Each flush runs under
                    // its track's lock so it cannot interleave with input being queued.
                    int seekResult = mRtmpSource.Seek(time);
                    //Video flush
                    lockVideo.lock();
                    try {
                        if (mVideoDecoder != null) {
                            try {
                                mVideoDecoder.flush();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } finally {
                        lockVideo.unlock();
                    }
                    //Audio flush
                    lockAudio.lock();
                    try {
                        if (mAudioDecoder != null) {
                            try {
                                mAudioDecoder.flush();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        lockAudio.unlock();
                    }

                    //Buffer before playback starts
                    long startTime = System.currentTimeMillis() + mSettings.getBufferTimeMs();
                    // The render threads get a new clock that makes stream time `time` due at now
                    // plus the buffer time, plus 150 ms for video. Example: a seek to 60000 ms
                    // with a 500 ms buffer at wall clock T makes an audio buffer with pts 60000
                    // due at T+500.
                    SetStartTime(startTime);
                    SetSeekTime(time);

                    if (mRenderThreadVideo != null) {
                        mRenderThreadVideo.EndPauseSeek(startTime + 150, time);
                    }
                    if (mRenderThreadAudio != null) {
                        mRenderThreadAudio.EndPauseSeek(startTime, time);
                    }

                    // Reading resumes only after the flushes and the new clock, so packets from
                    // the new position reach emptied decoders.
                    EndPauseSeek();

                    if (seekResult == 0) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

}
