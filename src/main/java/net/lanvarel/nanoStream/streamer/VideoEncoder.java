/*
 * Turns raw camera preview frames into H.264 through an Android MediaCodec encoder and hands each
 * encoded frame to an RTMPStream. Frames enter through onVideoFrame, which drops frames that
 * arrive too early, reshapes each kept frame in preProcessBuffer (crop, rotation, chroma
 * reordering) and queues it into a codec input buffer. A separate output thread running
 * StreamingRunable dequeues encoded buffers and passes them to PutVideo with millisecond
 * timestamps. The state checks require the order init, then setup (codec built, INITIALIZED), then
 * start (thread running, RUNNING), with stop, deallocate or release leading to STOPPED;
 * calculateOutputResolution sets the output size and crop offsets that setup's codec configuration
 * reads. lockInput guards the input path and lockOutput the output path, and methods that replace
 * or stop the codec take both, input first; a snapshot request lets a background task turn the
 * next encoded frame's raw data into a Base64 JPEG.
 */
package net.lanvarel.nanoStream.streamer;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.RTMPStream;

/**
 * This class encodes buffers with the h264 encoder of the android OS.
 * This class contains 2 helper classes which are used to encode and return the
 * encoded frame to the caller.
 * 
 */
class VideoEncoder implements NanostreamVideoSource.VideoFrameCallback {

    private final static String TAG = "VideoEncoder";                                       //!< the log tag of this class
    private final static String VIDEO_MIME_TYPE = "video/avc";                              //!< the mime type of the video "video/avc"
    /**
     * Bits per second, written into KEY_BIT_RATE by initEncoder. The constructor, update, init and
     * applySettings all overwrite it, so the value in effect is whatever was set last before the
     * codec was configured.
     */
    protected int BIT_RATE = 300000;                                                           //!< the bitrate of the video encoder
    protected int FRAME_RATE = 15;                                                             //!< the frame rate of the video encoder
    /**
     * Passed to KEY_I_FRAME_INTERVAL. The constructor replaces any value outside 1..10 with 5.
     */
    private int IFRAME_INTERVAL = 5;                                                           //!< video key frame interval in seconds

    /**
     * Selects the cropping rules in calculateCropSize and whether preProcessBuffer crops at all;
     * changing it has no effect on sizes until calculateOutputResolution runs again.
     */
    private AspectRatio aspectRatio = AspectRatio.RATIO_KEEP_INPUT;

    /**
     * Offsets are computed by calculateOffset and are applied symmetrically (same amount cut from
     * both sides) by crop, rotate90 and rotate270.
     */
    private int offsetX = 0;    //!< IN PIXEL horizontal offset of the image
    private int offsetY = 0;    //!< IN PIXEL vertical offset of the image

	/**
	 * currentWidth/currentHeight describe the incoming camera frame, while
	 * encoderWidth/encoderHeight describe the frame handed to the codec after crop and rotation;
	 * every buffer size computed in the frame path derives from these four values.
	 */
	private int currentWidth = 0, currentHeight = 0;
    private int encoderWidth = 0, encoderHeight = 0;

	private int inputWidth = 0, inputHeight = 0;
	
	private MediaCodec videoCodec;                     //!< the android video encoder object
    private DeviceProperties deviceProperties;

    /**
     * Non-null only between start and stop; start creates a new thread only when this is null, and
     * stop sets it back to null after the thread has ended.
     */
    private Thread stream                               = null;    //!< the background output thread
    private EncoderState state;                            //!< the encoder state (created, initialized, running, stopped)
	/**
	 * Wall-clock milliseconds at start; every timestamp given to the codec is
	 * System.currentTimeMillis() minus this, so it must come from the same clock.
	 */
	private long startedAt 						        = 0;       //!< the start timestamp of the video encoder
    /**
     * Milliseconds subtracted from input timestamps and added back on output, so that the
     * timestamps sent to the stream keep increasing after applySettings restarts the codec.
     */
    private long encoderTimeOffset                      = 0;

	/**
	 * Buffer arrays obtained from the current codec. Codec indexes refer to these arrays, so they
	 * are fetched again after every codec (re)start and on INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;

	/**
	 * lockInput serializes onVideoFrame against codec reconfiguration, and lockOutput serializes
	 * the output thread against it. Methods that take both always lock input first and then
	 * output.
	 */
	private final ReentrantLock			lockInput = new ReentrantLock();
	private final ReentrantLock			lockOutput = new ReentrantLock();

	private int streamRotation = 0;     //!< the rotation of the stream
	private int previewRotation = 0;    //!< the rotation of the preview
	private int cameraColorFormat;       //!< the color format of the camera
    private int encoderColorFormat;      //!< The color format of the video encoder

    /**
     * Relative times (ms) of the last three coded frames, newest first. onVideoFrame shifts them
     * for each frame it encodes and compares against them to decide whether to drop a frame.
     */
    private long lastFrameCoded         = 0;
    private long lastFrameCodedMinus1   = 0; //relative time of the frame coded before lastFrameCoded
    private long lastFrameCodedMinus2   = 0; //relative time of the frame coded before lastFrameCodedMinus1
    private long lastFrameDropped       = 0;

    /**
     * Rates to which init() resets BIT_RATE and FRAME_RATE. Only the constructor and update change
     * them; applySettings does not.
     */
    private int INIT_BITRATE;
    private int INIT_FRAMERATE;

	/**
	 * Sent to PutVideo as 1 or 0 with each frame, so changing them takes effect on the next
	 * encoded frame.
	 */
	private Boolean mp4 = false;
	private Boolean rtmp = false;

    /**
     * Volatile because takeSnapshot sets it on the caller's thread, the camera callback clears it
     * after copying a frame, and the TakeSnapshot background thread polls it.
     */
    private volatile Boolean makeSnapshot = false;

    private byte[] snapshotData;

    private nanoStream.VideoSourceType vsType = nanoStream.VideoSourceType.INTERNAL_BACK;  //!< the video source type

    private String encoderCodecName;
    /**
     * Order of preference for the encoder input color format. initEncoder picks the first entry in
     * this list that the codec advertises, regardless of the order in the codec's own list.
     */
    private int[] preferredEncoderColorFormats  = { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar };
    /**
     * When true, onVideoFrame drops frames that arrive too soon after the previously coded ones to
     * hold FRAME_RATE.
     */
    private boolean forceFramerate              = true;      //!< boolean, indicates if the video frame rate needs to be forced by dropping single frames which are too early

    private int frameCount                      = 0;

    /*
     * These constants are used to align the width and the height of the final
     * output frame of the video encoder.
     */
    public static final int ENCODING_WIDTH_ALIGNMENT = 16;                          //!< The horizontal alignment
    /**
     * Output dimensions are rounded to these multiples: widths to 16 and heights to 8.
     */
    public static final int ENCODING_HEIGHT_ALIGNMENT = 8;                          //!< The vertical alignment
    /**
     * Derives a 16:9 height from the width and rounds it to the nearest multiple of 8, clamped to
     * at least 8 and at most oldHeight. For example, width 1020 gives 1020*9/16 = 573, remainder 5
     * rounds up to 576; width 1000 gives 562, remainder 2 rounds down to 560; width 1280 gives
     * exactly 720.
     */
    protected static int getCroppedHeight(int oldWidth, int oldHeight){
        //first calculate height from width ( with aspectRatio 16:9)
        int ret = oldWidth * 9/16;
        //chose the appropriate value from the image hight to create a multiple of the above defined ENCODING_HEIGHT_ALIGNMENT
        // roundoff to multiple of 8
        int remainder = ret%ENCODING_HEIGHT_ALIGNMENT;
        // A remainder of exactly 4 (half the alignment) rounds up, so ties go to the larger
        // height.
        if( remainder!=0 )
        {
            //if the remainder is at least 4 then increase the current ret value. Otherwise decrease it
            int iForcedAlignmentDiv2 = ENCODING_HEIGHT_ALIGNMENT / 2;
            if( remainder>=iForcedAlignmentDiv2 )
                ret += (ENCODING_HEIGHT_ALIGNMENT - remainder);
            else
                ret -= remainder;
        }
        //the result can not be 0
        if( ret<=0 )
            ret = ENCODING_HEIGHT_ALIGNMENT;
        //the result can not be bigger than image height
        return Math.min(  ret, oldHeight );
    }

