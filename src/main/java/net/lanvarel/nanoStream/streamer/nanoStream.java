package net.lanvarel.nanoStream.streamer;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import net.dortavo.rtmp.jni.RTMPStream;
import net.lanvarel.nanoStream.util.Constants;

/** 
 * <p>This class is the main class to use for streaming. It is responsible for encoding the video-source and the audio-source
 * and streaming the encoded data via RTMP and/or recording it to an mp4 file.<br>
 * When selecting VideoSourceType INTERNAL_BACK or INTERNAL_FRONT, nanoStream starts the camera and sets its preview.
 * Other video sources can be attached with setVideoSource.
 * </p>
 * <p>
 * Use the accepted license-text in the constructor to verify your license for using this SDK.
 * </p>
 * <p>
 * In most cases, nanoStream will be created with an object of nanoStreamSettings as parameter. The other 
 * constructors are marked as deprecated.
 * </p>
 */
public class nanoStream implements NanostreamEventListener
{
	
	/**
	 * This is an inner class that reads the static video source at call time, so results change as
	 * sources are set or released.
	 */
	public class Capabilities 
	{
		
		public Resolution[] listAvailableVideoResolutions()
        {
			// An empty array or list is returned while no video source is set.
			if(mVideoSource != null)
			{
	            return mVideoSource.getSupportedResolutions();
			}
			return new Resolution[0];
        }

        public List<Integer> listAvailableVideoFramerates()
        {
        	if(mVideoSource != null)
			{
	        	return mVideoSource.getSupportedFramerates();
			}
        	return new ArrayList<Integer>();
        }

        private Capabilities() {}
	}
	
    private static final String TAG = "nanoStream";
    
    private AdaptiveBitrateControl mAbcControl;
    private AdaptiveBitrateControlSettings mAbcSettings;
    private NanostreamEventListener mListener;
    
    //Default settings
    private boolean ENABLE_ABC_AUDIO = false;
    private boolean ENABLE_FOCUS_LOCK = true;
    private boolean ENABLE_VIDEO_ROTATE_90_270 = true;

    private boolean mHaveVideo;
    private VideoSourceType mVideoSourceType = VideoSourceType.INTERNAL_BACK;
    private int mVideoWidth = 640;
    private int mVideoHeight = 480;
    private int mVideoFPS = 15;
    /**
     * 500 * 1000 = 500000 bit/s, used when no VideoSettings are given.
     */
    private int mVideoBitrate = 500 * 1000;
    private int mVideoKeyFrameInterval = 5;
    private SurfaceHolder mPreviewHolder = null;
    private boolean mUseAutofocus = false;
    private boolean mUseTorch = false;
    private AspectRatio mAspectRatio = AspectRatio.RATIO_KEEP_INPUT;
    private Rotation mStreamRotation = Rotation.ROTATION_0;
    private Rotation mPreviewRotation = Rotation.ROTATION_0;

    private boolean mHaveAudio;
    private int mAudioBitrate = 64 * Constants.AUDIO_BITRATE_FACTOR;
    private int mAudioChannels = 1;
    private int mAudioSampleRate = 44100;

    private String mStreamUrl = "";
    private String mStreamName = "";
    private String mAuthUser = "";
    private String mAuthPass = "";

    private Boolean mSendRTMP = true;
    private Boolean mRecordMP4 = false;
    private String mMp4RecordPath = "";

    private String mLicense = "";
    
    /**
     * These fields are static, so every nanoStream shares them; the constructor refuses a second
     * instance while any of them is set.
     */
    private static NanostreamVideoSource mVideoSource;
    private static VideoEncoder mVideoEncoder;
    private static VideoEncoder mVideoEncoderMp4;    
    private static AudioEncoder mAudioEncoder;
    protected static RTMPStream mRtmpStream;
    private static Logging.LogSettings mLogSettings;
    
    public enum EncoderState
    {
    	CREATED, INITIALIZED, RUNNING, STOPPED, VOID
    }
    
    private EncoderState state;

    private Capabilities mNanoStreamCapabilities;

    /**
     * Runs an encoder test and returns the properties of the device
     * 
     * @return DeviceProperties of the device
     * @throws RuntimeException if the encoder test did not deliver valid device properties
     */
    public static DeviceProperties getDeviceProperties() throws RuntimeException
    {
        // This runs an encoder test at 320x240. An exception and an invalid test both end in the
        // same RuntimeException, which has no message.
        DeviceProperties deviceProperties = null;
        try
        {
            final EncoderTest test = new EncoderTest();
            test.start(320, 240);
            if(test.getTestIsValid())
            {
                deviceProperties = test.getDeviceProperties();
            }  
        }
        catch (final Exception e) {}
        if(deviceProperties == null)
        {
        	throw new RuntimeException();
        }
        return deviceProperties;
    }

    /**
     * Returns a newly created NanostreamPlayer object
     * @return NanostreamPlayer instance
     */
    public static NanostreamPlayer createNanostreamPlayer()
    {
        return new NanostreamPlayerImpl();
    }

    public static final class Version
    {
    	public static final String majorVersion = "4.0";
    	public static final String fullVersion = "4.0.3";
        private Version() {}
        
        /**
         * This is an overload that takes a String, not Object.equals, so collections and
         * Objects.equals never call it. It matches "4.0", the full "4.0.3", and any prefix of
         * "4.0.3", such as "4" or "4.0.".
         */
        public boolean equals(String version) {
			if(majorVersion.equals(version) || fullVersion.startsWith(version) || fullVersion.equals(version)) {
				return true;
			}
			return false;
		}
    }
    
    /**
     * Returns the version of the SDK
     * @return Version of the SDK
     */
    public static Version getVersion()
    {
        // Version has no state, so a new object is returned on every call.
        return new Version();
    }

    
    /**
	 * Enumeration describing the types of available internal video sources and the EXTERNAL source
	 */
	public enum VideoSourceType {
		INTERNAL_BACK(0),
		INTERNAL_FRONT(1),
		EXTERNAL(2);

		private int value;
		
		private VideoSourceType(int value) {
			this.value = value;
		}
		
		public int getVideoSource() {
            return value;
        }
		
		/**
		 * toString maps the numeric value to a readable label, and that label is used in the
		 * settings log.
		 */
		@Override
		public String toString() {
			String s;
			switch (value) {
			case 0: s = "Internal Back";
					break;
			case 1: s = "Internal Front";
					break;
			case 2: s = "External";
					break;
			default: s = "unknown";
					break;
			}
			return s;
		}
	}
	
	/**
	 * Constructor with separate video and audio settings
	 * 
	 * @deprecated replaced by {@link #nanoStream(nanoStreamSettings)}
	 * @param haveVideo Indicates, if video will be present in the stream
	 * @param vSettings VideoSettings of the stream
	 * @param previewHolder SurfaceHolder for preview display, set to null for no preview
	 * @param haveAudio Indicates, if audio will be present in the stream
	 * @param aSettings AudioSettings of the stream
	 * @param license License text
	 * @param streamUrl Rtmp URL for primary stream
	 * @param streamName Name of the stream
	 * @param authUser User name for authentication
	 * @param authPassword Password for authentication
	 * @param eventListener Listener for event notifications
	 * @param abcSettings AdaptiveBitrateControlSettings used for automatically adapting bandwidth on poor network conditions
	 * @param logSettings LoggingSettings used for configure logging during application runtime
	 * @param sendRtmp indicates, if RTMP stream will be transmitted to server
	 * @param recordMp4 indicates, if mp4 recording will be started
	 * @param mp4Path defines location of mp4 recording
	 * @throws NanostreamException
	 */
	@Deprecated
	public nanoStream(
			boolean haveVideo,
			VideoSettings vSettings,
			SurfaceHolder previewHolder,
			boolean haveAudio,
			AudioSettings aSettings,
			String license,
			String streamUrl,
			String streamName,
			String authUser,
			String authPassword,
			NanostreamEventListener eventListener,
			AdaptiveBitrateControlSettings abcSettings,
			Logging.LogSettings logSettings,
			boolean sendRtmp,
			boolean recordMp4,
			String mp4Path
			) throws NanostreamException {
        nanoStreamSettings streamSettings = new nanoStreamSettings();
        streamSettings.setHaveVideo(haveVideo);
        streamSettings.setVideoSettings(vSettings);
        streamSettings.setPreviewHolder(previewHolder);
        streamSettings.setHaveAudio(haveAudio);
        streamSettings.setAudioSettings(aSettings);
        streamSettings.setLicense(license);
        streamSettings.setStreamUrl(streamUrl);
        streamSettings.setStreamName(streamName);
        streamSettings.setAuthUser(authUser);
        streamSettings.setAuthPassword(authPassword);
        streamSettings.setEventListener(eventListener);
        streamSettings.setAbcSettings(abcSettings);
        streamSettings.setLogSettings(logSettings);
        streamSettings.setSendRtmp(sendRtmp);
        streamSettings.setRecordMp4(recordMp4);
        streamSettings.setMp4Path(mp4Path);
        createNanostreamStream(streamSettings);
    }
	
	
	/**
	 * 
	 * @param streamSettings
	 * @throws NanostreamException
	 */
	public nanoStream(nanoStreamSettings streamSettings) throws NanostreamException {
		// This constructor is preferred. Every deprecated constructor builds a nanoStreamSettings
		// and goes through the same creation path.
		createNanostreamStream(streamSettings);
	}


