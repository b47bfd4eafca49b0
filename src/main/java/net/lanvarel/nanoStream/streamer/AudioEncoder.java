/*
 * Captures microphone PCM through AudioRecord, encodes it to AAC-LC with a MediaCodec, and hands
 * each encoded frame with a millisecond timestamp to an RTMPStream. Callers must call init, which
 * picks and configures a codec, builds the recorder, starts the codec and fetches its buffer
 * arrays, and then start, which launches a recording thread that fills codec input buffers and a
 * streaming thread that drains output buffers into the native stream. stop flags both threads,
 * waits for them to end and releases recorder and codec, so a restart needs init again. The state
 * field gates each of these calls. Bitrate and sample rate are static and therefore shared by
 * every instance.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.RTMPStream;

class AudioEncoder extends NanostreamAudioSource
{
    // static -------------------------------------------------------------------------------------------
    private static final String TAG = "AudioEncoder";
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; 
    /**
     * Static and shared by every instance: written by the constructor, update and applySettings,
     * and read only when initEncoder builds the MediaFormat, so a change takes effect on the next
     * codec build.
     */
    private static int BIT_RATE = 64000;
    /**
     * Used for both the AudioRecord and the MediaFormat, so the captured PCM rate and the rate the
     * encoder is told always agree.
     */
    private static int SAMPLE_RATE = 44100;
    /**
     * Filled lazily by getInstance and cleared by release, so the next getInstance after a release
     * builds a fresh instance.
     */
    private static AudioEncoder singleton = null;

    // members ------------------------------------------------------------------------------------------
    public MediaCodec audioEncoder;
    public AudioRecord recorder;
    /**
     * The runnables are kept next to their threads so stop can set their flags before waiting on
     * the threads.
     */
    private AudioEncodingRunnable encoder;
    private StreamRunnable streamer;
    /**
     * Output sink set by init; the streaming thread calls PutAudio on it for every encoded buffer.
     */
    private RTMPStream nativeStream; 

    /**
     * Either 2 or, after initEncoder, 1; the read size and getAudioFormat both depend on it.
     */
    private int channels = 2;
    private Thread stream = null;
    private Thread record = null;

    /**
     * Base for input timestamps: each queued buffer gets the milliseconds elapsed since this
     * value.
     */
    private long startedAt = 0;
    /**
     * Long.MIN_VALUE means no input has been queued since the last start; the recording thread
     * stores the first input timestamp here, and the streaming thread reuses it as the timestamp
     * of the codec config buffer.
     */
    private long firstTimeQueued = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE until the first non-config output buffer is dequeued; while it is unset, a
     * config buffer gets the special timestamp handling.
     */
    private long firstTimeDequeued = Long.MIN_VALUE;

    /**
     * Read by the recording thread on every read, so toggling it takes effect from the next buffer
     * on.
     */
    private boolean muted = false;

    /**
     * Buffer arrays belong to the current codec instance and are fetched again after every codec
     * start; indices from dequeue calls point into them.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Lifecycle: CREATED, then INITIALIZED after init, RUNNING after start, STOPPED after stop or
     * release, and VOID when init fails.
     */
    private EncoderState state;

    /**
     * Turns on the second selection pass in createAudioEncoder; it is false unless changed.
     */
    private boolean createCodecByName = false;
    /**
     * Both locks are taken together, input before output, by applySettings while it rebuilds the
     * codec.
     */
    private final ReentrantLock lockInput = new ReentrantLock();
    private final ReentrantLock lockOutput = new ReentrantLock();
    
    // Member ---------------------------------------------------------
    private List<String> mCodecList = new ArrayList<String>();

    // audio level calculation and callback
    private List<AudioLevelCallback> mAudioLevelCallbacks; 

    // low level audio buffer callback
    private List<AudioBufferCallback> mAudioBufferCallbacks;

    // Supported Streamparameters -------------------------------------------------------------------
    public int[] SupportedAudioBitrates = { 32000, 64000, 128000 };
    /**
     * A requested sample rate is kept only if it is in this list; otherwise 44100 is used.
     */
    public int[] SupportedAudioSamplerates = { 44100, 48000 };

    // Singleton ------------------------------------------------------------------------------------
    private AudioEncoder()
    {
    	// Used only by getInstance; unlike the other constructor it leaves the static bitrate and
    	// sample rate as they are.
    	state = EncoderState.CREATED;
    	Logging.log(Logging.LogLevel.DEBUG, getClass().getName(), "Encoder State: "+state.toString());
    	if(mCodecList != null)	mCodecList.clear();
    }

    protected AudioEncoder(int channelCount, int bitrate, int samplerate)
    {
        this.channels = channelCount;

        state = EncoderState.CREATED;
    	if(mCodecList != null)	mCodecList.clear();
    	
		Logging.log(Logging.LogLevel.DEBUG, getClass().getName(), "Encoder State: "+state.toString());

        // find a suitable bitrate
        for(int i=0; i < SupportedAudioBitrates.length; i++) {
            if(bitrate < (SupportedAudioBitrates[i] + SupportedAudioBitrates[i]/2)) {
                Logging.log(Logging.LogLevel.INFO, TAG, "Change Bitrate from "+bitrate+" into "+SupportedAudioBitrates[i]);
                BIT_RATE = SupportedAudioBitrates[i];
                break;
            }
        }

        // check samplerate
        SAMPLE_RATE = 44100;
        for(int r : SupportedAudioSamplerates) {
            if(samplerate == r) {
                SAMPLE_RATE = samplerate;
            }
        }

        if(samplerate != SAMPLE_RATE)
    	{
            Logging.log(Logging.LogLevel.INFO, TAG, "Change Samplerate from "+samplerate+" into "+SAMPLE_RATE);        		
    	}
        
        String strAudioFormat = "Audio Encoder:";
        strAudioFormat += "\n Bitrate: " + BIT_RATE;
        strAudioFormat += "\n Channel Count: " + this.channels;
        strAudioFormat += "\n Samplerate: " + SAMPLE_RATE;        
        Logging.log(Logging.LogLevel.ERROR, getClass().getName(), strAudioFormat);
        
        // Codec listing errors are only logged, so construction goes on even when the list stays
        // empty.
        try {
            enumerateAACEncoders();
        } catch (Throwable t) {
            if(t != null) {
                Logging.log(Logging.LogLevel.ERROR, TAG, t.getMessage());
            }
        }

        // prepare audio level callback and calculation
        mAudioLevelCallbacks = new ArrayList<>();
        mAudioBufferCallbacks = new ArrayList<>();
    }

    /**
     * Lazily builds the instance with the private constructor, which uses the current static
     * bitrate and sample rate.
     */
    public static AudioEncoder getInstance() {
        if(singleton == null) {
            singleton = new AudioEncoder();
        }
        return singleton;
    }

    public void init(RTMPStream nativeStream)
    {
    	// Only INITIALIZED and RUNNING are rejected, so init may run from CREATED, STOPPED or
    	// VOID.
    	if(state.equals(EncoderState.INITIALIZED))
    		throw new RuntimeException(new IllegalStateException("AudioEncoder is already initialized."));
    	
    	if(state.equals(EncoderState.RUNNING))
    		throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
    	
        this.nativeStream = nativeStream;

        // initialize the encoder and eventually throw an exception
        try {
            // On either exception type the state becomes VOID and the exception is rethrown, so
            // the caller sees the failure and may call init again later.
            initEncoder();
		} catch (IllegalStateException e) {
			Logging.log(Logging.LogLevel.ERROR, TAG, "Init Failed: "+e.getMessage());
			state = EncoderState.VOID;
			Logging.log(Logging.LogLevel.DEBUG, getClass().getName(), "Encoder State: "+state.toString());
			throw e;
		} catch (IllegalArgumentException e) {
			Logging.log(Logging.LogLevel.ERROR, TAG, "Init Failed: "+e.getMessage());
			state = EncoderState.VOID;
			Logging.log(Logging.LogLevel.DEBUG, getClass().getName(), "Encoder State: "+state.toString());
			throw e;
		}

        // The codec must be started before getInputBuffers and getOutputBuffers return its buffer
        // arrays, so those two calls come after start.
        audioEncoder.start();

        inputBuffers = audioEncoder.getInputBuffers();
        outputBuffers = audioEncoder.getOutputBuffers();

		state = EncoderState.INITIALIZED;
		Logging.log(Logging.LogLevel.DEBUG, getClass().getName(), "Encoder State: "+state.toString());
    }
    /**
     * Walks the platform codec list and records the name of each encoder that advertises the AAC
     * MIME type, logging the ones matching the excluded prefixes as ignored.
     */
    private void enumerateAACEncoders() {

        Logging.log(Logging.LogLevel.INFO, TAG, "Enumerating AAC audio encoders");

        // clear List
        if(mCodecList != null)	
        	mCodecList.clear();

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {

            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo == null) {
                continue;
            }

            // we are only interested in encoders
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String name = null;
            try {
                name = codecInfo.getName();
            } catch (Exception ex) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Failed to get codec name", ex);
                continue;
            }

            try {

                for (final String type : codecInfo.getSupportedTypes()) {

                    if (type.equals(AudioEncoder.AUDIO_MIME_TYPE)) {
                        try {
                            if (name == null) {
                                name = "-";
                            }
                            if (mCodecList != null) {
                                // The name is added before the ignore checks, so the list keeps
                                // ignored encoders too; createAudioEncoder relies on this to see
                                // which encoders are present.
                                mCodecList.add(name);
                            }
                            // ignore...
                            if (name.contains("OMX.google") || name.equals("AACEncoder")) {

                                Logging.log(Logging.LogLevel.INFO, TAG, "Found: " + name + " (Ignoring)");
                                // Each break ends the scan of this codec's types after the first
                                // AAC match, so a codec is added at most once.
                                break;
                            }
                            // ignore Aricent encoders
                            if (name.contains("OMX.ARICENT") || name.contains("OMX.aricent")) {
                                Logging.log(Logging.LogLevel.INFO, TAG, "Found: " + name + " (Ignoring)");
                                break;
                            }
                            Logging.log(Logging.LogLevel.INFO, TAG, "Found: " + name);
                            break;
                        } catch ( Throwable e) {
                            break;
                        }
                    }

                }
            } catch (Exception ex) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Error during audio encoder enumeration", ex);
            }
        }
    }

    /**
     * Selects a codec in up to three passes: a codec named with the OMX.google prefix when an
     * encoder with one of the excluded prefixes is listed, then, if createCodecByName is set, the
     * first listed AAC encoder without an excluded name, and finally whatever the platform returns
     * for the AAC MIME type. Returns null if every pass fails.
     */
    private MediaCodec createAudioEncoder() {
        MediaCodec encoder = null;
        boolean found = false;
         
        int numCodecs = MediaCodecList.getCodecCount();

        // if an Aricent encoder is present, prefer the Google encoder
        if (mCodecList != null && mCodecList.size() > 0) {

            boolean containsAricent = false;

            for (String name : mCodecList) {
                if (name != null) {
                    if (name.contains("OMX.ARICENT") || name.contains("OMX.aricent")) {
                        containsAricent = true;
                        break;
                    }
                }
            }
            if (containsAricent == true) {
                // Takes the first codec with that prefix that can be created; a failed creation is
                // logged and the next matching name is tried.
                for (String name : mCodecList) {
                    if (name != null) {
                        // use google always in this case
                        if (name.contains("OMX.google")) {
                            try {
                                Logging.log(Logging.LogLevel.INFO, TAG, "Creating Instance of: " + name);
                                encoder = MediaCodec.createByCodecName(name);
                            } catch (Throwable e) {
                                Logging.log(Logging.LogLevel.ERROR, TAG, "Failed creating encoder", e);
                            }
                            if (encoder != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        if(createCodecByName) {

            Logging.log(Logging.LogLevel.INFO, TAG, "Trying to create codec by name");

            // The second pass scans the live codec list again rather than mCodecList and stops at
            // the first codec it manages to create.
            for (int i = 0; i < numCodecs; i++) {

            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo == null) {
                continue;
            }

            // we are only interested in encoders
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String name = null;
            try {
                name = codecInfo.getName();
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Failed to get codec name", e);
                continue;
            }

            try {
                for (final String type : codecInfo.getSupportedTypes()) {
                    if (type.equals(AudioEncoder.AUDIO_MIME_TYPE) == false) {
                        continue;
                    }

                    try {
                        if (name == null) {
                            name = "-";
                        }
                        // skip Aricent, Google and AACEncoder encoders
                        if (!name.contains("OMX.ARICENT") && !name.contains("OMX.aricent")
                                && !name.contains("OMX.google") && !name.equals("AACEncoder")) {
                            Logging.log(Logging.LogLevel.INFO, TAG, "Creating Instance of: " + name);
                            encoder = MediaCodec.createByCodecName(name);
                            if (encoder != null) {
                                found = true;
                            }
                        }
                        // After the first AAC type of a codec, the type loop ends whether or not
                        // an instance was created.
                        break;
                    } catch (Throwable e) {
                        Logging.log(Logging.LogLevel.ERROR, TAG, "Failed creating encoder", e);
                        break;
                    }
                }
            } catch (Exception ex) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Failed creating encoder", ex);
            }
            if (found) {
                break;
            }
        }
        }
        // if encoder not already created, try to create it by type
        if (encoder == null) {
            try {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Creating encoder by type");
                encoder = MediaCodec.createEncoderByType(AudioEncoder.AUDIO_MIME_TYPE);
            } catch (Exception ex) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Failed creating encoder", ex);
            }
        }
        return encoder;
    }
    /**
     * Rebuilds both the AudioRecord and the MediaCodec from the current channels, SAMPLE_RATE and
     * BIT_RATE, and configures the codec for encoding. Called by init and by applySettings.
     */
    private void initEncoder() throws IllegalStateException, IllegalArgumentException
    {
    	Logging.log(Logging.LogLevel.DEBUG, TAG, "initEncoder");
        int channel = AudioFormat.CHANNEL_IN_MONO;

    	// Any channel count other than 2 is turned into 1, so channels and the AudioRecord channel
    	// mask stay consistent.
    	if(channels == 2)
    	{
    		channel = AudioFormat.CHANNEL_IN_STEREO;
		}
    	else
    	{
    		Logging.log(Logging.LogLevel.INFO, TAG, "Change Channel count from "+channels+" into 1");
    		channels = 1;
    	}

		// Nexus 6 Workaround
    	if(Build.DEVICE.equals("shamu"))
    	{
    		Logging.log(Logging.LogLevel.DEBUG, TAG, "Nexus 6 detected, force AudiEncoder to use CHANNEL_IN_MONO");
    		channel = AudioFormat.CHANNEL_IN_MONO;
    		channels = 1;
    	}
    	
    	// Uses the platform minimum buffer size for this rate and mask as the recorder's internal
    	// buffer.
    	recorder = new AudioRecord(
    			MediaRecorder.AudioSource.MIC,
    			SAMPLE_RATE, channel, AudioFormat.ENCODING_PCM_16BIT,
    			AudioRecord.getMinBufferSize(SAMPLE_RATE, channel, AudioFormat.ENCODING_PCM_16BIT)
    			);
        
        // Any codec left from an earlier build is released before it is replaced.
        if(audioEncoder != null) {
        
            audioEncoder.release();
            audioEncoder = null;
        }
        
        audioEncoder = this.createAudioEncoder();
        
        // AAC-LC format built from the same rate and channel count as the recorder.
        MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, SAMPLE_RATE, channels);
        if(audioFormat != null) {
        	audioFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
            audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,0);

            String strAudioFormat = "Audio Format:";
            strAudioFormat += "\n MimeType: " + AUDIO_MIME_TYPE;
            strAudioFormat += "\n Bitrate: " + BIT_RATE;
            strAudioFormat += "\n Channel Count: " + channels;
            strAudioFormat += "\n Samplerate: " + SAMPLE_RATE;
            strAudioFormat += "\n AAC Profile: " + MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            Logging.log(Logging.LogLevel.ERROR, TAG, strAudioFormat);
            // Configured only if a codec was created; no output surface and no crypto are passed,
            // and the encode flag is set.
            if(audioEncoder != null) {
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
        }
    }
    /**
     * Shuts the encoder down, from RUNNING with stop or from INITIALIZED with release, and then
     * stores a positive bitrate for the next init. A bitrate of zero or below leaves BIT_RATE
     * unchanged.
     */
    protected void update(int bitrate) {

        if(state == EncoderState.RUNNING ) {
            stop();
        }
        else if(state == EncoderState.INITIALIZED){
            release();
        }

        if ((state == EncoderState.CREATED) || (state == EncoderState.STOPPED)) {

            if( bitrate > 0) {
                BIT_RATE = bitrate;
            }
        }
    }

    /**
     * Stops a running encoder, waits for both worker threads to end, frees the recorder and codec,
     * marks the state STOPPED and clears the singleton.
     */
    public void release()
    {
        if(is(EncoderState.RUNNING))
            stop();

    	// Loops until neither worker thread is alive.
    	while((record != null && record.isAlive()) || (stream != null && stream.isAlive()))
    	{
	    	// wait until all states stopped
	    }
    	
    	if(recorder != null)
    	{
	        try {
	    	// AudioRecord.stop throws IllegalStateException when the recorder is not initialized,
	    	// which is swallowed so release can go on.
	    	recorder.stop();
	         } catch (IllegalStateException e) {
	         }
    	    recorder.release();
    	    recorder = null;
    	}

	    if(audioEncoder != null)
	    {
	        audioEncoder.stop();
	        audioEncoder.release();
	        audioEncoder = null;
	    }
	    
	    state = EncoderState.STOPPED;
    	Logging.log(Logging.LogLevel.DEBUG, getClass().getName(), "Encoder State: "+state.toString());
    	
    	singleton = null;
    }
    
    public boolean is(EncoderState state)
    {
    	return this.state.equals(state);
    }

    /**
     * Requires INITIALIZED. It creates one thread that records and feeds the codec and one that
     * drains the codec into the native stream. The given timestamp becomes the zero point for all
     * input timestamps.
     */
    public void start(long startedTimestamp)
    {
    	Logging.log(Logging.LogLevel.ERROR, TAG, "Start");

    	if(state.equals(EncoderState.RUNNING))
    		throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
    	
    	if(state.equals(EncoderState.STOPPED) || state.equals(EncoderState.CREATED))
    		throw new RuntimeException(new IllegalStateException("Initialize AudioEncoder before starting."));
    	
    	if(!state.equals(EncoderState.INITIALIZED))
    		throw new RuntimeException(new IllegalStateException("AudioEncoder should be intialized to get started."));
    	
        Logging.log(Logging.LogLevel.DEBUG, TAG, "Starting");

        encoder = new AudioEncodingRunnable();
        streamer = new StreamRunnable();

        record = new Thread(encoder);
        stream = new Thread(streamer);

        this.startedAt = startedTimestamp;
        
        // Both timestamp markers are reset so config-buffer handling starts over with each start.
        this.firstTimeQueued = Long.MIN_VALUE;
        this.firstTimeDequeued = Long.MIN_VALUE;
        
        if(record != null && !record.isAlive())
        {
        	record.start();
        }

        if(stream != null && !stream.isAlive())
        {
        	stream.start();
        }
        
        state = EncoderState.RUNNING;
    	Logging.log(Logging.LogLevel.DEBUG, getClass().getName(), "Encoder State: "+state.toString());
    }
    
    /**
     * Requires RUNNING. It flags both runnables, waits until both threads have ended, and only
     * then releases the recorder and codec, so neither thread is still using them when they are
     * freed.
     */
    public void stop()
    {
    	Logging.log(Logging.LogLevel.ERROR, TAG, "Stop");

    	if(!state.equals(EncoderState.RUNNING))
    		throw new RuntimeException(new IllegalStateException("AudioEncoder is not started yet."));

        if(encoder != null) {
        	encoder.stop();
        }

        if(streamer != null) {
        	streamer.stop();
        }

    	// Waits until both threads leave their loops.
    	while((record != null && record.isAlive()) || (stream != null && stream.isAlive()))
    	{
	    	// wait until all states stopped
	    }

	    record = null;
	    stream = null;

        if(recorder != null)
        {
	        try {
	    	recorder.stop();
	        } catch (IllegalStateException e) {
	        }
    	    recorder.release();
    	    recorder = null;
    	}
        

        if(audioEncoder != null)
        {
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }

        state = EncoderState.STOPPED;
    	Logging.log(Logging.LogLevel.DEBUG, getClass().getName(), "Encoder State: "+state.toString());
    }

    public void setMute(boolean mute) {
    	muted = mute;
	}
	
    public boolean isMuted() {
    	return muted;
	}

    /**
     * Stores the new bitrate and, when running, rebuilds the recorder and codec with it under both
     * locks, then starts the codec and fetches its buffer arrays. Each step's exception is only
     * logged. A null bitrate keeps the current one.
     */
    public void applySettings(Integer bitrate) {

        if(bitrate != null) {
            BIT_RATE = bitrate;
        }

        // The input lock is taken before the output lock, and the finally blocks release them in
        // reverse order.
        lockInput.lock();

        try {

            lockOutput.lock();

            try {

                if (state.equals(EncoderState.RUNNING)) {

                    // stop and release audioencoder
                    try {
                        audioEncoder.stop();
                        audioEncoder.release();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, TAG, "applayBitrate MediaCodec::stop threw exception", e);
                    }
                    // init with new BIT_RATE
                    try {
                        initEncoder();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, TAG, "applyBitrate InitEncoder threw exception", e);
                    }
                    try {
                        audioEncoder.start();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, TAG, "applyBitrate MediaCodec::start threw exception", e);
                    }

                    // get buffers
                    inputBuffers = audioEncoder.getInputBuffers();
                    outputBuffers = audioEncoder.getOutputBuffers();
                    // The state becomes INITIALIZED after the rebuild even though the worker
                    // threads started earlier are not touched here.
                    state = EncoderState.INITIALIZED;
                }

            } finally {
                lockOutput.unlock();
            }

        } finally {
            lockInput.unlock();
        }
    }

    /**
     * Level callbacks are invoked on the recording thread once per buffer read, and only while the
     * list is non-empty.
     */
    public void addAudioLevelCallback(AudioLevelCallback lc) {
        Logging.log(Logging.LogLevel.DEBUG, TAG, "add AudioLevelCallback to List");
        try {
            mAudioLevelCallbacks.add(lc);
        } catch(IllegalArgumentException ex) {
            Logging.log(Logging.LogLevel.ERROR, TAG, "Failed to add AudioLevelCallback to List", ex);
        }
    }

    public void removeAudioLevelCallback(AudioLevelCallback lc) {
        if(mAudioLevelCallbacks.remove(lc)) {
            Logging.log(Logging.LogLevel.DEBUG, TAG, "remove AudioLevelCallback from List");
        }
    }

    /**
     * Buffer callbacks also run on the recording thread, after the level callbacks and before the
     * buffer is queued to the codec.
     */
    public void addAudioBufferCallback(AudioBufferCallback cb) {
        Logging.log(Logging.LogLevel.DEBUG, TAG, "add AudioBufferCallback to List");
        try {
            mAudioBufferCallbacks.add(cb);
        } catch(IllegalArgumentException ex) {
            Logging.log(Logging.LogLevel.ERROR, TAG, "Failed to add AudioBufferCallback to List", ex);
        }
    }

    public void removeAudioBufferCallback(AudioBufferCallback cb) {
        if(mAudioBufferCallbacks.remove(cb)) {
            Logging.log(Logging.LogLevel.DEBUG, TAG, "remove AudioBufferCallback from List");
        }
    }

    /**
     * Describes the PCM input, not the AAC output, using channels as adjusted by initEncoder.
     */
    public nanoAudioFormat getAudioFormat() {
        return new nanoAudioFormat(NanostreamAudioSource.AudioEncoding.ENCODING_PCM_16BIT, SAMPLE_RATE, channels);
    }

	 // Thread Logic ------------------------------------------------------------------------------------
	private class StreamRunnable implements Runnable {

        /**
         * Set by stop from another thread; the loop checks it once per iteration.
         */
        private boolean stoped = false;

		@Override
		public void run() 
		{
			while(!stoped)
			{
		        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		        info.presentationTimeUs = 0;

		        // Waits at most 5000 microseconds for output, so when no output arrives the loop
		        // re-checks its flag about every 5 ms.
		        int outputIndex = audioEncoder.dequeueOutputBuffer(info, 5000);
		        if(outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
		        {
                    if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                    {
                        // A new output buffer array replaces the old one, and later indices point
                        // into it.
                        outputBuffers = audioEncoder.getOutputBuffers();
                    }
                    else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                    {
                        Logging.log(Logging.LogLevel.INFO, TAG, "Format changed for any reason.");
                    }
                    else if (outputIndex < 0)
                    {
                        //outbuffers index Ignoring
                        Logging.log(Logging.LogLevel.INFO, TAG, "Unexpected value for output buffer index.");
                    }
                    else
                    {
                		// Copies info.size bytes out of the codec buffer into a fresh array before
                		// the buffer is handed back.
                		ByteBuffer outputbuffer = outputBuffers[outputIndex];
                        
                        byte[] data = new byte[info.size];
                        outputbuffer.get(data);
                        
                        // Codec timestamps are in microseconds; the native stream receives
                        // milliseconds.
                        long pts = info.presentationTimeUs / 1000;
                        
                        // handle flags
                        
						if (((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
								&& (Long.MIN_VALUE == AudioEncoder.this.firstTimeDequeued))
						{
							if (Long.MIN_VALUE != AudioEncoder.this.firstTimeQueued) 
							{
								pts = AudioEncoder.this.firstTimeQueued;
							}
							else
							{
								pts = 0;
							}
						}
						else
						{
							// The first non-config output records its timestamp, which ends the
							// config-buffer special case.
							if (Long.MIN_VALUE == AudioEncoder.this.firstTimeDequeued)
								AudioEncoder.this.firstTimeDequeued = pts;
                        }
                        
                        // send Audio Buffer
                        
                        nativeStream.PutAudio(
                        		data,
                        		data.length,
                        		pts,
                        		(nativeStream.isSendRtmp()?1:0),
			   	    			(nativeStream.isBackupMp4()?1:0)
			   	    			);
                        
                        // The buffer is cleared and returned to the codec only after PutAudio has
                        // been given the copied bytes.
                        outputbuffer.clear();
                        audioEncoder.releaseOutputBuffer(outputIndex, false);
                    }
		        }
			}
		}
        public void stop() {
            stoped = true;
        }
	};
    /**
     * Runs on the recording thread: it starts the AudioRecord, repeatedly reads PCM into a free
     * codec input buffer, reports levels and raw buffers to callbacks, and queues the data with a
     * timestamp; when flagged, it leaves the loop and stops the recorder.
     */
    private class AudioEncodingRunnable implements Runnable{

        private boolean stoped = false;

    	@Override
        public void run() {
        	
        	try {
        		// A failed start is only logged; the loop still runs and its reads then report
        		// errors.
        		recorder.startRecording();
            } catch (IllegalStateException e) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Failed to Start Recording", e);
            }

        	while(!stoped)
        	{
        		// A timeout of -1 waits until the codec frees an input buffer, so the stop flag is
        		// seen only after one becomes available.
        		int inputIndex = audioEncoder.dequeueInputBuffer(-1);
        		if(inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
        		{
        			Logging.log(Logging.LogLevel.DEBUG, TAG, "No Input Buffer available. Try Again");
        		}
        		else
        		{
        			ByteBuffer input = inputBuffers[inputIndex];
                    input.clear();

                    // With 16-bit PCM this is 1024 sample frames per read for either channel
                    // count: 2048 bytes mono, 4096 bytes stereo.
                    int bufferSize = channels * 2048;
                    byte[] values = new byte[bufferSize];

                    // A result of zero or below is only logged and no buffer is queued, so the
                    // input index stays dequeued.
                    int bytesread = recorder.read(values, 0, bufferSize);
                    if(bytesread > 0)
                    {
                    	/// handle muted state
                    	
                    	if(muted == true)
                    	{
                    		// Muting zeroes the captured bytes before they are copied, so the
                    		// encoder, the level meter and the buffer callbacks all receive
                    		// silence.
                    		Arrays.fill(values, (byte)0);
                    	}
                    	
                    	input.put(values, 0, bytesread);
                        
						// Milliseconds since startedAt; this value goes to the callbacks and,
						// times 1000, to the codec as microseconds.
						long pts = (System.currentTimeMillis() - startedAt);
						if (Long.MIN_VALUE == AudioEncoder.this.firstTimeQueued)
							AudioEncoder.this.firstTimeQueued = pts;

                        // calculate rms
                        if(!mAudioLevelCallbacks.isEmpty()) {

                            // Sums the squared byte values, divides by the bytes read, takes the
                            // square root and scales by 32767 before converting to decibels. For
                            // example, a full read where every byte is 100 gives a root of 100,
                            // which is 0.00305 after scaling, or about -50.3 dB.
                            double rms = 0.0;
                            for (byte aByte : values) {
                                rms += (aByte * aByte);
                            }
                            rms /= bytesread;
                            rms = Math.sqrt(rms);
                            rms /= 32767.0;

                            if (rms < 0.0) {
                                rms = 1.0 / 32767;
                            }

                            // calculate dB
                            double dB = 20 * Math.log10(rms);

                            for (AudioLevelCallback lc : mAudioLevelCallbacks) {
                                lc.onAudioLevel(dB);
                            }
                        }
                        //low level buffer callback
                        for (AudioBufferCallback cb : mAudioBufferCallbacks) {

                            // Each callback gets its own wrapper, but every wrapper shares the
                            // same backing array, and the full array length is passed.
                            ByteBuffer d= ByteBuffer.wrap(values);
                            cb.onAudioBuffer(d, values.length, pts);
                        }
						// Queues the bytes actually read, with the timestamp converted to
						// microseconds and no flags.
						audioEncoder.queueInputBuffer(inputIndex, 0, bytesread, pts * 1000, 0);
                    }
                    else
                    {
                        Logging.log(Logging.LogLevel.DEBUG, TAG, "No Input Data available. Failed with error code :" + bytesread);
                    }
        		}
        	}

        	// Runs once after the loop ends; an IllegalStateException from AudioRecord.stop is
        	// logged and the thread finishes.
        	try {
               recorder.stop();
            } catch (IllegalStateException e) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Failed to Stop Encoder", e);
            }
        }
        public void stop()
        {
        	stoped = true;
        }
    };
}