    /**
     * this method is used to calculate the crop size if you specify a custom encoder resolution
     */
    private void calculateCropSize() {
        // Overwrites encoderWidth/encoderHeight (which hold the requested size on entry) with the
        // aligned size for the chosen ratio. In the 1:1 case both sides start from the smaller
        // side and are floored independently, so they can differ: a size of 488 gives height 488
        // but width 480.
        if (aspectRatio.compare(AspectRatio.RATIO_1_1)) {
            int size = Math.min(encoderHeight, encoderWidth);

            encoderHeight = ((size / ENCODING_HEIGHT_ALIGNMENT) * ENCODING_HEIGHT_ALIGNMENT);
            encoderWidth = ((size / ENCODING_WIDTH_ALIGNMENT) * ENCODING_WIDTH_ALIGNMENT);
        } else {
            // For a 90 or 270 degree rotation the encoded picture is the input turned on its side.
            // KEEP_INPUT therefore swaps the input dimensions, and the other ratios build one side
            // from the requested size and derive the other.
            if (streamRotation == 90 || streamRotation == 270) {
                if (aspectRatio.compare(AspectRatio.RATIO_KEEP_INPUT)) {
                    encoderWidth = currentHeight;
                    encoderHeight = currentWidth;
                } else if (aspectRatio.compare(AspectRatio.RATIO_4_3)) {
                    // 4:3 rotated case: the width is taken from the requested height floored to
                    // 16, and the height is 3/4 of it floored to 8; a requested height of 640
                    // gives 640x480.
                    encoderWidth = (encoderHeight / ENCODING_WIDTH_ALIGNMENT * ENCODING_WIDTH_ALIGNMENT);
                    encoderHeight = encoderWidth / 4 * 3;
                    encoderHeight = (encoderHeight / ENCODING_HEIGHT_ALIGNMENT * ENCODING_HEIGHT_ALIGNMENT);
                } else if (aspectRatio.compare(AspectRatio.RATIO_16_9)) {
                    encoderWidth = (encoderHeight / ENCODING_WIDTH_ALIGNMENT * ENCODING_WIDTH_ALIGNMENT);
                    encoderHeight = encoderWidth / 16 * 9;
                    encoderHeight = (encoderHeight / ENCODING_HEIGHT_ALIGNMENT * ENCODING_HEIGHT_ALIGNMENT);
                } else if (aspectRatio.compare(AspectRatio.RATIO_9_16)) {
                    // 9:16 rotated case: the height is taken from the requested width floored to
                    // 8, and the width is 9/16 of it floored to 16; a requested width of 1280
                    // gives 720x1280.
                    encoderHeight = (encoderWidth / ENCODING_HEIGHT_ALIGNMENT * ENCODING_HEIGHT_ALIGNMENT);
                    encoderWidth = encoderHeight / 16 * 9;
                    encoderWidth = (encoderWidth / ENCODING_WIDTH_ALIGNMENT * ENCODING_WIDTH_ALIGNMENT);
                }
                else if (aspectRatio.compare(AspectRatio.RATIO_3_4)) {
                    // 3:4 rotated case: the width comes from the requested height, and the height
                    // is 4/3 of that same original height, so a requested height of 480 gives
                    // 480x640.
                    encoderWidth = (encoderHeight / ENCODING_WIDTH_ALIGNMENT * ENCODING_WIDTH_ALIGNMENT);
                    encoderHeight = encoderHeight / 3 * 4;
                    encoderHeight = (encoderHeight / ENCODING_HEIGHT_ALIGNMENT * ENCODING_HEIGHT_ALIGNMENT);
                }
            }
            // This block is a separate if, not an else; a rotation outside 0/90/180/270 leaves the
            // requested size untouched except in the 1:1 case.
            if (streamRotation == 0 || streamRotation == 180) {

                if (aspectRatio.compare(AspectRatio.RATIO_16_9)) {
                    // 16:9 landscape case: the height is derived from the requested width with
                    // getCroppedHeight, and the width is rebuilt from that height. For 1280x960
                    // this gives height 720 and then width 720/9*16 = 1280.
                    encoderHeight = getCroppedHeight(encoderWidth, encoderHeight );
                    encoderWidth = encoderHeight / 9 * 16;

                    encoderWidth = (encoderWidth / ENCODING_WIDTH_ALIGNMENT * ENCODING_WIDTH_ALIGNMENT);
                } else if (aspectRatio.compare(AspectRatio.RATIO_9_16)) {
                    encoderHeight = (encoderHeight / ENCODING_HEIGHT_ALIGNMENT * ENCODING_HEIGHT_ALIGNMENT);
                    encoderWidth = encoderHeight / 16 * 9;
                    encoderWidth = (encoderWidth / ENCODING_WIDTH_ALIGNMENT * ENCODING_WIDTH_ALIGNMENT);
                }
                // 4:3 landscape ignores the requested size and starts from the full input height.
                // For a 1280x720 input this gives 960x720; for 1280x1080 the width would be 1440,
                // so it falls back to 1280 wide and 960 high.
                if (aspectRatio.compare(AspectRatio.RATIO_4_3)) {
                    encoderHeight = currentHeight;
                    encoderWidth = encoderHeight / 3 * 4;
                    encoderWidth = (encoderWidth / ENCODING_WIDTH_ALIGNMENT * ENCODING_WIDTH_ALIGNMENT);

                    if( encoderWidth > currentWidth )
                    {
                        //the encoderWidth calculated out of the height can not be bigger than original width
                        encoderWidth = currentWidth;
                        encoderHeight = encoderWidth / 4 * 3;
                        encoderHeight = (encoderHeight / ENCODING_HEIGHT_ALIGNMENT * ENCODING_HEIGHT_ALIGNMENT);
                    }
                } else if (aspectRatio.compare(AspectRatio.RATIO_3_4)) {
                    // 3:4 landscape case: the requested height is floored to 8 and the width is
                    // 3/4 of it floored to 16.
                    encoderHeight = (encoderHeight / ENCODING_HEIGHT_ALIGNMENT * ENCODING_HEIGHT_ALIGNMENT);
                    encoderWidth = encoderHeight / 4 * 3;
                    encoderWidth = (encoderWidth / ENCODING_WIDTH_ALIGNMENT * ENCODING_WIDTH_ALIGNMENT);
                }
            }
        }
    }

    /**
     * Calculates the offset which is needed for cropping.
     */
    private void calculateOffset()
    {
        // Centers the crop window by splitting the unused input pixels equally on both sides. With
        // rotation, the encoder width runs along the input's vertical axis, so it is compared with
        // currentHeight. Example: a 1280x720 input cropped to 960x720 at 0 degrees gives offsetX
        // 160 and offsetY 0.
        if (streamRotation == 90 || streamRotation == 270) {
            offsetY = (currentHeight - encoderWidth) / 2;
            offsetX = (currentWidth - encoderHeight) / 2;
        } else if (streamRotation == 0 || streamRotation == 180) {
            offsetY = (currentHeight - encoderHeight) / 2;
            offsetX = (currentWidth - encoderWidth) / 2;
        }
    }

    /**
     * Body of the output thread. Each loop pass takes at most one encoded buffer from the codec
     * and forwards it, and the loop runs until stop() sets the flag.
     */
    private class StreamingRunable implements Runnable {

        /**
         * Written by stop()/start() from other threads, hence volatile.
         */
        private volatile boolean stoped = false;
        @Override
        public void run() {
            while (!stoped) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                try {
                    int outIndex = -1;
                    // tryLock with a short timeout, rather than lock(), lets the loop recheck the
                    // stop flag. stop() holds lockOutput while it waits for this thread to end,
                    // and a blocking lock here would never return in that situation.
                    if (lockOutput.tryLock(5, TimeUnit.MILLISECONDS)) {
                        try {
                            boolean skipFrame = false;

                            try {
                                // Waits up to 5000 microseconds for output. An
                                // IllegalStateException, raised when the codec is stopped or
                                // released between restarts, is treated like no output.
                                outIndex = videoCodec.dequeueOutputBuffer(info, 5000);
                            } catch (IllegalStateException e) {
                                skipFrame = true;
                            }

                            if (!skipFrame) {

                                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    skipFrame = true;
                                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                    // The old array must not be indexed any more, because later
                                    // indexes refer to the new buffers.
                                    outputBuffers = videoCodec.getOutputBuffers();
                                    Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "INFO_OUTPUT_BUFFERS_CHANGED");
                                    skipFrame = true;
                                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                                    // There should be only one output format
                                    // change. And all output buffers should
                                    // have same format. So this is a noop for
                                    // us!
                                    MediaFormat format = videoCodec.getOutputFormat();
                                    Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "INFO_OUTPUT_FORMAT_CHANGED:  " + format.toString());

                                    skipFrame = true;
                                } else if (outIndex < 0) {
                                    Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Unexpected value for output buffer index.");
                                    skipFrame = true;
                                }
                            }
                            if (!skipFrame) {
                                // Forwarding happens while lockOutput is still held, so
                                // applySettings or stop cannot release the codec in the middle of
                                // the copy.
                                flushBufferToOutput(outIndex, info);
                            }
                        } finally {
                            lockOutput.unlock();
                        }
                    }
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Caught exception during encoded frame output.");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Passes the given encoded frame to the native stream and releases
         * the codec output buffer.
         *
         * @param bufferIndex
         * @param bufferInfo
         */
        public void flushBufferToOutput( int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
            // Copies the encoded bytes out of the codec buffer and converts the timestamp from
            // microseconds to milliseconds before adding encoderTimeOffset. For example,
            // presentationTimeUs 2,500,000 with offset 0 is sent as 2500 ms, and with offset 60000
            // as 62500 ms.
            ByteBuffer buffer = outputBuffers[bufferIndex];

            buffer.position(bufferInfo.offset);

            int size = bufferInfo.size;

            // A buffer of size 0 carries no data; it is only logged, but it is still released
            // below.
            if (size > 0) {
                byte[] data = new byte[size];
                buffer.get(data, 0, size);

                nativeStream.PutVideo( data, size, (bufferInfo.presentationTimeUs / 1000L + encoderTimeOffset), rtmp?1:0, mp4?1:0 );
            } else {
                Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Unexpected value for BufferInfo offset/size. Skipping buffer.");
            }

            // The buffer must be handed back on every path; otherwise the codec runs out of output
            // buffers and stops producing output.
            buffer.clear();
            videoCodec.releaseOutputBuffer(bufferIndex, false);
        }