	/**
	 * Constructor using default audio bitrate and samplerate, without mp4 recording
	 * 
	 * @deprecated replaced by {@link #nanoStream(nanoStreamSettings)}
	 * @param videoSource Video source used for encoding
	 * @param VIDEO_WIDTH Video width in pixels
	 * @param VIDEO_HEIGHT Video height in pixels
	 * @param VIDEO_BIT_RATE Video bitrate in bit per second
	 * @param VIDEO_FRAME_RATE Video frame rate in fps
	 * @param PREVIEW_HOLDER SurfaceHolder for preview display, set to null for no preview
	 * @param AUDIO_CHANNELS Number of audio channels
	 * @param LICENSE License text
	 * @param STREAM_URL Rtmp URL for primary stream
	 * @param EVENT_LISTENER Listener for event notifications
	 * @param ABC_SETTINGS AdaptiveBitrateControlSettings used for automatically adapting bandwidth on poor network conditions
	 * @throws NanostreamException
	 */
	@Deprecated
	public nanoStream(
			VideoSourceType videoSource,
			int VIDEO_WIDTH, 
			int VIDEO_HEIGHT, 
			int VIDEO_BIT_RATE,
			int VIDEO_FRAME_RATE,
			SurfaceHolder PREVIEW_HOLDER,
			int AUDIO_CHANNELS,
			String LICENSE,
            String STREAM_URL,
            String STREAM_NAME,
            String AUTH_USER,
            String AUTH_PASSWORD,
			NanostreamEventListener EVENT_LISTENER,
			AdaptiveBitrateControlSettings ABC_SETTINGS,
			Logging.LogSettings LOG_SETTINGS) throws NanostreamException {

        VideoSettings videoSettings = new VideoSettings();
        videoSettings.setVideoSourceType(videoSource);
        videoSettings.setResolution(new Resolution(VIDEO_WIDTH, VIDEO_HEIGHT));
        videoSettings.setBitrate(VIDEO_BIT_RATE);
        videoSettings.setFrameRate(VIDEO_FRAME_RATE);
        // Audio is fixed at 64000 bit/s and 44100 Hz. The video and audio flags are not set here,
        // so the nanoStreamSettings defaults apply.
        AudioSettings audioSettings = new AudioSettings(AUDIO_CHANNELS, 64 * Constants.AUDIO_BITRATE_FACTOR, 44100);
        
        nanoStreamSettings streamSettings = new nanoStreamSettings();
        streamSettings.setVideoSettings(videoSettings);
        streamSettings.setPreviewHolder(PREVIEW_HOLDER);
        streamSettings.setAudioSettings(audioSettings);
        streamSettings.setLicense(LICENSE);
        streamSettings.setStreamUrl(STREAM_URL);
        streamSettings.setStreamName(STREAM_NAME);
        streamSettings.setAuthUser(AUTH_USER);
        streamSettings.setAuthPassword(AUTH_PASSWORD);
        streamSettings.setEventListener(EVENT_LISTENER);
        streamSettings.setAbcSettings(ABC_SETTINGS);
        streamSettings.setLogSettings(LOG_SETTINGS);
        createNanostreamStream(streamSettings);
	}

	/**
	 * Constructor without log settings and without mp4 recording
	 * 
	 * @deprecated replaced by {@link #nanoStream(nanoStreamSettings)}
	 * @param HAVE_VIDEO Indicates, if video will be present in the stream
	 * @param videoSource Video source used for encoding
	 * @param VIDEO_WIDTH Video width in pixels
	 * @param VIDEO_HEIGHT Video height in pixels
	 * @param VIDEO_BITRATE Video bitrate in bit per second
	 * @param VIDEO_FRAMERATE Video frame rate in fps
	 * @param VIDEO_KEYFRAME_INTERVAL key frame interval in seconds
     * @param VIDEO_USE_AUTOFOCUS use camera auto focus
     * @param VIDEO_USE_TORCH use camera torch
     * @param ASPECT_RATIO aspect ratio of video source
	 * @param PREVIEW_HOLDER SurfaceHolder for preview display, set to null for no preview
	 * @param HAVE_AUDIO Indicates, if audio will be present in the stream. Options for audio will be ignored, when set to false.
	 * @param AUDIO_CHANNELS Number of audio channels
	 * @param AUDIO_BITRATE audio bit rate in bit/second
	 * @param AUDIO_SAMPLE_RATE audio sample rate in hertz
	 * @param LICENSE License text
	 * @param STREAM_URL Rtmp URL for primary stream
	 * @param EVENT_LISTENER Listener for event notifications
	 * @param ABC_SETTINGS AdaptiveBitrateControlSettings used for automatically adapting bandwidth on poor network conditions
	 * @throws NanostreamException
	 */
	@Deprecated
	public nanoStream(
			boolean HAVE_VIDEO,
			VideoSourceType videoSource, 
			int VIDEO_WIDTH, 
			int VIDEO_HEIGHT, 
			int VIDEO_BITRATE,
			int VIDEO_FRAMERATE,
			int VIDEO_KEYFRAME_INTERVAL,
            boolean VIDEO_USE_AUTOFOCUS,
            boolean VIDEO_USE_TORCH,
            AspectRatio ASPECT_RATIO,
			SurfaceHolder PREVIEW_HOLDER,
			boolean HAVE_AUDIO,
			int AUDIO_CHANNELS,
			int AUDIO_BITRATE,
			int AUDIO_SAMPLE_RATE,
			String LICENSE,
			String STREAM_URL,
            String STREAM_NAME,
            String AUTH_USER,
            String AUTH_PASSWORD,
			NanostreamEventListener EVENT_LISTENER,
			AdaptiveBitrateControlSettings ABC_SETTINGS) throws NanostreamException {
        nanoStreamSettings streamSettings = new nanoStreamSettings();
        
        VideoSettings videoSettings = new VideoSettings();
        videoSettings.setVideoSourceType(videoSource);
        videoSettings.setResolution(new Resolution(VIDEO_WIDTH, VIDEO_HEIGHT));
        videoSettings.setBitrate(VIDEO_BITRATE);
        videoSettings.setFrameRate(VIDEO_FRAMERATE);
        videoSettings.setKeyFrameInterval(VIDEO_KEYFRAME_INTERVAL);
        videoSettings.setUseAutoFocus(VIDEO_USE_AUTOFOCUS);
        videoSettings.setUseTorch(VIDEO_USE_TORCH);
        videoSettings.setAspectRatio(ASPECT_RATIO);
        streamSettings.setHaveVideo(HAVE_VIDEO);
        streamSettings.setVideoSettings(videoSettings);
        
		streamSettings.setPreviewHolder(PREVIEW_HOLDER);
        
        AudioSettings audioSettings = new AudioSettings(AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE);
        streamSettings.setHaveAudio(HAVE_AUDIO);
        streamSettings.setAudioSettings(audioSettings);
        
		streamSettings.setLicense(LICENSE);

		streamSettings.setStreamUrl(STREAM_URL);
        streamSettings.setStreamName(STREAM_NAME);
        streamSettings.setAuthUser(AUTH_USER);
        streamSettings.setAuthPassword(AUTH_PASSWORD);
        streamSettings.setEventListener(EVENT_LISTENER);
		streamSettings.setAbcSettings(ABC_SETTINGS);
        createNanostreamStream(streamSettings);
	}
	
	/**
	 * Constructor to create nanoStream instance with custom video source type and video format
	 * 
	 * @deprecated replaced by {@link #nanoStream(nanoStreamSettings)}
	 * @param HAVE_VIDEO Indicates, if video will be present in the stream
	 * @param videoSource Video source used for encoding
	 * @param VIDEO_WIDTH Video width in pixels
	 * @param VIDEO_HEIGHT Video height in pixels
	 * @param VIDEO_BITRATE Video bitrate in bit per second
	 * @param VIDEO_FRAMERATE Video frame rate in fps
	 * @param VIDEO_KEYFRAME_INTERVAL key frame interval in seconds
     * @param VIDEO_USE_AUTOFOCUS use camera auto focus
     * @param VIDEO_USE_TORCH use camera torch
     * @param ASPECT_RATIO aspect ratio of video source
	 * @param PREVIEW_HOLDER SurfaceHolder for preview display, set to null for no preview
	 * @param HAVE_AUDIO Indicates, if audio will be present in the stream. Options for audio will be ignored, when set to false.
	 * @param AUDIO_CHANNELS Number of audio channels
	 * @param AUDIO_BITRATE audio bit rate in bit/second
	 * @param AUDIO_SAMPLE_RATE audio sample rate in hertz
	 * @param LICENSE License text
	 * @param STREAM_URL Rtmp URL for primary stream
	 * @param EVENT_LISTENER Listener for event notifications
	 * @param ABC_SETTINGS AdaptiveBitrateControlSettings used for automatically adapting bandwidth on poor network conditions
	 * @param LOG_SETTINGS LoggingSettings used for configure logging during application runtime
	 * @throws NanostreamException
	 */
	@Deprecated
	public nanoStream(
			boolean HAVE_VIDEO,
			VideoSourceType videoSource, 
			int VIDEO_WIDTH, 
			int VIDEO_HEIGHT, 
			int VIDEO_BITRATE,
			int VIDEO_FRAMERATE,
			int VIDEO_KEYFRAME_INTERVAL,
            boolean VIDEO_USE_AUTOFOCUS,
            boolean VIDEO_USE_TORCH,
            AspectRatio ASPECT_RATIO,
			SurfaceHolder PREVIEW_HOLDER,
			boolean HAVE_AUDIO,
			int AUDIO_CHANNELS,
			int AUDIO_BITRATE,
			int AUDIO_SAMPLE_RATE,
			String LICENSE,
			String STREAM_URL,
            String STREAM_NAME,
            String AUTH_USER,
            String AUTH_PASSWORD,
			NanostreamEventListener EVENT_LISTENER,
			AdaptiveBitrateControlSettings ABC_SETTINGS,
			Logging.LogSettings LOG_SETTINGS) throws NanostreamException {

		nanoStreamSettings streamSettings = new nanoStreamSettings();

        VideoSettings videoSettings = new VideoSettings();
        videoSettings.setVideoSourceType(videoSource);
        videoSettings.setResolution(new Resolution(VIDEO_WIDTH, VIDEO_HEIGHT));
        videoSettings.setBitrate(VIDEO_BITRATE);
        videoSettings.setFrameRate(VIDEO_FRAMERATE);
        videoSettings.setKeyFrameInterval(VIDEO_KEYFRAME_INTERVAL);
        videoSettings.setUseAutoFocus(VIDEO_USE_AUTOFOCUS);
        videoSettings.setUseTorch(VIDEO_USE_TORCH);
        videoSettings.setAspectRatio(ASPECT_RATIO);
        streamSettings.setHaveVideo(HAVE_VIDEO);
        streamSettings.setVideoSettings(videoSettings);
        
		streamSettings.setPreviewHolder(PREVIEW_HOLDER);
        AudioSettings audioSettings = new AudioSettings(AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE);
        streamSettings.setHaveAudio(HAVE_AUDIO);
        streamSettings.setAudioSettings(audioSettings);
        
		streamSettings.setLicense(LICENSE);

		streamSettings.setStreamUrl(STREAM_URL);
        streamSettings.setStreamName(STREAM_NAME);
        streamSettings.setAuthUser(AUTH_USER);
        streamSettings.setAuthPassword(AUTH_PASSWORD);
        streamSettings.setEventListener(EVENT_LISTENER);
		streamSettings.setAbcSettings(ABC_SETTINGS);
        streamSettings.setLogSettings(LOG_SETTINGS);
        createNanostreamStream(streamSettings);
	}
	
	/**
	 * Constructor to create nanoStream instance with custom video source type and video format
	 * 
	 * @deprecated replaced by {@link #nanoStream(nanoStreamSettings)}
	 * @param HAVE_VIDEO Indicates, if video will be present in the stream
	 * @param videoSource Video source used for encoding
	 * @param VIDEO_WIDTH Video width in pixels
	 * @param VIDEO_HEIGHT Video height in pixels
	 * @param VIDEO_BITRATE Video bitrate in bit per second
	 * @param VIDEO_FRAMERATE Video frame rate in fps
	 * @param VIDEO_KEYFRAME_INTERVAL key frame interval in seconds
     * @param VIDEO_USE_AUTOFOCUS use camera auto focus
     * @param VIDEO_USE_TORCH use camera torch
     * @param ASPECT_RATIO aspect ratio of video source
	 * @param PREVIEW_HOLDER SurfaceHolder for preview display, set to null for no preview
	 * @param HAVE_AUDIO Indicates, if audio will be present in the stream. Options for audio will be ignored, when set to false.
	 * @param AUDIO_CHANNELS Number of audio channels
	 * @param AUDIO_BITRATE audio bit rate in bit/second
	 * @param AUDIO_SAMPLE_RATE audio sample rate in hertz
	 * @param LICENSE License text
	 * @param STREAM_URL Rtmp URL for primary stream
	 * @param EVENT_LISTENER Listener for event notifications
	 * @param ABC_SETTINGS AdaptiveBitrateControlSettings used for automatically adapting bandwidth on poor network conditions
	 * @param LOG_SETTINGS LoggingSettings used for configure logging during application runtime
	 * @param SEND_RTMP indicates, if RTMP stream will be transmitted to server
	 * @param BACKUP_MP4 indicates, if mp4 recording will be started
	 * @param MP4_BACKUP_PATH defines location of mp4 recording
	 * @throws NanostreamException
	 */
	@Deprecated
	public nanoStream(
			boolean HAVE_VIDEO,
			VideoSourceType videoSource, 
			int VIDEO_WIDTH, 
			int VIDEO_HEIGHT, 
			int VIDEO_BITRATE,
			int VIDEO_FRAMERATE,
			int VIDEO_KEYFRAME_INTERVAL,
            boolean VIDEO_USE_AUTOFOCUS,
            boolean VIDEO_USE_TORCH,
            AspectRatio ASPECT_RATIO,
			SurfaceHolder PREVIEW_HOLDER,
			boolean HAVE_AUDIO,
			int AUDIO_CHANNELS,
			int AUDIO_BITRATE,
			int AUDIO_SAMPLE_RATE,
			String LICENSE,
			String STREAM_URL,
            String STREAM_NAME,
            String AUTH_USER,
            String AUTH_PASSWORD,
			NanostreamEventListener EVENT_LISTENER,
			AdaptiveBitrateControlSettings ABC_SETTINGS,
			Logging.LogSettings LOG_SETTINGS,
			boolean SEND_RTMP,
			boolean BACKUP_MP4,
			String MP4_BACKUP_PATH) throws NanostreamException {

		nanoStreamSettings streamSettings = new nanoStreamSettings();

        VideoSettings videoSettings = new VideoSettings();
        videoSettings.setVideoSourceType(videoSource);
        videoSettings.setResolution(new Resolution(VIDEO_WIDTH, VIDEO_HEIGHT));
        videoSettings.setBitrate(VIDEO_BITRATE);
        videoSettings.setFrameRate(VIDEO_FRAMERATE);
        videoSettings.setKeyFrameInterval(VIDEO_KEYFRAME_INTERVAL);
        videoSettings.setUseAutoFocus(VIDEO_USE_AUTOFOCUS);
        videoSettings.setUseTorch(VIDEO_USE_TORCH);
        videoSettings.setAspectRatio(ASPECT_RATIO);
        streamSettings.setHaveVideo(HAVE_VIDEO);
        streamSettings.setVideoSettings(videoSettings);
        
		streamSettings.setPreviewHolder(PREVIEW_HOLDER);
        AudioSettings audioSettings = new AudioSettings(AUDIO_CHANNELS, AUDIO_BITRATE, AUDIO_SAMPLE_RATE);
        streamSettings.setHaveAudio(HAVE_AUDIO);
        streamSettings.setAudioSettings(audioSettings);
        
		streamSettings.setLicense(LICENSE);

		streamSettings.setStreamUrl(STREAM_URL);
        streamSettings.setStreamName(STREAM_NAME);
        streamSettings.setAuthUser(AUTH_USER);
        streamSettings.setAuthPassword(AUTH_PASSWORD);
        streamSettings.setEventListener(EVENT_LISTENER);
		streamSettings.setAbcSettings(ABC_SETTINGS);
        streamSettings.setLogSettings(LOG_SETTINGS);
        streamSettings.setSendRtmp(SEND_RTMP);
        streamSettings.setRecordMp4(BACKUP_MP4);
        streamSettings.setMp4Path(MP4_BACKUP_PATH);
        
        createNanostreamStream(streamSettings);
	}