        /**
         * Only sets the flag; the thread exits once its current pass finishes.
         */
        public void stop() {
            stoped = true;
        }

        /**
         * Resets the flag so that the same runnable instance can drive a new thread after an
         * earlier stop().
         */
        public void start() {
            stoped = false;
        }

    }
    
    /**
     * Single instance reused by every thread that start() creates.
     */
    private final StreamingRunable STREAMING_RUNABLE;

    /**
     * Receiver of all encoded frames, assigned in init(); the output thread calls it without a
     * null check.
     */
    private RTMPStream nativeStream;

	/**
	 * Creates a new video encoder with the given resolution, bitrate, frame
	 * rate, key frame interval and aspect ratio.
	 */
	protected VideoEncoder(int WIDTH, int HEIGHT, int VIDEO_BIT_RATE, int VIDEO_FRAME_RATE, int VIDEO_IFRAME_INTERVAL, AspectRatio ASPECT_RATIO ) {
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "constructor");

        INIT_BITRATE = VIDEO_BIT_RATE;
        INIT_FRAMERATE = VIDEO_FRAME_RATE;

        BIT_RATE = VIDEO_BIT_RATE;
        FRAME_RATE = VIDEO_FRAME_RATE;
        IFRAME_INTERVAL = VIDEO_IFRAME_INTERVAL;

        currentWidth = encoderWidth = WIDTH;
        currentHeight = encoderHeight = HEIGHT;

        // For example, an interval of 0 or 12 becomes 5.
        if( IFRAME_INTERVAL > 10 || IFRAME_INTERVAL < 1)
            IFRAME_INTERVAL = 5;
        STREAMING_RUNABLE = new StreamingRunable();
        state = EncoderState.CREATED;
        cameraColorFormat = ImageFormat.NV21;
        encoderColorFormat = 0;
        encoderCodecName = "";
        aspectRatio = ASPECT_RATIO;

        String strVideoSettings = "Video Encoder Init Values:";
        strVideoSettings +="\n Width: " + encoderWidth;
        strVideoSettings +="\n Height: " + encoderHeight;
        strVideoSettings +="\n Init Bitate: " + INIT_BITRATE;
        strVideoSettings +="\n Init Framerate: " + INIT_FRAMERATE;
        strVideoSettings +="\n Bitrate: " + BIT_RATE;
        strVideoSettings +="\n Framerate: " + FRAME_RATE;
        strVideoSettings +="\n I Frame Interval: " + IFRAME_INTERVAL;
        strVideoSettings +="\n Camera Color Format: " + cameraColorFormat;
        strVideoSettings +="\n Encoder Color Format: " + encoderColorFormat;
        strVideoSettings +="\n Aspect Ratio: " + aspectRatio.toString();

        Logging.log(Logging.LogLevel.ERROR, TAG, strVideoSettings);
    }

    /**
     * Bit value 1 of the flags asks for U/V swapping and bit value 2 for 2048-byte-aligned chroma
     * writes; a null value means neither is applied.
     */
    public void setDeviceProperties(DeviceProperties properties) {
        deviceProperties = properties;
    }

	public static final boolean ENABLE_ZOOM = true, ENABLE_FOCUS = true, ENABLE_ROTATION90 = true,
			ENABLE_CAMERA_ORIENTATION = true, ENABLE_ASPECT_RATIO = true;

	public static final boolean BUFFER_OPTIMIZATION = true;
	public static final boolean ALLOW_CAMSWITCH_ONTHEFLY = true;
    public static final boolean FRAMERATE_OPTIMIZATION = true;

    /**
     * Tears down a running or initialized encoder to STOPPED, then stores positive rates in both
     * the working and INIT values, so the next init() keeps them. Values of 0 or less leave the
     * old rates in place.
     */
    protected void update(int width, int height, int bitrate, int framerate) {
        if (state == EncoderState.RUNNING) {
            stop();
        } else if (state == EncoderState.INITIALIZED) {
            deallocate();
        }

        // After the teardown above the state is CREATED or STOPPED, unless the teardown threw.
        if (state == EncoderState.CREATED || state == EncoderState.STOPPED) {
            if( bitrate > 0 )
                BIT_RATE = INIT_BITRATE = bitrate;
            if( framerate > 0 )
                FRAME_RATE = INIT_FRAMERATE = framerate;

        }
    }

    /**
	 * 
	 * The method stores the native stream and resets the <code>bitrate</code>
	 * and the <code>framerate</code> to their initial values.
	 */
    public void init( RTMPStream nativeInterface) {
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "init");

        if( state.equals(EncoderState.RUNNING))
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
        if( state.equals(EncoderState.INITIALIZED))
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
        if( state.equals(EncoderState.INITIALIZED))
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));

        nativeStream = nativeInterface;

        BIT_RATE = INIT_BITRATE;
        FRAME_RATE = INIT_FRAMERATE;

        Logging.log(Logging.LogLevel.DEBUG,"Init", currentWidth + "x" + currentHeight + ":" + FRAME_RATE + "fps:" + BIT_RATE);
    }

    /**
     * The method initialize the media codec and starts it.
     */
    public void setup( NanostreamVideoSource.VideoFormat videoFormat ) {
        if( state.equals(EncoderState.RUNNING))
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
        if( state.equals(EncoderState.INITIALIZED))
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
        if( state.equals(EncoderState.INITIALIZED))
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));


        // This also sets cameraColorFormat
        setColorFormat( videoFormat.getEncoding() );

        // Holding both locks keeps onVideoFrame and the output thread away from videoCodec and the
        // buffer arrays while they are replaced.
        lockInput.lock();
        try {
            lockOutput.lock();
            try {
                try {
                    initEncoder();
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoCodec", "InitEncoder threw exception", e);
                }
                try {
                    videoCodec.start();
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoCodec", "Start threw exception", e);
                }
                try {
                    inputBuffers = videoCodec.getInputBuffers();
                    outputBuffers = videoCodec.getOutputBuffers();

                    state = EncoderState.INITIALIZED;
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoCodec", "Get buffers threw exception.");
                }
            } finally {
                lockOutput.unlock();
            }
        } finally {
            lockInput.unlock();
        }
    }

    /**
     * Must run before calculateOutputResolution, because the crop and offset rules read these
     * values.
     */
    public void setInputResolution(int w, int h) {
        Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "SetInputResolution: " + w + "x" + h );
        currentWidth = w;
        currentHeight = h;
    }

    /**
     * Creates and configures (but does not start) videoCodec for the current encoder size and
     * rates. It first tries the codec name and color format remembered from an earlier run. If
     * that fails, it searches the codec list for an H.264 encoder, falls back to
     * createEncoderByType, and picks a color format from the preferred list.
     */
    private void initEncoder() {

        String strVideoSettings = "InitEncoder:";
        strVideoSettings +="\n Width: " + encoderWidth;
        strVideoSettings +="\n Height: " + encoderHeight;
        strVideoSettings +="\n Bitrate: " + BIT_RATE;
        strVideoSettings +="\n Framerate: " + FRAME_RATE;
        strVideoSettings +="\n I Frame Interval: " + IFRAME_INTERVAL;
        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", strVideoSettings);

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, encoderWidth, encoderHeight);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        // Semi-planar is the default, and the code below replaces it when a preferred format is
        // found.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        boolean foundEncoder = false;
        // Both values are set only after an earlier search, for example when applySettings or a
        // second setup rebuilds the codec, so this path skips the search.
        if( encoderColorFormat != 0 && !"".equalsIgnoreCase(encoderCodecName) ) {
            try {
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
                videoCodec = MediaCodec.createByCodecName( encoderCodecName );
                videoCodec.configure( mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );
                foundEncoder = true;
                Logging.log( Logging.LogLevel.INFO, TAG, "Initialized video encoder using old values" );
            } catch( Exception e ) {
                Logging.log( Logging.LogLevel.INFO, TAG, "Failed to initialize using old encoder values", e );
            }
        }
        if( !foundEncoder )
        {
            // Cleared so that the preference search below starts from no choice.
            encoderColorFormat = 0;
            int[] capabilities = null;
            int numCodecs = MediaCodecList.getCodecCount();
            boolean foundCodec = false;
            for( int i = 0; i < numCodecs; ++i )
            {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt( i );
                if( !codecInfo.isEncoder() )
                    continue;
                // The encoder with this name is never picked by this loop.
                if( codecInfo.getName().equals( "OMX.google.h264.encoder" ) )
                    continue;

                for( String type : codecInfo.getSupportedTypes() )
                {
                    if( !type.equals( VIDEO_MIME_TYPE ) )
                        continue;

                    // The flag is set before creation is attempted, so the first encoder that
                    // lists the mime type ends the search even if creating it fails.
                    foundCodec = true;
                    try
                    {
                        encoderCodecName = codecInfo.getName();
                        if( encoderCodecName != null )
                            Logging.log( Logging.LogLevel.INFO, TAG, "Encoder : " + encoderCodecName );
                        videoCodec = MediaCodec.createByCodecName( encoderCodecName );

                        MediaCodecInfo.CodecCapabilities capabilitiesItem = codecInfo.getCapabilitiesForType( VIDEO_MIME_TYPE );
                        Logging.log( Logging.LogLevel.INFO, TAG, "Capabilities: " + capabilitiesItem + ", colorFormats: " + Arrays.toString(capabilitiesItem.colorFormats) );

                        // The color formats are kept only from this codec and are used to choose
                        // the input format below.
                        capabilities = capabilitiesItem.colorFormats;
                    }
                    catch( Exception e )
                    {
                        Logging.log( Logging.LogLevel.ERROR, TAG, "Failed creating encoder", e );
                    }
                    break;
                }
                if( foundCodec )
                    break;
            }

            // This fallback leaves capabilities null, so no preferred format is matched and the
            // semi-planar default below applies.
            if( videoCodec == null )
            {
                try
                {
                    videoCodec = MediaCodec.createEncoderByType( VIDEO_MIME_TYPE );
                    Logging.log( Logging.LogLevel.INFO, TAG, "Created Encoder by type " + VIDEO_MIME_TYPE );
                }
                catch( Exception e )
                {
                    Logging.log( Logging.LogLevel.ERROR, TAG, "Failed creating encoder with standard mime-type", e );
                }
            }

            // The outer loop walks the preference list, so preference order wins: a codec listing
            // [Planar, SemiPlanar] gets SemiPlanar.
            if( capabilities != null ){
                for( int preferredColorFormat : preferredEncoderColorFormats ) {
                    for( int colorFormat : capabilities ) {
                        if( colorFormat == preferredColorFormat ) {
                            encoderColorFormat = colorFormat;
                            mediaFormat.setInteger( MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat );
                            Logging.log( Logging.LogLevel.INFO, TAG, "Found preferred color format: " + encoderColorFormat );
                            break;
                        }
                    }

                    if( encoderColorFormat != 0 )
                        break;
                }
            }

            // mediaFormat already holds semi-planar from the initial setup, so the field and the
            // configured format agree.
            if( encoderColorFormat == 0 )
            {
                Logging.log( Logging.LogLevel.ERROR, TAG, "Could not find suitable color format, trying standard mediaformat" );
                encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }

            try
            {
                Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Resolution: " + encoderWidth + "x" + encoderHeight);

                // The scaling mode is set before configure, on whichever codec object the steps
                // above produced.
                videoCodec.setVideoScalingMode( MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING );

                videoCodec.configure( mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );
            }
            catch (Exception e)
            {
                Logging.log( Logging.LogLevel.ERROR, "VideoCodec", "Could not find suitable color format", e );
            }
        }
    }

    /**
	 * This method starts the encoder output thread.
	 */
    public void start( long startTimestamp ) {
        if( state.equals(EncoderState.CREATED) )
            throw new RuntimeException(new IllegalStateException("VideoEncoder is not initialized yet. Call init() before starting."));
        if( state.equals(EncoderState.STOPPED) )
            throw new RuntimeException(new IllegalStateException("VideoEncoder has been stoped recently. Call init() before starting again."));
        if( state.equals(EncoderState.RUNNING))
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));

        if(state.equals(EncoderState.STOPPED))
            throw new RuntimeException(new IllegalStateException("VideoEncoder has been stoped recently. Call init() before starting again."));
        if(state.equals(EncoderState.RUNNING))
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));

        String strVideoSettings = "Starting Encoder:";
        strVideoSettings +="\n Width: " + encoderWidth;
        strVideoSettings +="\n Height: " + encoderHeight;
        strVideoSettings +="\n Bitrate: " + BIT_RATE;
        strVideoSettings +="\n Framerate: " + FRAME_RATE;
        strVideoSettings +="\n I Frame Interval: " + IFRAME_INTERVAL;
        strVideoSettings +="\n Camera Color Format: " + cameraColorFormat;
        strVideoSettings +="\n Encoder Color Format: " + encoderColorFormat;
        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", strVideoSettings);

        startedAt = startTimestamp;
        encoderTimeOffset = 0;
        frameCount = 0;

        //START THE BACKGROUND THREAD
        if (stream == null) {
            // The runnable's flag must be cleared before the thread starts; otherwise a thread
            // reused after stop() would exit at once.
            STREAMING_RUNABLE.start();
            stream = new Thread(STREAMING_RUNABLE);
            stream.start();
        } else {
            Logging.log(Logging.LogLevel.DEBUG, "Output-Thread", "Der Thread wurde bereits gestartet");
        }

        state = EncoderState.RUNNING;
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "started");
    }

    /**
	 * This method applies the given framerate and bitrate and, if the encoder
	 * is running, reinitializes the media codec with them.
	 */
    public void applySettings( Integer bitrate, Integer framerate, Boolean forceFrameRate ) {
        if( framerate != null && FRAME_RATE != framerate ) {
            Logging.log(Logging.LogLevel.INFO, TAG, "Change framerate from " + FRAME_RATE + " into " + framerate);
            FRAME_RATE = framerate;
        }

        if( bitrate != null ) {
            Logging.log( Logging.LogLevel.INFO, TAG, "Changei bitrate from " + BIT_RATE + " into " + bitrate );
            BIT_RATE = bitrate;
        }

        if( forceFrameRate )
            forceFramerate = forceFrameRate;

        lockInput.lock();
        try {
            lockOutput.lock();
            try {
                if( state.equals(EncoderState.RUNNING) ) {
                    try {
                        videoCodec.stop();
                        videoCodec.release();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "applyBitrate", "MediaCodec::stop threw exception", e);
                    }
                    try {
                        initEncoder();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "applyBitrate", "InitEncoder threw exception", e);
                    }
                    try {
                        videoCodec.start();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "applyBitrate", "MediaCodec::start threw exception", e);
                    }

                    // Using this as a hack to reset the timestamps
                    encoderTimeOffset = System.currentTimeMillis() - startedAt;
                    frameCount = 0;
                    // The new codec has new buffers, so the old indexes and arrays must not be
                    // reused.
                    inputBuffers = videoCodec.getInputBuffers();
                    outputBuffers = videoCodec.getOutputBuffers();
                }
            } finally {
                lockOutput.unlock();
            }
        } finally {
            lockInput.unlock();
        }
    }

    /**
	 * This method deallocates the encoder. It can be reactivated by
	 * <code> VideoEncoder.setup(VideoFormat) </code>.
	 */
	public void deallocate() {
		if( state.equals(EncoderState.RUNNING) )
			throw new RuntimeException(new IllegalStateException(
					"VideoEncoder is started. Better call stop()."));

        if( state.equals(EncoderState.STOPPED) )
			throw new RuntimeException(new IllegalStateException(
					"VideoEncoder is stopped. No need to deallocate."));

        if( state.equals(EncoderState.CREATED) )
			throw new RuntimeException(new IllegalStateException(
					"VideoEncoder is not initialized yet. No need to deallocate."));

		if(videoCodec!=null){
			try {
				videoCodec.stop();
			} catch (IllegalStateException e) {
				// ignore
			}
			videoCodec.release();
			videoCodec=null;
		}
		
		state = EncoderState.STOPPED;
	}

	/**
	 * This method stops the encoder thread. It also stops the media codec. The
	 * encoder can be reactivated by setting the <code> VideoFormat </code>.
	 */
	public void stop() {
        lockInput.lock();
        try {
            lockOutput.lock();
            try {
                if( state.equals(EncoderState.CREATED) || state.equals(EncoderState.INITIALIZED) )
                    throw new IllegalStateException( "VideoEncoder is not started yet." );

                if( state.equals(EncoderState.STOPPED) )
                    throw new IllegalStateException( "VideoEncoder is already stopped." );

                Logging.log( Logging.LogLevel.INFO, getClass().getName(), "Stopping" );

                STREAMING_RUNABLE.stop();

                // Busy-waits until run() returns. The thread can finish because it only uses
                // tryLock on lockOutput and rechecks its flag after each failed attempt.
                while( null != stream && stream.isAlive() )
                    ;

                if( null != videoCodec )
                {
                    videoCodec.stop();
                    videoCodec.release();
                }
                stream = null;

                state = EncoderState.STOPPED;
                Logging.log( Logging.LogLevel.INFO, getClass().getName(), "Stopped" );
            }
            finally
            {
                lockOutput.unlock();
            }
        }
        finally
        {
            lockInput.unlock();
        }
    }

	/**
	 * This method stops the encoder thread. It also stops the media codec.
	 * After this method the encoder has to be reinitialized.
	 */
    public void release() {
        Logging.log( Logging.LogLevel.INFO, getClass().getName(), "Releasing" );

        if( is( EncoderState.RUNNING ) )
            stop();
        else if( is( EncoderState.INITIALIZED ) )
            deallocate();

        videoCodec = null;
        state = EncoderState.STOPPED;

        Logging.log( Logging.LogLevel.INFO, getClass().getName(), "Released" );
	}

    /**
	 * This method checks if the encoder is at the specified state.
	 */
    public boolean is( EncoderState state ) {
        return this.state.equals( state );
    }

    /**
     * The method reverses the byte order of the given plane.
     * @param input the plane source.
     * @param iNumberPixels the number of the pixels.
     * @param m unused.
     * @return a new array with the reversed plane; the input is not touched.
     */
    public byte[] rotatePlan(byte[] input, int iNumberPixels, int m){
        byte[] output = new byte[iNumberPixels];      // rotated matrix in one dimension
        int i = iNumberPixels-1;
        for (int z = 0; z<iNumberPixels; z++)
        {
            output[z]=input[i];
            --i;
        }
        return output;
    }

    /***
     * The function rotates the image using <code>rotatePlan</code> method.
     * @param data the source image.
     * @return the image after the rotation.
     *
     * Note: If the color format of the camera preview is unknown it hasn't been rotated.
     */
    public byte[] rotate(byte[] data) {
        // The ByteBuffer is used to slice the frame into planes and reassemble it; clear() resets
        // its position before each read and write pass.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.clear();
        // YV12 is a full Y plane followed by a V plane and a U plane, each a quarter of Y. A
        // 640x480 frame of 460800 bytes splits into 307200, 76800 and 76800 bytes, and each plane
        // is reversed on its own.
        if(cameraColorFormat == ImageFormat.YV12){

            byte[] newByteBuffer = new byte[data.length];
            // Y is two thirds of the frame, V and U a sixth each.
            byte[] planY = new byte[data.length / 3 * 2];
            byte[] planV = new byte[data.length / 6];
            byte[] planU = new byte[data.length / 6];

            buffer.get(planY, 0, planY.length);
            buffer.get(planV, 0, planV.length);
            buffer.get(planU, 0, planU.length);

            planY = rotatePlan(planY, planY.length, 1);
            planV = rotatePlan(planV, planV.length, 1);
            planU = rotatePlan(planU, planU.length, 1);

            buffer.clear();
            buffer.put(planY);
            buffer.put(planV);
            buffer.put(planU);
            buffer.clear();
            buffer.get(newByteBuffer);

            return newByteBuffer;
        }
        else if(cameraColorFormat == ImageFormat.NV21){
            // NV21 is a Y plane followed by one interleaved VU plane half its size. Reversing the
            // interleaved plane also turns each VU pair into UV, which preProcessBuffer
            // compensates for.
            byte[] newByteBuffer = new byte[data.length];
            byte[] planY = new byte[data.length / 3 * 2];
            byte[] planuv = new byte[data.length / 3];

            buffer.position(0);
            buffer.get(planY);
            buffer.get(planuv);

            planY = rotatePlan(planY, planY.length, 1);
            planuv = rotatePlan(planuv, planuv.length, 1);

            buffer.clear();
            buffer.put(planY);
            buffer.put(planuv);
            buffer.clear();
            buffer.get(newByteBuffer);

            return newByteBuffer;
        }else{
            return data;
        }
    }

    /**
     * The method rotates the image at 90 degree by redrawing.
     * @param data the source image.
     * @param swapUVPlanes boolean, UV-planes should be swapped
     * @return the rotated image.
     */

    public byte[] rotate90(byte[] data, boolean swapUVPlanes) {

        // The output buffer has the size of the encoder frame (12 bits per pixel), independent of
        // the input size.
        byte[] newByteBuffer = new byte[(encoderWidth * encoderHeight) / 2 * 3];

        if(cameraColorFormat == ImageFormat.NV21){
            try {
                // For NV21, byte i of a chroma pair is V and byte i+1 is U. The default (1, 0)
                // writes U then V, and swapping writes V then U.
                int swap1 = 1;
                int swap2 = 0;
                if(swapUVPlanes) {
                    swap1 = 0;
                    swap2 = 1;
                }

                int ycount = 0;
                int uvcount = 0;
                // The chroma region starts offsetY/2 rows into the chroma plane, because each
                // chroma row serves two luma rows.
                int uvOffset = currentWidth * (currentHeight + offsetY/2);
                int uvStartCopyWidth    = data.length - currentWidth*( offsetY/2+1 );
                int ymaxcount           = currentWidth * (currentHeight-1-offsetY );
                int ymincount           = offsetY * currentWidth + offsetX-1;
                int srcWidth            = currentWidth;

                // Each kept input column becomes one output row, read from the bottom kept row up
                // to row offsetY, which turns the picture 90 degrees clockwise. For a 640x480
                // input with zero offsets, this gives 640 rows of 480 luma bytes.
                for (int inputW = offsetX ; inputW < currentWidth-offsetX; inputW++) {
                    for (int inputH = ymaxcount+inputW; ymincount < inputH; inputH -= srcWidth) {
                        newByteBuffer[ycount] = data[inputH];
                        ycount++;
                    }

                    // Chroma is copied on even columns only, because one interleaved pair covers
                    // two columns. An even column index lands on the V byte of a pair.
                    if (inputW % 2  == 0) {
                        for (int i = uvStartCopyWidth+inputW; uvOffset <= i;  i -= srcWidth) {
                            newByteBuffer[uvcount + (encoderWidth * encoderHeight)] = data[i + swap1];
                            uvcount++;
                            newByteBuffer[uvcount + (encoderWidth * encoderHeight)] = data[i + swap2];
                            uvcount++;
                        }
                    }
                }
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, e.getClass().toString(), e.getMessage());
                e.printStackTrace();
            }
        }
        return newByteBuffer;
    }

    /**
     * The method rotates the image at 270 degree by redrawing.
     * @param data the source image.
     * @return the rotated image.
     */

    public byte[] rotate270(byte[] data, boolean swapUVPlanes) {

        byte[] newByteBuffer = new byte[(encoderWidth * encoderHeight) / 2 * 3];

        if(cameraColorFormat == ImageFormat.NV21){
            try {

                int swap1 = 1;
                int swap2 = 0;
                if(swapUVPlanes) {
                    swap1 = 0;
                    swap2 = 1;
                }

                // Luma ends and chroma begins at width*height bytes of the uncropped input.
                int uvOffset = currentWidth * currentHeight;

                int ycount = 0;
                int uvcount = 0;
                int uvStartCopyWidth = uvOffset + currentWidth -1  - offsetX;
                int ymincount = offsetY * currentWidth;
                int ymaxcount = uvOffset-offsetY * currentWidth;
                int uvMaxCountX = currentWidth-1 - offsetX;

                // Each output row takes one input column, starting from the rightmost kept column
                // and moving left, read from top to bottom, which turns the picture 90 degrees
                // counter-clockwise.
                for (int inputW = 0; inputW < encoderHeight; inputW++) {
                    for (int inputH = uvMaxCountX-inputW+ymincount ; inputH < ymaxcount; inputH += currentWidth) {
                        newByteBuffer[ycount] = data[inputH];
                        ycount++;
                    }

                    // Chroma is copied on odd steps. With an even width and offsetX, the column
                    // currentWidth-1-offsetX-inputW is even only when inputW is odd, which is
                    // where a pair starts.
                    if(inputW%2 != 0) {
                        for (int i = uvStartCopyWidth-inputW+offsetY/2*currentWidth; i < data.length-offsetY/2*currentWidth;  i += currentWidth) {
                            newByteBuffer[uvcount + (encoderWidth * encoderHeight)] = data[i + swap1];
                            uvcount++;
                            newByteBuffer[uvcount + (encoderWidth * encoderHeight)] = data[i + swap2];
                            uvcount++;
                        }
                    }
                }
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, e.getClass().toString(), e.getMessage());
                e.printStackTrace();
            }
        }
        return newByteBuffer;
    }



    /**
     * Produces a new array in the encoder's layout. First a 16:9 row crop or a plain copy, then a
     * crop for the other fixed ratios, then rotation, then chroma reordering to planar or
     * semi-planar. For NV21, swapUVPlanes ends up meaning chroma is already in the order to send.
     */
    private byte[] preProcessBuffer( byte[] inBuffer, AspectRatio aspectRatio, int streamRotation, boolean swapUVPlanes, int encoderColorFormat ) {

        long startTime = System.nanoTime();

        byte[] processBuffer;

        // Handles 16:9 at 0 or 180 degrees by dropping rows at the top and bottom. Whole input
        // rows are copied, so this relies on encoderWidth equaling currentWidth.
        if( aspectRatio.compare(AspectRatio.RATIO_16_9) && currentHeight != encoderHeight && streamRotation % 180 == 0 ) {

            processBuffer = new byte[(encoderWidth * encoderHeight) * 3 / 2];

            int processBufferSize = processBuffer.length;
            int buffSize = inBuffer.length;

            // Width of image plane & chroma plane
            int width = currentWidth;

            int yPlaneSize = width * currentHeight;
            // Example: a 1280x960 input and a 1280x720 output give yTop 120, so luma copying
            // starts at byte 153600 and takes 921600 bytes.
            int yTop = (currentHeight - encoderHeight) / 2;
            int yOffset = yTop * width;

            int uvTop = yTop / 2;
            int targetUVPos;

            long pUV = 0;

            ByteBuffer buffer = ByteBuffer.wrap( inBuffer );
            buffer.clear();

            targetUVPos = (encoderWidth * encoderHeight);

            buffer.position( yOffset );
            buffer.get( processBuffer, 0, targetUVPos );
            // For YV12, V bytes (after the Y plane) and U bytes (a quarter-plane later) are
            // interleaved into pairs after the luma. With the example above, uvTop is 60 and
            // reading begins at 1228800 + 1280*30.
            if( cameraColorFormat == ImageFormat.YV12 ) {

                // The chroma bytes go after the luma plane.
                pUV = targetUVPos;
                int uStart = yPlaneSize + ( width * ( uvTop / 2 ) );
                int uEnd = uStart + width * ( encoderHeight/4 );

                for( long u = uStart+1; u <= uEnd; u += 1 )
                {
                    processBuffer[ (int) pUV ] = inBuffer[ (int) u ];
                    processBuffer[ (int) ( pUV + 1 ) ] = inBuffer[ (int) ( u + (yPlaneSize/4) ) ];

                    pUV += 2;
                }
            } else {
                // NV21 chroma rows are width bytes long, so skipping uvTop rows and copying
                // encoderWidth*encoderHeight/2 bytes keeps the matching chroma. In the example,
                // reading starts at 1305600 and copies 460800 bytes.
                buffer.position( yPlaneSize + ( width * uvTop ) );
                buffer.get( processBuffer, targetUVPos, ( encoderWidth * ( encoderHeight / 2 ) ) );
            }

        }
        else
        {
            // A copy is made so that the in-place byte swaps later never modify the caller's
            // array, which is the camera frame's backing array.
            ByteBuffer inBuf = ByteBuffer.wrap( inBuffer );
            processBuffer = new byte[inBuffer.length];

            inBuf.clear();
            inBuf.get( processBuffer );
        }

        // NV21 counts as semi-planar output so that the snapshot path, which passes
        // ImageFormat.NV21 as the target, keeps an interleaved VU layout.
        boolean isOutPlanar     = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == encoderColorFormat || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar == encoderColorFormat;
        boolean isOutSemiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == encoderColorFormat || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar == encoderColorFormat ||
                                  MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == encoderColorFormat ||
                                  ImageFormat.NV21 == encoderColorFormat;

        // Covers 4:3, 3:4, 1:1 and 9:16 at 0 or 180 degrees. 16:9 was cropped above, and rotated
        // frames are cropped inside rotate90/rotate270 through the offsets.
        if( (streamRotation % 180) == 0 && !aspectRatio.compare(AspectRatio.RATIO_KEEP_INPUT) && !aspectRatio.compare(AspectRatio.RATIO_16_9) ) {
            processBuffer = crop( processBuffer );
        }

        // Reversing NV21 chroma turns VU into UV, so the flag is inverted to keep its meaning.
        if (180 == streamRotation) {
            processBuffer = rotate(processBuffer);
            // Change U/V-positions to match encoder-input:
            if(ImageFormat.NV21 == cameraColorFormat) swapUVPlanes = !swapUVPlanes ? true : false;
        }
        // rotate 90 or 270 degrees.
        if (90 == streamRotation) {
            Log.v(TAG, "rotate90 +");
            // rotate90 writes U first by default, so afterwards the chroma is in the order to send
            // and the flag is set accordingly.
            processBuffer = rotate90(processBuffer,swapUVPlanes);
            Log.v(TAG, "rotate90 - ");
            // Change U/V-positions to match encoder-input:
            if(ImageFormat.NV21 == cameraColorFormat) swapUVPlanes = true;         //exchange u/v positions
        } else if (270 == streamRotation) {
            if( Build.DEVICE.equals("shamu") && streamRotation != 270 ) {
                Log.v(TAG, "rotate90 + ");
                processBuffer = rotate90(processBuffer,swapUVPlanes);
                Log.v(TAG, "rotate90 - ");
            } else {
                Log.v(TAG, "rotate270 + ");
                // rotate270 uses the same U/V convention as rotate90.
                processBuffer = rotate270(processBuffer,swapUVPlanes);
                Log.v(TAG, "rotate270 - ");
            }
            // Change U/V-positions to match encoder-input:
            if(ImageFormat.NV21 == cameraColorFormat) swapUVPlanes = true;
        }

        // For an NV21 camera and a semi-planar encoder, the pairs are swapped only when the flag
        // says they are not yet in the order to send. Without rotation and without the device
        // flag, VU is swapped to UV; with the device flag, VU stays.
        if( ImageFormat.NV21 == cameraColorFormat && isOutSemiPlanar )
        {
            if( !swapUVPlanes )
            {
                // Just swap bytes to match input:
                int startUVBlock = processBuffer.length * 2 / 3;
                for( int v = startUVBlock; v < processBuffer.length; v += 2 )
                {
                    byte tempv = processBuffer[ v ];
                    processBuffer[ v ] = processBuffer[ v + 1 ];
                    processBuffer[ v + 1 ] = tempv;
                }
            }
        }
        else
        {
            ByteBuffer outBuffer = ByteBuffer.allocate( processBuffer.length );
            if( ImageFormat.YV12 == cameraColorFormat && isOutPlanar )
            {
                // For a 640x480 YV12 frame: uvLen 76800, V at 307200 and U at 384000. The Y plane
                // is copied as is, and the two chroma planes follow in the order chosen below.
                int uvLen = processBuffer.length / 6;   //yuvLen for the whole frame: processBuffer.length / 6
                int vStart = uvLen * 4;
                int uStart = uvLen * 5;
                outBuffer.put( processBuffer, 0, vStart );

                if( swapUVPlanes )  // keep the V/U order, otherwise write U before V
                {
                    outBuffer.put( processBuffer, vStart, uvLen );
                    outBuffer.put( processBuffer, uStart, uvLen );
                }
                else
                {
                    outBuffer.put( processBuffer, uStart, uvLen );
                    outBuffer.put( processBuffer, vStart, uvLen );
                }
            }
            else if( ImageFormat.NV21 == cameraColorFormat && isOutPlanar )
            {
                // Splits NV21's interleaved chroma into two planes: bytes at even offsets from
                // vStart are V and bytes at odd offsets are U. The flag decides which plane is
                // written first.
                int uvLen = processBuffer.length / 6;   //yuvLen for the whole frame: processBuffer.length / 6
                int vStart = uvLen * 4;
                outBuffer.put( processBuffer, 0, vStart );

                if( swapUVPlanes )
                {
                    for( int v = vStart; v < processBuffer.length; v += 2 )
                        outBuffer.put( processBuffer, v, 1 );
                    for( int u = vStart + 1; u < processBuffer.length; u += 2 )
                        outBuffer.put( processBuffer, u, 1 );
                }
                else
                {
                    for( int u = vStart + 1; u < processBuffer.length; u += 2 )
                        outBuffer.put( processBuffer, u, 1 );
                    for( int v = vStart; v < processBuffer.length; v += 2 )
                        outBuffer.put( processBuffer, v, 1 );
                }
            }

            try {
                // The buffer was allocated with the full frame length on the heap, so array()
                // returns all bytes written above.
                processBuffer = outBuffer.array();
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, "preProcessBuffer", "ERROR", e);
            }
        }

        long stopTime = System.nanoTime();

        // The duration is logged in nanoseconds.
        Logging.log(Logging.LogLevel.DEBUG, "preProcessBuffer", "duration : " + ( stopTime - startTime ));

        return processBuffer;
    }

    /**
	 * Called for each camera frame. Frames arriving too early are dropped if
	 * the frame rate is forced. Otherwise the frame is cropped and rotated as
	 * configured, converted to the encoder's color format and queued into the
	 * video encoder.
	 * 
	 * @param frame
	 *            the frame which has to be encoded
     * @param frameSize - the size of the frame
     * @param timestamp - frame timestamp [ms]
	 */
    @Override
    public void onVideoFrame( ByteBuffer frame, int frameSize, long timestamp ) {
        if( null == frame )
        {
            Logging.log( Logging.LogLevel.DEBUG, "onPreviewFrame", "Error - Received null buffer from camera - returning" );
            return;
        }
        try {
            if( lockInput.tryLock( 5, TimeUnit.MILLISECONDS ) ) {
                try {
                    boolean skipFrame = true;
                    int inputBufferId = -1;

                    // The integer frame interval: 15 fps gives 66 ms. A FRAME_RATE of 0 throws
                    // ArithmeticException here, which the catch below logs, so every frame is then
                    // dropped.
                    int FrameRate = FRAME_RATE;
                    int framedifftime__in__milliseconds = 1000 / FrameRate;
                    // Milliseconds in the same time base as the queued timestamps, so after
                    // applySettings it restarts near zero.
                    long relativeTimeToThatFrame = System.currentTimeMillis() - startedAt - encoderTimeOffset;
                    if( forceFramerate ) {

                        Logging.log( Logging.LogLevel.DEBUG, "ABC", "Last : " + lastFrameCoded + " Current : " + relativeTimeToThatFrame + " Time per Frame : " + (1000. / FRAME_RATE) + " with Framerate : " + FrameRate );

                        // Keeps lastFrameDropped no later than now, for example after
                        // applySettings moves the time base back.
                        if( lastFrameDropped > relativeTimeToThatFrame )
                            lastFrameDropped = relativeTimeToThatFrame;

                        // History entries newer than lastFrameCoded are zeroed, which keeps the
                        // three timestamps ordered.
                        if( lastFrameCodedMinus1 > lastFrameCoded )
                            lastFrameCodedMinus1 = 0;

                        if( lastFrameCodedMinus2 > lastFrameCoded )
                            lastFrameCodedMinus2 = 0;

                        // Gating applies only when a coded frame exists in the current time base.
                        // On the first frame (lastFrameCoded 0), or when the time base moved back,
                        // the frame is always encoded.
                        if( 0 < lastFrameCoded && lastFrameCoded <= relativeTimeToThatFrame ) {

                            boolean bJustDropFrame = false;

                            // Drop the frame only if the last one, two and three coded frames all came too early
                            if( ( relativeTimeToThatFrame - lastFrameCoded ) < (      framedifftime__in__milliseconds) &&
                                    ( relativeTimeToThatFrame - lastFrameCodedMinus1) < ((1 * 2) * framedifftime__in__milliseconds) &&
                                    ( relativeTimeToThatFrame - lastFrameCodedMinus2) < ((1 * 3) * framedifftime__in__milliseconds) ) {

                                // Example at 15 fps: coded frames at 900, 960 and 1000 ms and a
                                // new frame at 1040 give gaps 40<66, 80<132 and 140<198, so it is
                                // dropped; a frame at 1070 has gap 70 and is encoded.
                                Logging.log(Logging.LogLevel.DEBUG,"DROPFRAME", " " + (relativeTimeToThatFrame - lastFrameCoded));
                                bJustDropFrame = true;
                            }

                            if( bJustDropFrame ) skipFrame = true;
                            else skipFrame = false;

                        } else
                            skipFrame = false;

                        if( skipFrame ) lastFrameDropped = relativeTimeToThatFrame;
                    } else skipFrame = false;

                    if( !skipFrame ) {
                        // A timeout of 0 returns immediately; with no free input buffer the frame
                        // is dropped and the history is left unchanged.
                        inputBufferId = videoCodec.dequeueInputBuffer(0);

                        if( -1 == inputBufferId || inputBufferId < 0 ) skipFrame = true; else skipFrame = false;
                        if( skipFrame )
                        {
                            Logging.log( Logging.LogLevel.DEBUG, "DROPFRAME", "Failed to get codec input buffer" );
                            lastFrameDropped = relativeTimeToThatFrame;
                        }

                        if( !skipFrame ) {
                            // History shifts only for frames that actually get an input buffer, so
                            // dropped frames never count toward the rate.
                            lastFrameCodedMinus2 = lastFrameCodedMinus1;
                            lastFrameCodedMinus1 = lastFrameCoded;
                            lastFrameCoded = relativeTimeToThatFrame;


                            Logging.log(Logging.LogLevel.VERBOSE, getClass().getName(), "Camera Color: " + cameraColorFormat + ", Encoder Color: " + encoderColorFormat);
                            // Bit value 1 of the device flags selects the alternate U/V order.
                            boolean swapUVPlanes = deviceProperties != null && (deviceProperties.getFlags() & 1) != 0;
                            // frame.array() requires a heap buffer with an accessible array; any
                            // exception it raises is caught below and the frame is lost.
                            byte[] bufferToWrite = preProcessBuffer(frame.array(), aspectRatio, streamRotation, swapUVPlanes, encoderColorFormat );

                            ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                            inputBuffer.clear();
                            inputBuffer.isDirect();
                            Logging.log(Logging.LogLevel.VERBOSE, getClass().getName(), "Encoder Buffer Capacity: " + inputBuffer.capacity());
                            if( encoderCodecName.contains("OMX.qcom") && Build.VERSION.SDK_INT<18 && inputBuffer.capacity() > encoderWidth*encoderHeight*3/2 )
                            {
                                // oversized Qualcomm input buffers need no special handling here
                            }

                            Logging.log(Logging.LogLevel.DEBUG, "preProcessBuffer", "buffer len :" + bufferToWrite.length);
                            // Writing starts at 0, so position() afterwards is the byte count
                            // given to queueInputBuffer.
                            inputBuffer.position(0);

                            boolean isOutPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == encoderColorFormat || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar == encoderColorFormat;
                            boolean isOutSemiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == encoderColorFormat || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar == encoderColorFormat ||
                                    MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == encoderColorFormat;
                            boolean writeBuffer = false;
                            // Bit value 2 of the device flags asks for each chroma block to start
                            // on a 2048-byte boundary.
                            boolean alignBuffers = deviceProperties != null && ( deviceProperties.getFlags() & 2 ) != 0;
                            if( ( isOutPlanar || isOutSemiPlanar ) && alignBuffers )
                            {
                                // Write the chroma planes at positions aligned to 2048 byte boundaries

                                int posY = 0;
                                int sizeY = encoderWidth * encoderHeight;

                                int posU = sizeY;
                                int sizeU = sizeY / 4;

                                int posV = sizeY + sizeU;
                                int sizeV = sizeY / 4;
                                int sizeUV = sizeU + sizeV;
                                // The mask turns a padding of 2048 into 0 when the offset is
                                // already aligned. For 640x480, sizeY is 307200 = 150*2048, so
                                // paddingUV is 0; 307200+76800 leaves remainder 1024, so
                                // paddingUV_YUV is 1024.
                                int paddingUV = ( 2048 - ( sizeY % 2048) ) & (2048 - 1); // padding before the first chroma plane
                                int paddingUV_YUV = ( 2048 - ( (sizeY+paddingUV+sizeU) % 2048) ) & (2048 - 1); // padding before the second chroma plane

                                int capacity_reqd = sizeY;
                                if( isOutPlanar )
                                {
                                    capacity_reqd += paddingUV + sizeU + paddingUV_YUV + sizeV;
                                    // The aligned layout is used only if the padded frame fits;
                                    // otherwise the unpadded write below is used.
                                    if( capacity_reqd <= inputBuffer.capacity() )
                                    {
                                        inputBuffer.put( bufferToWrite, posY, sizeY );
                                        inputBuffer.position( posU + paddingUV );
                                        inputBuffer.put( bufferToWrite, posU, sizeU );
                                        // This places V at sizeY + paddingUV + sizeU +
                                        // paddingUV_YUV, the next 2048-byte boundary after U.
                                        inputBuffer.position( posV + paddingUV + paddingUV_YUV );
                                        inputBuffer.put( bufferToWrite, posV, sizeV );
                                        writeBuffer = true;
                                    }
                                }
                                else if( isOutSemiPlanar )
                                {
                                    // Semi-planar needs only one padded block, because U and V are
                                    // interleaved.
                                    capacity_reqd += paddingUV + sizeUV;
                                    if( capacity_reqd <= inputBuffer.capacity() )
                                    {
                                        inputBuffer.put( bufferToWrite, posY, sizeY );
                                        inputBuffer.position( posU + paddingUV );
                                        inputBuffer.put( bufferToWrite, posU, sizeUV );
                                        writeBuffer = true;
                                    }
                                }
                            }

                            if( !writeBuffer ) //if for some reason the buffer could not be filled alligned - fill it in default manner
                            {
                                // Copies the processed frame contiguously; a frame larger than the
                                // buffer's capacity throws BufferOverflowException, which is
                                // caught below.
                                inputBuffer.put(bufferToWrite);
                            }

                            if (makeSnapshot) {
                                // Takes the unprocessed camera array, and clearing the flag
                                // releases the waiting TakeSnapshot task.
                                snapshotData = frame.array();
                                makeSnapshot = false;
                            }

                            try {
                                // The timestamp is read from the clock again and converted to
                                // microseconds: 1040 ms becomes 1,040,000. An
                                // IllegalStateException from a codec being stopped is ignored.
                                videoCodec.queueInputBuffer(inputBufferId, 0, inputBuffer.position(), ( System.currentTimeMillis() - startedAt - encoderTimeOffset) * 1000L, 0);
                            } catch (IllegalStateException e) {
                                // ignore
                            }
                        }
                    }
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VIDEO", "ERROR", e);
                } finally {
                    lockInput.unlock();
                }
            }
        } catch (Exception e) {
            // Also catches InterruptedException from tryLock.
            Logging.log(Logging.LogLevel.ERROR, "VIDEO", "ERROR", e);
        }
    }


    /**
     * Copies the centered window of an NV21-style frame: rows offsetY..currentHeight-offsetY-1 and
     * columns offsetX..currentWidth-offsetX-1. The result matches encoderWidth x encoderHeight
     * when the size differences are even. Example: 1280x720 to 960x720 with offsetX 160 copies 960
     * luma bytes per row from column 160, and the chroma starts at 691200.
     */
    public byte[] crop( byte[] buffer )
    {
        Log.d(TAG, "Crop : encoderRes = " + encoderWidth + "x"+encoderHeight);
        Log.d(TAG, "Crop : currentRes = " + currentWidth + "x"+currentHeight);

        byte[] newByteBuffer = new byte[(encoderWidth * encoderHeight) / 2 * 3];
        int ycount = 0, uvcount = 0;
        // Start offset of the u and the v pixels (of the src frame)
        int uvOffset = currentHeight * currentWidth;
        int uvcount__offst = encoderHeight * encoderWidth;
        try {
            for( int inputH = offsetY; inputH < currentHeight - offsetY; inputH++ ) {
                for( int inputW = offsetX; inputW < currentWidth - offsetX; inputW++ ) {
                    newByteBuffer[ycount] = buffer[currentWidth * inputH + inputW];
                    ++ycount;
                }

                // One interleaved chroma row serves two luma rows, so it is copied on even rows,
                // from row inputH/2 and the same column range; this keeps VU pairs whole when
                // offsetX is even.
                if (inputH % 2 == 0) {
                    for( int inputW = offsetX; inputW < currentWidth - offsetX; inputW++ ) {
                        newByteBuffer[uvcount + uvcount__offst] = buffer[uvOffset + currentWidth * (inputH / 2) + inputW];
                        ++uvcount;
                    }
                }
            }
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, e.getClass().toString(), e.getMessage());
            e.printStackTrace();
        }
        return newByteBuffer;
    }

	/**
	 * This method sets the color format of the camera. It has to be done in
	 * order to handle the encoding of the frame.
	 * 
	 * @param videoEncoding
	 */
	public void setColorFormat(NanostreamVideoSource.VideoEncoding videoEncoding ) {
        // Any encoding other than YV12 is treated as NV21.
        switch( videoEncoding ) {
            case VIDEO_ENCODING_RAW_NV21:
                cameraColorFormat = ImageFormat.NV21;
                break;
            case VIDEO_ENCODING_RAW_YV12:
                cameraColorFormat = ImageFormat.YV12;
                break;
            default:
                cameraColorFormat = ImageFormat.NV21;
                break;
        }
        Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "setColorFormat: " + cameraColorFormat );
    }

    /**
     * Calculates and returns the output resolution for the given requested resolution
     * and the current input resolution.
     * This may (or may not) differ from the requested resolution, if the configured aspect-ratio
     * does not match the given res, or may (or may not) differ as a result of the alignment rules.
     * <br><br>
     * Sets the values, that are used to crop the
     * input frame to the desired ratio.
     *
     *
     * @param vWidth    - requested output width
     * @param vHeight   - requested output height
     * @return
     */
    public Resolution calculateOutputResolution( int vWidth, int vHeight ) {
        encoderWidth = vWidth;
        encoderHeight = vHeight;
        calculateCropSize(); // uses currentW/H, encoderW/H, sets encoderW/H
        calculateOffset(); // uses currentW/H, encoderW/H, sets offsets

        return new Resolution( encoderWidth, encoderHeight );
    }

    public int getEncoderWidth()
    {
        return encoderWidth;
    }

    public int getEncoderHeight()
    {
        return encoderHeight;
    }


    /* Publiske Setter */

	/**
	 * This method sets the source type of the camera.
	 * 
	 * @param type
	 *            the source type of the camera
	 */
    public void setVideoSourceType(nanoStream.VideoSourceType type)
    {
        vsType = type;
    }

	/**
	 * This method sets the rotation of the stream.
	 * 
	 * @param streamRotation
	 */
	public void setRotation( Rotation streamRotation ) {
        // Only 0, 90, 180 and 270 degrees are acted on by the crop and rotation code; other values
        // leave frames unrotated.
        Logging.log( Logging.LogLevel.INFO, getClass().getName(), "streamRotation - degrees = " + streamRotation.getDegrees() );
        this.streamRotation = streamRotation.getDegrees();
    }

    public void setAspectRatio(AspectRatio ratio){
        // Sizes and offsets are not recomputed here; calculateOutputResolution must run again for
        // the new ratio to affect them.
        aspectRatio = ratio;
    }

    public void enableRtmp( Boolean enableRtmp ) {
        rtmp = enableRtmp;
    }

    public void enableMp4( Boolean enableMp4 ) {
        mp4 = enableMp4;
    }

    public void takeSnapshot(SnapshotCallback callback) {
        // The flag is set before the task starts, so the next frame that onVideoFrame actually
        // encodes is captured. If no frame is encoded, the task keeps polling.
        makeSnapshot = true;
        new TakeSnapshot().execute(callback);
    }

    /**
     * Waits in the background until a frame has been captured, converts it to an NV21 picture of
     * the encoder size, compresses it to JPEG at quality 100, and delivers it as a single-line
     * Base64 string.
     */
    private class TakeSnapshot extends AsyncTask<SnapshotCallback, Void, Void> {
        @Override
        protected Void doInBackground( SnapshotCallback... params ) {

            // Polls every 100 ms until onVideoFrame clears the flag after storing snapshotData.
            while (makeSnapshot) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            boolean swapUVPlanes = deviceProperties != null && (deviceProperties.getFlags() & 1) != 0;
            // NV21 as the target with swapUVPlanes forced true keeps the chroma in VU order for
            // every rotation, which is the layout YuvImage expects for ImageFormat.NV21.
            byte[] imageBuffer = preProcessBuffer(snapshotData, aspectRatio, streamRotation, true, ImageFormat.NV21);

            // The dimensions match the processed frame, which has the encoder size after crop and
            // rotation.
            YuvImage snapshot = new YuvImage(imageBuffer, ImageFormat.NV21, encoderWidth, encoderHeight, null );

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            snapshot.compressToJpeg(new Rect(0, 0, encoderWidth, encoderHeight), 100, bos);
            byte[] imageData = bos.toByteArray();

            String base64String =  Base64.encodeToString(imageData, Base64.NO_WRAP);

            // The callback runs on the AsyncTask's background thread, not the main thread.
            params[0].onSuccess(base64String);

            return null;
        }
    }
}