	/**
	 * This copies the settings into fields, logs them, and then creates the native stream, the
	 * encoders, the adaptive control and, for internal cameras, the camera. A null VideoSettings
	 * or AudioSettings keeps the field defaults: 640x480 at 15 fps and 500000 bit/s for video, and
	 * 1 channel at 64000 bit/s and 44100 Hz for audio.
	 */
	private void createNanostreamStream(nanoStreamSettings streamSettings) throws NanostreamException {
		mHaveVideo = streamSettings.isHaveVideo();
		if(streamSettings.getVideoSettings() != null) {
			mVideoSourceType = streamSettings.getVideoSettings().getVideoSourceType();
			mUseAutofocus = streamSettings.getVideoSettings().isUseAutoFocus();
			mUseTorch = streamSettings.getVideoSettings().isUseTorch();
			mVideoWidth = streamSettings.getVideoSettings().getResolution().getWidth();
			mVideoHeight = streamSettings.getVideoSettings().getResolution().getHeight();
			mVideoFPS = streamSettings.getVideoSettings().getFrameRate();
			mVideoBitrate = streamSettings.getVideoSettings().getBitrate();
			mVideoKeyFrameInterval = streamSettings.getVideoSettings().getKeyFrameInterval();
			mAspectRatio = streamSettings.getVideoSettings().getAspectRatio();
		}
		mPreviewHolder = streamSettings.getPreviewHolder();
		
		// determine video file bit rate based on width, height and frame rate
		int mp4Bitrate = (int) (0.15 * mVideoWidth * mVideoHeight * mVideoFPS);
		
		mHaveAudio = streamSettings.isHaveAudio();
		if(streamSettings.getAudioSettings() != null) {
			mAudioBitrate = streamSettings.getAudioSettings().getBitrate();
			mAudioChannels = streamSettings.getAudioSettings().getChannels();
			mAudioSampleRate = streamSettings.getAudioSettings().getSamplerate();
		}

		// Audio adaptation needs adaptive settings to be present. Null settings leave it disabled.
		ENABLE_ABC_AUDIO = streamSettings.getAbcSettings() != null && streamSettings.getAbcSettings().isAudioABCEnabled();
		mLogSettings = streamSettings.getLogSettings();
		mAbcSettings = streamSettings.getAbcSettings();
		mListener = streamSettings.getEventListener();
		mNanoStreamCapabilities = new Capabilities();
		mStreamUrl = streamSettings.getStreamUrl();
		mStreamName = streamSettings.getStreamName();
		mAuthUser = streamSettings.getAuthUser();
		mAuthPass = streamSettings.getAuthPassword();
		mSendRTMP = streamSettings.isSendRtmp();
		mRecordMP4 = streamSettings.isRecordMp4();
		mMp4RecordPath = streamSettings.getMp4Path();
		mLicense = streamSettings.getLicense();
		
		// log system information
        try
        {
            // Any exception while logging system information, including one from missing log
            // settings, is swallowed, and construction goes on.
            Logging.setApplicationLogLevel(mLogSettings.getLogLevel());

            String strSystemInfo = "System Info: ";
            strSystemInfo += "\n Manufacturer: " + android.os.Build.MANUFACTURER;
            strSystemInfo += "\n Brand: " + android.os.Build.BRAND;
            strSystemInfo += "\n Android: " + android.os.Build.VERSION.RELEASE;
            strSystemInfo += "\n OS: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
            strSystemInfo += "\n API Level: " + android.os.Build.VERSION.SDK;
            strSystemInfo += "\n Model: " + android.os.Build.MODEL;
            strSystemInfo += "\n Device: " + android.os.Build.DEVICE;
            strSystemInfo += "\n Product: " + android.os.Build.PRODUCT;
            strSystemInfo += "\n CPU: " + android.os.Build.CPU_ABI + " / " + android.os.Build.CPU_ABI2;
            strSystemInfo += "\n Board: " + android.os.Build.BOARD;
            strSystemInfo += "\n Id: " + android.os.Build.ID;
            strSystemInfo += "\n Hardware: " + android.os.Build.HARDWARE;
            strSystemInfo += "\n Serial: " + android.os.Build.SERIAL;
            strSystemInfo += "\n Fingerprint: " + android.os.Build.FINGERPRINT;
            strSystemInfo += "\n Display: " + android.os.Build.DISPLAY;
            strSystemInfo += "\n Stream SDK: " + Version.fullVersion;
            
            Logging.log(Logging.LogLevel.ERROR, this.getClass().getName(), strSystemInfo);
        }
        catch (Exception e) {}
        
        // log stream settings
		String strSettings = "nanoStream Initial Settings: ";
        strSettings += "\n Video Settings:";
		strSettings += "\n  Has Video: " + mHaveVideo;
		if(mHaveVideo){
		strSettings += "\n  Source Type: " + mVideoSourceType.toString();
		strSettings += "\n  Width: " + mVideoWidth;
		strSettings += "\n  Height: " + mVideoHeight;
		strSettings += "\n  Bitrate: " + mVideoBitrate;
		strSettings += "\n  Framerate: " + mVideoFPS;
		strSettings += "\n  Key Framerate: " + mVideoKeyFrameInterval;
		strSettings += "\n  use Autofocus: " + mUseAutofocus;
		strSettings += "\n  use Torch: " + mUseTorch;
		strSettings += "\n  aspect ratio: " + mAspectRatio.toString();
		if(mPreviewHolder != null) {
			strSettings += "\n  preview Holder: " + mPreviewHolder.toString();
		} else {
			strSettings += "\n  preview Holder: null";
		}
		}
		strSettings += "\n Audio Settings:";
		strSettings += "\n  Has Audio: " + mHaveAudio;
		if(mHaveAudio){
		strSettings += "\n  Channels: " + mAudioChannels;
		strSettings += "\n  Bitrate: " + mAudioBitrate;
		strSettings += "\n  Samplerate: " + mAudioSampleRate;
		}
		strSettings += "\n Stream Settings:";
		strSettings += "\n  Url: " + mStreamUrl;
		strSettings += "\n  Name: " + mStreamName;
		strSettings += "\n  User: " + mAuthUser;
		if(mAuthPass != null && !mAuthPass.isEmpty()){
			// The password is logged as one '*' per character. new char[n] holds n '\0'
			// characters, and each is replaced, so "abc" is logged as "***". A null or empty
			// password writes no line.
			strSettings += "\n  Passowrd: " + new String(new char[mAuthPass.length()]).replace("\0", "*");
		}
		if(mAbcSettings != null){
		strSettings += "\n Adaptive Bitrate Settings:";
		strSettings += "\n  Mode: " + mAbcSettings.GetMode().toString();
		strSettings += "\n  Minimum Bitrate: " + mAbcSettings.GetMinimumBitrate();
		strSettings += "\n  Maximum Bitrate: " + mAbcSettings.GetMaximumBitrate();
		strSettings += "\n  Minimum Framerate: " + mAbcSettings.GetMinimumFramerate();
		strSettings += "\n  Flush Buffer Threshold: " + mAbcSettings.GetFlushBufferThreshold();
		}
		if(mLogSettings != null){
		strSettings += "\n LogSettings:";
		strSettings += "\n  Enabled: " + mLogSettings.getLogEnabled();
		strSettings += "\n  DebugMode: " + mLogSettings.getDebugMode();
		strSettings += "\n  LogLevel: " + mLogSettings.getLogLevel();
		strSettings += "\n  Native LogLevel: " + mLogSettings.getNativeLogLevel();
		strSettings += "\n  FileName: " + mLogSettings.getLogFileName();
		strSettings += "\n  Path: " + mLogSettings.getLogPath();
		}
        strSettings += "\n Send RTMP: " + mSendRTMP;
        strSettings += "\n Record Mp4: " + mRecordMP4;
        strSettings += "\n \tPath: " + mMp4RecordPath;
        
		Logging.log(Logging.LogLevel.ERROR, this.getClass().getName(), strSettings);
		
		/* Only one instance may exist at a time */
		if(mVideoEncoder != null || mAudioEncoder != null || mRtmpStream != null || mVideoSource != null) {
			// Encoders, the video source and the RTMP stream are static fields, so a second
			// nanoStream is refused while any of them is still set. release() clears them, and
			// that is what lets a new instance be created afterwards. This check runs only after
			// the settings were copied and logged, so a refused instance has already written its
			// log output and replaced the static log settings.
			throw new RuntimeException(new IllegalAccessException("Cannot create more than one instance!"));
		}

		// With neither video nor audio, no RTMP stream is created, and start() later fails with
		// code 1.
		if(mHaveVideo || mHaveAudio) {
			mRtmpStream = new RTMPStream();
			int result = 0;
			try {
				String logPath = mLogSettings.getLogPath() + "/" + mLogSettings.getLogFileName();
				// The send and record flags go to the native layer as 1 or 0. The log file path is
				// built as logPath + "/" + logFileName.
				result = mRtmpStream.Create(mLicense, logPath, mLogSettings.getNativeLogLevel(), mLogSettings.getLogEnabled(), mSendRTMP ? 1 : 0, mRecordMP4 ? 1 : 0);
			} catch (Exception e) {
				// Missing log settings or a throwing Create leave the native stream uncreated.
				result = nanoResults.N_NOT_INITIALIZED;
			}
			
			// Result 102 still counts as success, but mp4 recording is switched off for this
			// instance. PrepareMp4 and the second video encoder below are then skipped, and
			// init(), start() and the rotation calls leave the mp4 encoder alone.
			if(result == 102) {
				mRecordMP4 = false; // let nanoStream continue as rtmp-streaming without mp4-recording
			}
			
			// Only 0, 101 and 102 count as success. Any other code clears both media flags and the
			// stream reference before throwing, so the failed instance holds no RTMP stream.
			if(result == 0 || 102 == result || 101 == result) {
				//success
			} else {
				mHaveVideo = false;
				mHaveAudio = false;
				mRtmpStream = null;
				throw new NanostreamException(result, nanoResults.GetDescription(result));
			}

			// For RATIO_16_9 the RTMP stream is prepared with the height from
			// VideoEncoder.getCroppedHeight. Other ratios keep the configured height. start()
			// later replaces width and height with the encoder's computed output size whenever one
			// is returned.
			int real_height = mVideoHeight;
			if(mAspectRatio.compare(AspectRatio.RATIO_16_9)) {
				real_height = VideoEncoder.getCroppedHeight(mVideoWidth, mVideoHeight);
			}
			mRtmpStream.Prepare(
					mStreamUrl, 
					mStreamName, 
					mHaveVideo, mVideoWidth, real_height, mVideoFPS, mVideoBitrate,
					mHaveAudio, mAudioSampleRate, mAudioBitrate, mAudioChannels,
					mAuthUser, mAuthPass,
                    mSendRTMP, mRecordMP4, mMp4RecordPath, this);
			if(mRecordMP4) {
				// The mp4 output is prepared with the configured, uncropped width and height and
				// the derived mp4 bitrate, not with real_height.
				mRtmpStream.PrepareMp4(mMp4RecordPath, mVideoWidth, mVideoHeight, mVideoFPS, mp4Bitrate);
			}
		}

        if(mHaveAudio) {
            mAudioEncoder = new AudioEncoder(mAudioChannels, mAudioBitrate, mAudioSampleRate);
        }
		if(mHaveVideo) {
		    mVideoEncoder = new VideoEncoder(mVideoWidth, mVideoHeight, mVideoBitrate, mVideoFPS, mVideoKeyFrameInterval, mAspectRatio);
			mVideoEncoder.enableRtmp(true);
			if(mRecordMP4) {
			    // The mp4 encoder uses its own bitrate of 0.15 bit per pixel per frame. It does
			    // not depend on the RTMP bitrate, and adaptive bitrate changes never reach it.
			    // With the defaults 640x480 at 15 fps this is 0.15 * 640 * 480 * 15 = 691200
			    // bit/s.
			    mVideoEncoderMp4 = new VideoEncoder(mVideoWidth, mVideoHeight, mp4Bitrate, mVideoFPS, mVideoKeyFrameInterval, mAspectRatio);
			    mVideoEncoderMp4.enableMp4(true);
			}
		}
		
		if(mHaveVideo && mAbcSettings != null) {
			// The audio bitrate is passed as 0 when the stream has no audio.
			mAbcControl = new AdaptiveBitrateControl(mAbcSettings, mVideoBitrate, mHaveAudio ? mAudioBitrate : 0, mVideoFPS);
		}
		
		// EXTERNAL sources are not created here; setVideoSource attaches them.
		if (mHaveVideo && (mVideoSourceType == VideoSourceType.INTERNAL_BACK || mVideoSourceType == VideoSourceType.INTERNAL_FRONT)) {
			setDefaultVideoSource();
		} 
		
		// CREATED is set only at the very end. If anything above throws, state stays null.
		state = EncoderState.CREATED;
    }
	
	/**
	 * Set actual VideoSource that will be used for encoding and streaming
	 * 
	 * @param vSource Video source object, preferably VideoSource created by nanoStream
	 * @throws NanostreamException 
	 */
    public void setVideoSource(NanostreamCameraVideoSource vSource) throws NanostreamException {
    	Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "setVideoSource NanostreamCameraVideoSource");
    	// A source must report a format (otherwise 22), and that format must be raw NV21
    	// (otherwise 21). The first source set is kept: later calls do not replace it, but they
    	// still pass the current source type to the encoders.
    	if(vSource.getVideoFormat() == null) {
    		throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));
    	} else if(vSource.getVideoFormat().getEncoding() != NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21) {
    		throw new NanostreamException(nanoResults.N_WRONG_VIDEO_FORMAT, nanoResults.GetDescription(nanoResults.N_WRONG_VIDEO_FORMAT));
    	}
    	
    	// This overload adopts the camera source only when a video encoder exists.
    	if(mVideoSource == null && mVideoEncoder != null) {
    		mVideoSource = vSource;
    	}
    	if(mVideoEncoder != null) {
    		mVideoEncoder.setVideoSourceType(mVideoSourceType);
    	}
    	if(mVideoEncoderMp4 != null) {
    		mVideoEncoderMp4.setVideoSourceType(mVideoSourceType);
    	}
    	Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "VideoSource Format: " + vSource.getVideoFormat().toString());
    }
    
    /**
	 * Set actual VideoSource that will be used for encoding and streaming
	 * 
	 * @param vSource Video source object, preferably VideoSource created by nanoStream
	 * @throws NanostreamException 
	 */
    public void setVideoSource(NanostreamVideoSource vSource) throws NanostreamException {
    	Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "setVideoSource NanostreamVideoSource");
    	if(vSource.getVideoFormat() == null) {
    		throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));
    	} else if(vSource.getVideoFormat().getEncoding() != NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21) {
    		throw new NanostreamException(nanoResults.N_WRONG_VIDEO_FORMAT, nanoResults.GetDescription(nanoResults.N_WRONG_VIDEO_FORMAT));
    	}
    	
    	// Unlike the camera overload, this one adopts the source even when there is no video
    	// encoder.
    	if(mVideoSource == null) {
    		mVideoSource = vSource;
    	}
    	if(mVideoEncoder != null) {
    		mVideoEncoder.setVideoSourceType(mVideoSourceType);
    	}
    	if(mVideoEncoderMp4 != null) {
    		mVideoEncoderMp4.setVideoSourceType(mVideoSourceType);
    	}
    	Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "VideoSource Format: " + vSource.getVideoFormat().toString());
    }
    
    /**
	 * Release attached VideoSource that will be used for encoding and streaming
	 */
    public void releaseVideoSource() {
    	Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "releaseVideoSource");
    	// Both encoders are detached before the source is released. The reference is then cleared,
    	// so a new source can be set.
    	mVideoSource.removeVideoFrameCallback(mVideoEncoder);
    	mVideoSource.removeVideoFrameCallback(mVideoEncoderMp4);
    	mVideoSource.release();
    	mVideoSource = null;
    }
    
    /**
	 * Creates and starts the internal camera as VideoSource, if no VideoSource is set yet
	 */
    public void setDefaultVideoSource() {
    	Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "setDefaultVideoSource");
    	// The camera is created and started at once, so the preview runs before start(). Nothing
    	// happens here if a source is already set.
    	if(mVideoSource == null) {
			mVideoSource = new nanoCamera(mVideoSourceType, mVideoWidth, mVideoHeight, mVideoFPS, mPreviewHolder, mUseAutofocus, mUseTorch);
			mVideoSource.startVideoSource();
    	}
    	if(mVideoEncoder != null) {
    		mVideoEncoder.setVideoSourceType(mVideoSourceType);
    	}
    	if(mVideoEncoderMp4 != null) {
    		mVideoEncoderMp4.setVideoSourceType(mVideoSourceType);
    	}
    }

	/**
	 * Initializes the encoders with the RTMP stream
	 * 
	 * @throws NanostreamException
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 */
    public void init() throws NanostreamException, IllegalArgumentException, IllegalStateException {
    	// The mp4 encoder is initialized only if recording is still enabled after the native
    	// stream was created.
    	if(mHaveVideo) mVideoEncoder.init(mRtmpStream);
    	if(mHaveVideo && mRecordMP4) mVideoEncoderMp4.init(mRtmpStream);
    	if(mHaveAudio) mAudioEncoder.init(mRtmpStream);
    	state = EncoderState.INITIALIZED;
    }

    /**
     * Starts encoding and streaming
     * 
     * @throws NanostreamException
     */
    public void start() throws NanostreamException {
		if(mAbcControl != null) {
			mAbcControl.Reset(mAbcSettings);
		}
		
		// The result stays 1 when no RTMP stream exists, so start() then throws with code 1.
		int result = 1;

		// All four objects must exist to size the stream from the source format. If any of them is
		// missing, both video encoders are released and cleared, and the stream continues without
		// video.
		if(mHaveVideo && mVideoSource != null && mVideoEncoder != null && mRtmpStream != null) { 
			Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "Prepare VideoEncoder and RTMPStream");
			NanostreamVideoSource.VideoFormat videoFormat = mVideoSource.getVideoFormat();
			if(videoFormat == null) {
				throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));
			}
			// The input size comes from the source's actual format, not from the configured width
			// and height. The RTMP stream takes the encoder's computed output size, and it does so
			// before Init runs.
			mVideoEncoder.setInputResolution(videoFormat.getWidth(), videoFormat.getHeight());
			Resolution outputResolution = mVideoEncoder.calculateOutputResolution(videoFormat.getWidth(), videoFormat.getHeight());
			if(mVideoEncoderMp4 != null) {
				mVideoEncoderMp4.setInputResolution(videoFormat.getWidth(), videoFormat.getHeight());
				mVideoEncoderMp4.calculateOutputResolution(videoFormat.getWidth(), videoFormat.getHeight());
			}
			if(outputResolution != null) {
				mRtmpStream.setWidth(outputResolution.getWidth());
				mRtmpStream.setHeight(outputResolution.getHeight());
			}
		} else {
			if(mVideoEncoder != null) {
				mVideoEncoder.release();
				mVideoEncoder = null;
			}
			if(mVideoEncoderMp4 != null) {
				mVideoEncoderMp4.release();
				mVideoEncoderMp4 = null;
			}
		}
		
		// Init runs only after the output width and height have been set above.
		if(mRtmpStream != null) { 
			result = mRtmpStream.Init();
		}
		
		if(result == 0) { 
			// success
		} else {
			throw new NanostreamException(result, nanoResults.GetDescription(result));
		}
		
		// The video, mp4 and audio encoders all receive the same start time.
		long startedAt = System.currentTimeMillis();
		
		if (mHaveVideo && mVideoSource != null && mVideoEncoder != null) {
			NanostreamVideoSource.VideoFormat videoFormat = mVideoSource.getVideoFormat();
			if(videoFormat == null) {
				throw new NanostreamException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));
			}
			Logging.log(Logging.LogLevel.DEBUG, "nanoStream", "Start VideoEncoder and VideoSource");
			mVideoEncoder.setup(videoFormat);
		    mVideoEncoder.start(startedAt);
		    // Each encoder is registered as a frame callback before startVideoSource is called,
		    // and stop() removes them again. For internal cameras the source was already started
		    // during construction.
		    mVideoSource.addVideoFrameCallback(mVideoEncoder);
		    if(mRecordMP4) {
		    	mVideoEncoderMp4.setup(videoFormat);
		    	mVideoEncoderMp4.start(startedAt);
		    	mVideoSource.addVideoFrameCallback(mVideoEncoderMp4);
		    }
		    mVideoSource.startVideoSource();
		}
		if(mHaveAudio && mAudioEncoder != null) { 
			mAudioEncoder.start(startedAt);
		}
		
		// RUNNING is set only after every step succeeded. An exception above leaves the previous
		// state in place.
		state = EncoderState.RUNNING;
    }

    /**
     * Stops encoding and streaming of audio and video, closes rtmp-stream
     */
    public void stop() {
    	if(mHaveVideo && mVideoEncoder != null) {
    		mVideoEncoder.stop();
    	}
    	if(mHaveVideo && mRecordMP4 && mVideoEncoderMp4 != null) {
    		mVideoEncoderMp4.stop();
    	}
    	// Encoders are stopped first. They are then removed from the source's callbacks, and only
    	// then is the source stopped. start() registers them again.
    	if(mHaveVideo && mVideoSource != null) {
    		mVideoSource.removeVideoFrameCallback(mVideoEncoder);
    		mVideoSource.removeVideoFrameCallback(mVideoEncoderMp4);
    		mVideoSource.stopVideoSource();
    	}
    	if(mHaveAudio && mAudioEncoder != null) {
    		mAudioEncoder.stop();
    	}

		mRtmpStream.Close();
    	
		state = EncoderState.STOPPED;
    }
    
    /**
     * Releases all resources required by nanoStream
     */
    public void release() {
    	// stop() is called only from RUNNING. From CREATED, INITIALIZED or STOPPED, the resources
    	// are released directly.
    	if(state.equals(EncoderState.RUNNING)) stop();
    	if(mVideoEncoder != null) mVideoEncoder.release();
    	if(mVideoEncoderMp4 != null) mVideoEncoderMp4.release();
    	if(mAudioEncoder != null) mAudioEncoder.release();
    	if(mVideoSource != null) mVideoSource.release();
    	
    	// Clearing the static references is what lets the next nanoStream pass the single-instance
    	// check.
    	mVideoEncoderMp4 = null;
    	mVideoEncoder = null;
    	mAudioEncoder = null;
    	mVideoSource = null;
    	
    	// Close is called even when stop() has already closed the stream. An instance without
    	// audio and video, or one already released, holds no stream.
    	if(mRtmpStream != null) {
    	mRtmpStream.Close(); // Make sure RTMP Stream is closed
		mRtmpStream.Release();
		mRtmpStream = null;
    	}
    }

    /**
     * Apply specific device properties to current encoder
     * @param deviceProperties recommended settings for the selected device
     * @throws IllegalStateException
     */
    public void setDeviceProperties(DeviceProperties deviceProperties) throws IllegalStateException {
        if(mHaveVideo) {
            if(mVideoEncoder == null) {
                throw new IllegalStateException(new NullPointerException("Encoder not initialized"));
            }
            mVideoEncoder.setDeviceProperties(deviceProperties);
        }
    }
    
    /**
     * Check, if nanoStream is in a specific state
     * @param e EncoderState
     * @return true, if running in the given state
     */
    public boolean hasState(EncoderState e) {
    	return e.equals(state);
    }
    
    /**
     * Switches between {@link VideoSourceType} INTERNAL_BACK and INTERNAL_FRONT. Camera preview will automatically be updated.
     * 
     * @throws NanostreamException 
     */
    public void rotateCamera() throws NanostreamException {
        // Switching needs video and a nanoCamera source; anything else fails with 501. Only
        // INTERNAL_BACK and INTERNAL_FRONT are toggled, and any other source type stays as it is.
        if(!mHaveVideo || mVideoSource == null || !(mVideoSource instanceof nanoCamera)) {
        	throw new NanostreamException(nanoResults.N_NOT_A_INTERNAL_SDK_CAMERA, nanoResults.GetDescription(nanoResults.N_NOT_A_INTERNAL_SDK_CAMERA));
        }
        
        // A switch is allowed while not running, or while running if the camera permits on-the-fly
        // switching. Otherwise it fails with 500.
        if(((nanoCamera) mVideoSource).isOnTheFlyCameraSwitchingAllowed() || !hasState(EncoderState.RUNNING)) {
        	if (mVideoSourceType == VideoSourceType.INTERNAL_BACK) {
        		mVideoSourceType = VideoSourceType.INTERNAL_FRONT;
        	} else if (mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
        		mVideoSourceType = VideoSourceType.INTERNAL_BACK;
        	}

        	Rotation stream = mStreamRotation;
        	int previewVal = mPreviewRotation.getDegrees();
        	// On devices whose Build.DEVICE is "shamu", stream and preview rotation are recomputed
        	// for the camera just selected. The front camera adds 180 degrees to the preview for
        	// every stream rotation except 180, and it swaps 0 and 180 for the stream. The preview
        	// sum is reduced modulo 360; for example, 270 + 180 = 450 becomes 90.
        	if(android.os.Build.DEVICE.equals("shamu")) { // XXX Device specific fix
	        	if(mStreamRotation == Rotation.ROTATION_0) {
	        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
	        			stream = Rotation.ROTATION_180;
	        			previewVal += Rotation.ROTATION_180.getDegrees();
	        		}
	        	} else if(mStreamRotation == Rotation.ROTATION_180) {
	        	    if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
	        			stream = Rotation.ROTATION_0;
	        		} else {
	        			stream = Rotation.ROTATION_180;
	        		}
	        	} else if(mStreamRotation == Rotation.ROTATION_90) {
	        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
	        			previewVal += Rotation.ROTATION_180.getDegrees();
	        		}
	        		stream = Rotation.ROTATION_90;
	        	} else if(mStreamRotation == Rotation.ROTATION_270) {
	        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
	        			previewVal += Rotation.ROTATION_180.getDegrees();
	        		}
	        		stream = Rotation.ROTATION_270;
	        	}
				((NanostreamCameraVideoSource) mVideoSource).setCameraOrientation(previewVal % 360);
				mVideoEncoder.setRotation(stream);
				if(mRecordMP4) {
					mVideoEncoderMp4.setRotation(stream);
				}
        	} else { // Default
        		// On other devices only 90 and 270 are adjusted: the front camera gets the
        		// opposite quarter turn, so 90 becomes 270 and 270 becomes 90. For 0 and 180 the
        		// encoder rotation is left as it was, and on this path the preview orientation is
        		// never touched.
        		if(mStreamRotation == Rotation.ROTATION_90) {
	        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
	        			stream = Rotation.ROTATION_270;
	        		}
	        		mVideoEncoder.setRotation(stream);
	        		if(mRecordMP4) {
	        			mVideoEncoderMp4.setRotation(stream);
	        		}
	        	} else if(mStreamRotation == Rotation.ROTATION_270) {
	        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
	        			stream = Rotation.ROTATION_90;
	        		}
	        		mVideoEncoder.setRotation(stream);
	        		if(mRecordMP4) {
	        			mVideoEncoderMp4.setRotation(stream);
	        		}
	        	}
        	}
        	
	        ((nanoCamera) mVideoSource).rotateCamera();
			// The encoders are told the new source type only after the camera itself has switched.
			// The mp4 encoder is updated only while recording.
			mVideoEncoder.setVideoSourceType(mVideoSourceType);
			if(mRecordMP4) {
				mVideoEncoderMp4.setVideoSourceType(mVideoSourceType);
			}
        } else {
        	throw new NanostreamException(nanoResults.N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES, nanoResults.GetDescription(nanoResults.N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES));
        }
    }

    @SuppressLint("UseValueOf")
	@Override
    public void onNanostreamEvent(NanostreamEvent event)
    {
		if(event.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS)
		{
			// mAbcControl exists only when the instance has video and was built with adaptive
			// bitrate settings, so audio-only streams skip this block.
			if(mAbcSettings != null && mAbcControl != null)
			{
		        switch(mAbcSettings.GetMode())
		        {
		        	case FRAME_DROP:
		        	{
						//bitrate
						int recbitrate = mAbcControl.GetRecommendedBitrate(event);
						
						//framerate
						mAbcControl.GetRecommendedFramerate(recbitrate);
		        		break;
		        	}	
		        	case QUALITY_DEGRADE_AND_FRAME_DROP:
		        	{		
						//bitrate
						int recbitrate = mAbcControl.GetRecommendedBitrate(event);
						
						//framerate
						int recframerate = mAbcControl.GetRecommendedFramerate(recbitrate);
					
						if(recframerate != 0 && recbitrate != 0)
						{
							Logging.log(Logging.LogLevel.ERROR, this.getClass().getName(), mAbcSettings.GetMode().name() + ": RecBitrate: " + String.valueOf(recbitrate));
							Logging.log(Logging.LogLevel.ERROR, this.getClass().getName(), mAbcSettings.GetMode().name() + ": RecFramerate:" + String.valueOf(recframerate));
					
							// Negative recommendations are logged above but not applied. Only
							// positive values flush the buffer and start a settings thread.
							if(recframerate > 0)
							{
								// The RTMP buffer is flushed before the new settings thread
								// starts, and only when the control reports that a flush is
								// wanted.
								if(mRtmpStream != null && mAbcControl.GetFlushBuffer())
								mRtmpStream.FlushBuffer();
								
								ApplySettingsRunnable abcr = null;
								// With audio adaptation enabled, the frame rate is passed as 0 and
								// not forced, so even in this combined mode only the video and
								// audio bitrates change.
								if(!ENABLE_ABC_AUDIO) {
									abcr = new ApplySettingsRunnable(recbitrate, recframerate , true);
								} else {
									int recaudio = mAbcControl.GetRecommendedAudioBitrate(event);
									abcr = new ApplySettingsRunnable(recbitrate, 0, false, recaudio);
								}
	
								// Each applied recommendation runs on its own new thread, so this
								// event callback returns without waiting for the encoders. The
								// threads are not joined, and nothing orders one against another.
								new Thread(abcr).start();
							}
						}
						
						break;
		        	}
		        	case QUALITY_DEGRADE:
		        	{
						//bitrate
						int recbitrate = mAbcControl.GetRecommendedBitrate(event);
						
						if(recbitrate != 0)
						{
							Logging.log(Logging.LogLevel.ERROR, this.getClass().getName(), mAbcSettings.GetMode().name() + ": RecBitrate: " + String.valueOf(recbitrate));
							
							// As in the combined mode, a negative bitrate is logged but not
							// applied. Here the frame rate is always passed as 0, so only bitrates
							// change.
							if(recbitrate > 0)
							{
								if(mRtmpStream != null && mAbcControl.GetFlushBuffer())
								mRtmpStream.FlushBuffer();
								
								ApplySettingsRunnable abcr = null;
								if(!ENABLE_ABC_AUDIO) {
									abcr = new ApplySettingsRunnable(recbitrate, 0, false);
								} else {
									int recaudio = mAbcControl.GetRecommendedAudioBitrate(event);
									abcr = new ApplySettingsRunnable(recbitrate, 0, false, recaudio);
								}
								
								new Thread(abcr).start();
							}
						}
						
						break;
		        	}
		        	default: 
		        	{
		        		break;
		        	}
		        }
			}
		}
		
		// Settings built without an event listener leave it null; events are then dropped.
		if(mListener == null) {
			return;
		}

		// RTMP events are forwarded as status info events with the current encoder settings
		if(event.GetType() == NanostreamEvent.TYPE_RTMP_STATISTICS)
		{
			// Type 1 events get here after the adaptive bitrate handling above. They are not
			// forwarded as they are: they are replaced by a type 2 event that carries GetParam3,
			// the scaled ratio, and the current video encoder bitrate and frame rate. Both of
			// those are 0 when there is no video encoder.
			long param1 = event.GetParam3();

			// This is GetParam2 / GetParam1 scaled by 100 * 100, so two decimal places survive the
			// conversion to long. For example, 50 / 200 gives 0.25 * 10000 = 2500. The division is
			// done in double, so a zero GetParam1 gives Infinity or NaN, which longValue turns
			// into Long.MAX_VALUE / Long.MIN_VALUE or 0.
			long param2 =  (long) ((((double)event.GetParam2()) / event.GetParam1()) * 100 * 100);

			long bitrate = 0;
			long fps = 0;

			if (mVideoEncoder != null) {
				bitrate = mVideoEncoder.BIT_RATE;
				fps = mVideoEncoder.FRAME_RATE;
			}

            mListener.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_QUALITY, 0, param1, param2, bitrate, fps));
		}
		else
		{
        	mListener.onNanostreamEvent(event); // other events are forwarded as they are
		}
		
    }

    /**
     * Nested class applying adaptive bitrate settings on a separate thread
     *
     */
    private class ApplySettingsRunnable implements Runnable
    {
    	private Integer m_framerate = null;
        private Integer m_bitrate = null;
        private Integer m_audioBitrate = null;
        private boolean m_forceframerate;

    	/**
    	 * A 0 value is stored as null instead of being passed on, so applySettings receives null
    	 * for every rate that was not recommended.
    	 */
    	public ApplySettingsRunnable(int bitrate, int framerate, boolean forceframerate)
    	{
    		if(framerate != 0)
    		m_framerate = framerate;
            
    		if(bitrate != 0)
    		m_bitrate = bitrate;
    		
    		m_forceframerate = forceframerate;
    	}
    	
    	public ApplySettingsRunnable(int bitrate, int framerate, boolean forceframerate, int audio_bitrate)
    	{
    		if(framerate != 0)
    		m_framerate = framerate;
            
    		if(bitrate != 0)
    		m_bitrate = bitrate;
    		
    		if(audio_bitrate != 0)
    		m_audioBitrate = audio_bitrate;
    		
    		m_forceframerate = forceframerate;
    	}
    	
		@Override
		public void run() {
	        // The encoders are read once, so release() clearing them meanwhile cannot null them here.
	        VideoEncoder videoEncoder = mVideoEncoder;
	        AudioEncoder audioEncoder = mAudioEncoder;
	        if(videoEncoder != null) {
	            videoEncoder.applySettings(m_bitrate, m_framerate, m_forceframerate);
	        }
	        // The audio bitrate is applied only when audio adaptation is enabled. With the
	        // three-argument constructor m_audioBitrate stays null.
	        if(ENABLE_ABC_AUDIO && audioEncoder != null) {
	        	audioEncoder.applySettings(m_audioBitrate);
	        }
		}
    }
	
	/**
	 * Getter method for the capabilities of the current video source
	 * @return Capabilities of nanoStream
	 */
	public Capabilities getCapabilities() {
		return mNanoStreamCapabilities;
	}

    /**
     * Enables or disables the camera torch if available on the system
     * @param isEnabled true to enable the camera torch, false to disable it
     */
    public void toggleTorch(boolean isEnabled) {
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	((NanostreamCameraVideoSource) mVideoSource).enableTorch(isEnabled);
        }
    }

    /**
     * Returns if camera torch if currently active
     */
    public boolean isTorchEnabled() {
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	return ((NanostreamCameraVideoSource) mVideoSource).isTorchEnabled();
        }
        return false;
    }
    
    /**
    * Mutes Audio for current stream
    */ 
    public void muteAudio() {
    	if(mHaveAudio && mAudioEncoder != null) {
    		mAudioEncoder.setMute(true);
    	}
    }
    
    /**
     * Unmutes Audio for current stream
     */
    public void unmuteAudio() {
    	if(mHaveAudio && mAudioEncoder != null) {
    		mAudioEncoder.setMute(false);
    	}
    }
    
    /**
     * Check if Audio is muted
     */
    public boolean isAudioMuted() {
    	if(mHaveAudio && mAudioEncoder != null) {
    		return mAudioEncoder.isMuted();
    	}
		return false;
    }
    
    /**
     * Resets the adaptive bitrate control with new settings and target values
     * @param abcSettings new adaptive bitrate settings
     * @param videoBitrate video bitrate
     * @param audioBitrate audio bitrate
     * @param desiredFramerate desired frame rate
     */
    public void updateAdaptiveBitrateParameter(
			AdaptiveBitrateControlSettings abcSettings,
			int videoBitrate,
			int audioBitrate,
			int desiredFramerate
			)
    {
		// mAbcControl is created only for instances with video and adaptive settings.
		if(mAbcControl != null) {
			mAbcControl.Reset(abcSettings, videoBitrate, audioBitrate, desiredFramerate );
		}
    }
    
    /**
     * Change some video parameter for the current stream. Encoder must be initialized to do so.
     */
    public void updateVideoParameter(int width, int height, int bitrate, int rate) {
    	if(mHaveVideo && mVideoEncoder != null) {
    		// stop() sets the state to STOPPED, so the re-init below runs only when this is called
    		// in INITIALIZED. After changing a running stream, init() and start() have to be
    		// called again.
    		if(state == EncoderState.RUNNING) {
    			stop();
    		}
    		mVideoEncoder.update(width, height, bitrate, rate);
    		if(state == EncoderState.INITIALIZED) {
    			mVideoEncoder.init(mRtmpStream);
    		}
    	}
    }
    
    /**
     * Change some audio parameter for the current stream. Encoder must be initialized to do so.
     */
    public void updateAudioParameter(int bitrate) {
    	if(mHaveAudio && mAudioEncoder != null) {
    		if(state == EncoderState.RUNNING) {
    			stop();
    		} else if(state == EncoderState.INITIALIZED) {
    			mAudioEncoder.release();
    		}
    		mAudioEncoder.update(bitrate);
    		if(state == EncoderState.INITIALIZED) {
    			mAudioEncoder.init(mRtmpStream);
    		}
    	}
    }
    
    /**
     * Get estimated height of cropped video
     * @param oldWidth width of the video
     * @param oldHeight height of the video
     * @return height of cropped video
     */
    public static int getCroppedHeight(int oldWidth, int oldHeight) {
    	Log.d("getCroppedHeight", "old : " + oldWidth + "x" + oldHeight);
		return VideoEncoder.getCroppedHeight(oldWidth, oldHeight);
	}

    /**
     * Load or reset all stored camera settings - restores all stored camera capabilities (available frame rates and resolutions)
     *
     * @param storage Storage object, obtained from the getSharedPreferences() method on the app's Context
     * @param fpsID access ID used by Android's stored preferences
     * @param resolutionID access ID used by Android's stored preferences
     * @throws CameraAlreadyInUseException will be thrown if this method is called while the camera has already been accessed
     *
     * @see NanostreamCameraVideoSource
     */
    public static void loadCameraCapabilities(final SharedPreferences storage, final String fpsID, final String resolutionID) throws CameraAlreadyInUseException
    {
    	nanoCamera.loadCameraCapabilities(storage, fpsID, resolutionID);
    }

    /**
	 * Getter method for logging settings
	 * @return Returns class LoggingSettings
	 */
    public static Logging.LogSettings getLogSettings() {
    	// The log settings are static, so this returns the settings of the most recently
    	// constructed instance, including one refused by the single-instance check.
    	return mLogSettings;
    }
    
    /**
     * Increment camera zoom by one
     */
    public void zoomIn() {
        // This steps the zoom by one. Range limits are left to the camera source.
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	((NanostreamCameraVideoSource) mVideoSource).setZoom( ((NanostreamCameraVideoSource) mVideoSource).getZoom() + 1);
        }
    }
    
    /**
     * Decrement camera zoom by one
     */
    public void zoomOut() {
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	((NanostreamCameraVideoSource) mVideoSource).setZoom( ((NanostreamCameraVideoSource) mVideoSource).getZoom() - 1);
        }
    }

    /**
     * Returns if camera supports zoom
     * 
     * @return true if zoom is supported, false if not.
     */
    public boolean hasZoom() {
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	return ((NanostreamCameraVideoSource) mVideoSource).isZoomSupported();
        }
        return false;
    }
    
    /**
     * Check supported zoom ratios
     * @return List of supported zoom ratios or null if the video source is no camera
     */
    public List<Integer> getZoomRatios() {
        // The result is null, not an empty list, when the source is not a camera.
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	return ((NanostreamCameraVideoSource) mVideoSource).getZoomRatios();
        }
        return null;
    }    

    /**
     * Get maximum supported zoom factor
     * <p> Can be used with the {@link #setZoom(int)} method to create a custom zoom slider in the application </p>
     * @return 0 if not supported, maximum zoom factor if supported
     */
    public int getMaxZoomFactor() {
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	return ((NanostreamCameraVideoSource) mVideoSource).getMaxZoomFactor();
        }
        return 0;
    }

    /**
     * Get current zoom
     * @return current zoom or zero if not supported
     */
    public int getZoom() {
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	return ((NanostreamCameraVideoSource) mVideoSource).getZoom();
        }
        return 0;
    }

    /**
     * Set current zoom
     * @param zoom zoom factor
     * @return result of the video source, zero if the video source is no camera
     */
    public int setZoom(final int zoom) {
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	return ((NanostreamCameraVideoSource) mVideoSource).setZoom(zoom);
        }
        return 0;
    }

    /**
     * Returns if focus is supported
     * @return true, if focus is supported
     */
    public boolean isFocusSupported() {
        // ENABLE_FOCUS_LOCK is only ever true, so the result depends only on the camera reporting
        // at least one focus area.
        if(ENABLE_FOCUS_LOCK && mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	if(((NanostreamCameraVideoSource)mVideoSource).getMaxNumberOfFocusAreas() > 0) {
        		return true;
        	} else {
        		return false;
        	} 
        }
        return false;
    }
    
    /**
     * Function to request camera focus and measure exposure at touch event.
     * 
     * @param viewWidth The width of the focus area.
     * @param viewHeight The height of the focus area.
     * @param fromSmallest Multiple of area size to define area of focus.
     * @param x The event's x coordinate from MotionEvent.
     * @param y The event's y coordinate from MotionEvent.
     * @param previewWidth The width of the preview.
     * @param previewHeight The height of the preview.
     * @param meteringWeight Weight of exposure
     */
    public void setFocusArea(int viewWidth, int viewHeight, final float fromSmallest, final int x, final int y, int previewWidth, int previewHeight, final int meteringWeight) {
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	((NanostreamCameraVideoSource) mVideoSource).setFocusArea(viewWidth, viewHeight, fromSmallest, x, y, previewWidth, previewHeight, meteringWeight);
        }
    }
    
    /**
     * Function to request camera focus lock and measure exposure at touch event.
     * 
     * @param viewWidth The width of the focus area.
     * @param viewHeight The height of the focus area.
     * @param fromSmallest Multiple of area size to define area of focus.
     * @param x The event's x coordinate from MotionEvent.
     * @param y The event's y coordinate from MotionEvent.
     * @param previewWidth The width of the preview.
     * @param previewHeight The height of the preview.
     * @param meteringWeight Weight of exposure
     */
    public void setFocusLockArea(int viewWidth, int viewHeight, final float fromSmallest, final int x, final int y, int previewWidth, int previewHeight, final int meteringWeight) {
        if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
        	((NanostreamCameraVideoSource) mVideoSource).setFocusLockArea(viewWidth, viewHeight, fromSmallest, x, y, previewWidth, previewHeight, meteringWeight);
        }
    }

    /**
     * Adds a Listener to the focus callback list
     * <p> If the video source is a camera, changes in focus state, will be informed via this callback </p>
     * @param focusCallback FocusCallback used to get the current focus state
     */
    public void addFocusCalback(FocusCallback focusCallback) {
        if(mVideoSource != null && mVideoSource instanceof nanoCamera) {
        	((nanoCamera) mVideoSource).addFocusCallback(focusCallback);
        }
    }
    
    /**
     * Removes a Listener from the focus callback list
     * <p> If the video source is a camera, changes in focus state, will be informed via this callback </p>
     * @param focusCallback FocusCallback used to get the current focus state
     */
    public void removeFocusCalback(FocusCallback focusCallback) {
        if(mVideoSource != null && mVideoSource instanceof nanoCamera) {
        	((nanoCamera) mVideoSource).removeFocusCallback(focusCallback);
        }
    }
    
    
    /**
     * will set the rotation of the camera preview and stream (if not streaming while this method call)
     *
     * @param streamRotation - Used to modify the orientation of the pixels within the frame so that when it is streamed and displayed it appears correct
     * @return true if rotation is successfully set, false otherwise
     */
    @Deprecated
    public boolean setCameraRotation(Rotation streamRotation) {
		return setRotation(streamRotation, Rotation.ROTATION_0);
	}
    
    /**
     * will set the rotation of the preview and stream (if not streaming while this method call)
     *
     * @param streamRotation - Used to modify the orientation of the pixels within the frame so that when it is streamed and displayed it appears correct. 0 degree is device in portrait, 90 degree is device in landscape, 180 degree is reverse portrait and 270 degree reverse landscape
     * @return true if rotation is successfully set, false otherwise
     */
    @Deprecated
    public boolean setRotation(Rotation streamRotation) {
		return setRotation(streamRotation, Rotation.ROTATION_0);
	}
    
    /**
     * will set the rotation of the preview and stream (if not streaming while this method call)
     *
     * @param streamRotation - Used to modify the orientation of the pixels within the frame so that when it is streamed and displayed it appears correct. 0 degree is device in portrait, 90 degree is device in landscape, 180 degree is reverse portrait and 270 degree reverse landscape
     * @param previewRotation - Used to modify the orientation of the pixels within the frame so that when it is previewed and displayed it appears correct.
     * @return true if rotation is successfully set, false otherwise
     */
    @Deprecated
    public boolean setRotation(Rotation streamRotation, Rotation previewRotation) {
    	boolean isRotationSet = false;
    	
        // Rotation is refused without video or while running. The second check refuses quarter
        // turns only if ENABLE_VIDEO_ROTATE_90_270 is false, and this class only ever sets it to
        // true.
        if(!mHaveVideo || hasState(EncoderState.RUNNING)) {
        	isRotationSet = false;
        } else if(!ENABLE_VIDEO_ROTATE_90_270 && (streamRotation == Rotation.ROTATION_90 || streamRotation == Rotation.ROTATION_270)) {
        	isRotationSet = false;
        } else {
        	// Only the four quarter-turn values are accepted. Any other value leaves the stored
        	// rotations unchanged and returns false.
        	if (Rotation.ROTATION_0 == streamRotation
					|| Rotation.ROTATION_90 == streamRotation
					|| Rotation.ROTATION_180 == streamRotation
					|| Rotation.ROTATION_270 == streamRotation) {
				// The requested rotations are stored unchanged. Only the local streamRotation is
				// adjusted for device and camera, so rotateCamera and setStreamRotation work from
				// the requested value.
				mStreamRotation = streamRotation;
				mPreviewRotation = previewRotation;
				
	        	int preview = previewRotation.getDegrees();
	        	// This applies the same "shamu" adjustment as rotateCamera, with one difference:
	        	// here the back camera at 180 also adds 180 to the preview.
	        	if(android.os.Build.DEVICE.equals("shamu")) { // XXX Device specific fix
		        	if(mStreamRotation == Rotation.ROTATION_0) {
		        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
		        			streamRotation = Rotation.ROTATION_180;
		        			preview += Rotation.ROTATION_180.getDegrees();
		        		}
		        	} else if(mStreamRotation == Rotation.ROTATION_180) {
		        	    if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
		        			streamRotation = Rotation.ROTATION_0;
		        		} else {
		        			streamRotation = Rotation.ROTATION_180;
		        			preview += Rotation.ROTATION_180.getDegrees();
		        		}
		        	} else if(mStreamRotation == Rotation.ROTATION_90) {
		        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
		        			preview += Rotation.ROTATION_180.getDegrees();
		        		}
		        	} else if(mStreamRotation == Rotation.ROTATION_270) {
		        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
		        			preview += Rotation.ROTATION_180.getDegrees();
		        		}
		        	}
	        	} else { // Default
	        		// The encoders are set again further down with the same value, so for 90 and
	        		// 270 the block below repeats this assignment.
	        		if(mStreamRotation == Rotation.ROTATION_90) {
		        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
		        			streamRotation = Rotation.ROTATION_270;
		        		}
		        		mVideoEncoder.setRotation(streamRotation);
		        		if(mRecordMP4) {
		        			mVideoEncoderMp4.setRotation(streamRotation);
		        		}
		        	} else if(mStreamRotation == Rotation.ROTATION_270) {
		        		if(mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
		        			streamRotation = Rotation.ROTATION_90;
		        		}
		        		mVideoEncoder.setRotation(streamRotation);
		        		if(mRecordMP4) {
		        			mVideoEncoderMp4.setRotation(streamRotation);
		        		}
		        	}
	        	}
	        	
	        	// The result is true if at least one of camera orientation, RTMP encoder or mp4
	        	// encoder was updated. With no camera source and no encoder it returns false, even
	        	// though the rotations were stored.
	        	if(mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
	        		((NanostreamCameraVideoSource)mVideoSource).setCameraOrientation(preview % 360);
	        		isRotationSet = true;
	        	}
	        	if(mVideoEncoder!=null) { 
					mVideoEncoder.setRotation(streamRotation); 
					isRotationSet = true;
				}
	        	if(mRecordMP4 && mVideoEncoderMp4!=null) { 
					mVideoEncoderMp4.setRotation(streamRotation); 
					isRotationSet = true;
				}
			}
        }
    	return isRotationSet;
	}
    
    /**
     * will set the rotation of the stream (if not streaming while this method call)
     *
     * @param streamRotation - Used to modify the orientation of the pixels within the frame so that when it is streamed and displayed it appears correct. 0 degree is device in portrait, 90 degree is device in landscape, 180 degree is reverse portrait and 270 degree reverse landscape
     * @return true if rotation is successfully set, false otherwise
     */
	public boolean setStreamRotation(Rotation streamRotation) {
		boolean isRotationSet = false;

		// Unlike setRotation, any Rotation value is accepted here. The result is true whenever
		// there is video and nothing is running, even if no encoder exists.
		if (mHaveVideo && !hasState(EncoderState.RUNNING)) {
			mStreamRotation = streamRotation;

			int preview = mPreviewRotation.getDegrees();
			if (android.os.Build.DEVICE.equals("shamu")) { // XXX Device specific fix
				if (mStreamRotation == Rotation.ROTATION_0) {
					if (mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
						streamRotation = Rotation.ROTATION_180;
						preview += Rotation.ROTATION_180.getDegrees();
					}
				} else if (mStreamRotation == Rotation.ROTATION_180) {
					if (mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
						streamRotation = Rotation.ROTATION_0;
					} else {
						streamRotation = Rotation.ROTATION_180;
						preview += Rotation.ROTATION_180.getDegrees();
					}
				} else if (mStreamRotation == Rotation.ROTATION_90) {
					if (mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
						preview += Rotation.ROTATION_180.getDegrees();
					}
				} else if (mStreamRotation == Rotation.ROTATION_270) {
					if (mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
						preview += Rotation.ROTATION_180.getDegrees();
					}
				}
				// automatically update the preview rotation
				if(preview != mPreviewRotation.getDegrees()){
	        		// preview is always a multiple of 90 at this point, so one of the four cases
	        		// matches. setPreviewRotation also stores the new value in mPreviewRotation.
	        		switch(preview % 360) {
                    case 0:
                    	setPreviewRotation(Rotation.ROTATION_0);
                    	break;
                    case 90:
                    	setPreviewRotation(Rotation.ROTATION_90);
                    	break;
                    case 180:
                    	setPreviewRotation(Rotation.ROTATION_180);
                    	break;
                    case 270:
                    	setPreviewRotation(Rotation.ROTATION_270);
                    	break;
	        		}
	        	}
			} else { // Default
				if (mStreamRotation == Rotation.ROTATION_90) {
					if (mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
						streamRotation = Rotation.ROTATION_270;
					}
					mVideoEncoder.setRotation(streamRotation);
					if (mRecordMP4) {
						mVideoEncoderMp4.setRotation(streamRotation);
					}
				} else if (mStreamRotation == Rotation.ROTATION_270) {
					if (mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
						streamRotation = Rotation.ROTATION_90;
					}
					mVideoEncoder.setRotation(streamRotation);
					if (mRecordMP4) {
						mVideoEncoderMp4.setRotation(streamRotation);
					}
				}
			}
			
			// This runs for every rotation, so 0 and 180 also reach the encoders here, whether or
			// not the adjustment above changed them.
			if (mVideoEncoder!=null) {
				mVideoEncoder.setRotation(streamRotation);
			}
			if (mRecordMP4 && mVideoEncoderMp4!=null) {
				mVideoEncoderMp4.setRotation(streamRotation);
			}
			isRotationSet = true;
		}
		return isRotationSet;
	}
	
	/**
     * will set the rotation of the preview
     *
     * @param previewRotation - Used to modify the orientation of the preview
     * @return true if rotation is successfully set, false otherwise
     */
	public boolean setPreviewRotation(Rotation previewRotation) {
		mPreviewRotation = previewRotation;
		int prev = mPreviewRotation.getDegrees();
		// On "shamu" the front camera gets another 180 degrees. For example, ROTATION_270 with the
		// front camera gives (270 + 180) % 360 = 90. The rotation is stored even when no camera
		// source exists, in which case the result is false.
		if(android.os.Build.DEVICE.equals("shamu")) { // XXX Device specific fix
			if (mVideoSourceType == VideoSourceType.INTERNAL_FRONT) {
				prev += 180;
			}
		}
		if (mVideoSource != null && mVideoSource instanceof NanostreamCameraVideoSource) {
			((NanostreamCameraVideoSource) mVideoSource).setCameraOrientation(prev % 360);
			return true;
		}
		return false;
	}
    
    /**
     * Set the aspect ratio while not streaming, only RATIO_4_3 is accepted
     * @param newAspectRatio new aspect ratio
     * @return true if the aspect ratio was set
     */
    public boolean setAspectRatio(AspectRatio newAspectRatio) {
        if(hasState(EncoderState.RUNNING)) {
        	return false;
        } 
        // Only RATIO_4_3 is accepted, and only with a video encoder. Any other value, including
        // RATIO_16_9, returns false and leaves the encoders unchanged.
        if(newAspectRatio == AspectRatio.RATIO_4_3 && mVideoEncoder != null) {
	    	mVideoEncoder.setAspectRatio(newAspectRatio);
	    	if(mRecordMP4) {
	    		mVideoEncoderMp4.setAspectRatio(newAspectRatio);
	    	}
	    	return true;
        } 
        return false;
    }
    
    public boolean isOnTheFlyCameraSwitchingAllowed() {
    	// The result is false for EXTERNAL sources and for sources other than nanoCamera.
    	if((mVideoSourceType.equals(VideoSourceType.INTERNAL_BACK) == true) || (mVideoSourceType.equals(VideoSourceType.INTERNAL_FRONT) == true)) {
    		if(mVideoSource != null && mVideoSource instanceof nanoCamera) {
    			return ((nanoCamera) mVideoSource).isOnTheFlyCameraSwitchingAllowed();
    		}
    	}
    	return false;
	}

	/**
	 * Take a snapshot from the streaming video frame
	 * @param snapshotCallback Callback for post rendering
	 */
	public void takeSnapshot(SnapshotCallback snapshotCallback) {
		if(mVideoEncoder != null) {
			mVideoEncoder.takeSnapshot(snapshotCallback);
		}
	}
	
	/**
	 * Adds an external VideoFrameCallback to nanoStream video frame callback list.
	 * 
	 * @param videoFrameCallback - VideoFrameCallback
	 * @return True if VideoSource available, False if not yet available.
	 */
	public Boolean addVideoFrameCallback(NanostreamVideoSource.VideoFrameCallback videoFrameCallback) {
		// The callback is registered on the current source only. A source attached later does not
		// receive it.
		if(mVideoSource != null) 
		{
			mVideoSource.addVideoFrameCallback(videoFrameCallback);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes an external VideoFrameCallback from nanoStream video frame callback list.
	 * 
	 * @param videoFrameCallback - VideoFrameCallback previously added with addVideoFrameCallback
	 */
	public void removeVideoFrameCallback(NanostreamVideoSource.VideoFrameCallback videoFrameCallback) {
		if(mVideoSource != null) 
		{
			mVideoSource.removeVideoFrameCallback(videoFrameCallback);
		}
	}
	
	/**
	 * Returns the VideoFormat of the initialized VideoSource
	 * 
	 * @return VideoFormat of VideoSource, null if not set
	 */
	public NanostreamVideoSource.VideoFormat getVideoSourceFormat()
	{
		return mVideoSource != null ? mVideoSource.getVideoFormat() : null;
		
	}
	
	/**
	 * Adds an external AudioLevelCallback to the AudioSource audio level callback list.
	 * 
	 * @param callback - AudioLevelCallback
	 * @return True if AudioEncoder available, False if not yet available.
	 */
	public boolean addAudioLevelCallback(NanostreamAudioSource.AudioLevelCallback callback) {
		// This works only while an audio encoder exists, which means construction with audio and
		// no release() since.
		if(mAudioEncoder != null) {
			mAudioEncoder.addAudioLevelCallback(callback);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes an external AudioLevelCallback from the AudioSource audio level callback list.
	 * 
	 * @param callback - AudioLevelCallback previously added with addAudioLevelCallback
	 */
	public void removeAudioLevelCallback(NanostreamAudioSource.AudioLevelCallback callback) {
		if(mAudioEncoder != null) {
			mAudioEncoder.removeAudioLevelCallback(callback);
		}
	}
	
	/**
	 * Adds an external AudioBufferCallback to the AudioSource audio buffer callback list.
	 * 
	 * @param callback - AudioBufferCallback
	 * @return True if AudioEncoder available, False if not yet available.
	 */
	public boolean addAudioBufferCallback(NanostreamAudioSource.AudioBufferCallback callback) {
		if(mAudioEncoder != null) {
			mAudioEncoder.addAudioBufferCallback(callback);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes an external AudioBufferCallback from the AudioSource audio buffer callback list.
	 * 
	 * @param callback - AudioBufferCallback previously added with addAudioBufferCallback
	 */
	public void removeAudioBufferCallback(NanostreamAudioSource.AudioBufferCallback callback) {
		if(mAudioEncoder != null) {
			mAudioEncoder.removeAudioBufferCallback(callback);
		}
	}	
	
	/**
	 * Returns the nanoAudioFormat of the initialized AudioSource
	 * 
	 * @return nanoAudioFormat of AudioSource, null if not set
	 */
	public NanostreamAudioSource.nanoAudioFormat getAudioSourceFormat()
	{
		return mAudioEncoder != null ? mAudioEncoder.getAudioFormat() : null;
		
	}

	
}
