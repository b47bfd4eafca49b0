/*
 * Java side of a native sender that can push media over RTMP, write an MP4 backup, or both.
 * Prepare stores connection, encoding, authentication and recording settings, and PrepareMp4 can
 * add separate video settings for the MP4. Init hands the settings to nInitRtmp and nInitMp4
 * according to the send and backup flags. Native methods then accept video and audio data and
 * frame-conversion work, while StatisticsCallback and StatusCallback wrap their arguments in
 * NanostreamEvent objects for the listener. The update methods change stored parameters, and
 * updateResolution reruns the full Init with them.
 */
package net.dortavo.rtmp.jni;

import android.util.Log;

import java.nio.ByteBuffer;

import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;

public class RTMPStream {

    /**
     * Set only by PrepareMp4 and never cleared; when true, the no-argument Init gives nInitMp4 the
     * Mp4-suffixed video settings instead of the RTMP ones.
     */
    private boolean mp4Prepared = false;
    private boolean isPrepared = false;

    // prepared data
    private String m_strUri;
    private String m_strStreamname;
    private boolean m_bHaveVideo;
    private boolean m_bHaveAudio;
    /**
     * Together with m_bSendRtmp, selects which native init calls run; either, both or neither may
     * be set.
     */
    private boolean m_bBackupMp4;
    private boolean m_bSendRtmp;
    private int m_iVideoWidth;
    private int m_iVideoWidthMp4;
    private int m_iVideoHeight;
    private int m_iVideoHeightMp4;
    private int m_iVideoFramerate;
    private int m_iVideoFramerateMp4;
    private int m_iVideoBitrate;
    private int m_iVideoBitrateMp4;
    private int m_iAudioSampleRate;
    private int m_iAudioBitrate;
    private int m_iAudioChannels;
    private String m_strAuthUser;
    private String m_strAuthPass;
    private String m_mp4RecordPath;

    /**
     * Null unless passed to Prepare; the Init overloads with arguments, and updateResolution,
     * replace it with null.
     */
    private NanostreamEventListener listener;

    static {
        // Runs once at class initialization; a missing library makes the class fail to initialize
        // with UnsatisfiedLinkError.
        System.loadLibrary("RTMPStream");
        System.loadLibrary("ssl");
        System.loadLibrary("crypto");
    }

    public void Prepare(String uri, String streamname, boolean haveVideo, int v_width, int v_height, int v_framerate, int v_bitrate, boolean haveAudio, int a_samplerate, int a_bitrate, int a_channels, String auth_user, String auth_pass, boolean sendRtmp, boolean backupMp4, String mp4RecordPath, NanostreamEventListener eventListener) {
        m_strUri = uri;
        m_strStreamname = streamname;
        m_bHaveVideo = haveVideo;
        m_bHaveAudio = haveAudio;
        m_bBackupMp4 = backupMp4;
        m_bSendRtmp = sendRtmp;
        m_iVideoWidth = v_width;
        m_iVideoHeight = v_height;
        m_iVideoFramerate = v_framerate;
        m_iVideoBitrate = v_bitrate;
        m_iAudioSampleRate = a_samplerate;
        m_iAudioBitrate = a_bitrate;
        m_iAudioChannels = a_channels;
        m_strAuthUser = auth_user;
        m_strAuthPass = auth_pass;
        m_mp4RecordPath = mp4RecordPath;

        isPrepared = true;
        listener = eventListener;
    }

    /**
     * Prepare overwrites m_mp4RecordPath, so call PrepareMp4 after Prepare if its path should be
     * kept; Prepare leaves the other four fields untouched.
     */
    public void PrepareMp4(String mp4RecordPath, int width, int height, int fps, int bitrate) {
        m_mp4RecordPath = mp4RecordPath;
        m_iVideoWidthMp4 = width;
        m_iVideoHeightMp4 = height;
        m_iVideoFramerateMp4 = fps;
        m_iVideoBitrateMp4 = bitrate;

        mp4Prepared = true;
    }

    // call just after prepare
    public int Init() {
        // Prepare, or an Init overload that calls it, must have run first; otherwise an unchecked
        // exception wrapping IllegalStateException is thrown.
        if(!isPrepared)
            throw new RuntimeException(new IllegalStateException("You need to prepare the stream data before using this method."));

        // As in the overload with arguments, nInitRtmp runs only when sending was prepared, and
        // the result stays 0 when neither output is enabled.
        int result = 0;
        if(m_bSendRtmp)
            result = nInitRtmp(m_strUri, m_strStreamname, m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate, m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels, m_strAuthUser, m_strAuthPass);
        // With both outputs enabled, result ends up as nInitMp4's code, replacing nInitRtmp's.
        if(m_bBackupMp4) {
            // For example, after Prepare at 1280x720 and PrepareMp4(path, 1920, 1080, 30,
            // bitrate), RTMP is initialized at 1280x720 and MP4 at 1920x1080 and 30 fps; both
            // share the same audio settings.
            if(mp4Prepared)
                result = nInitMp4(m_mp4RecordPath, m_bHaveVideo, m_iVideoWidthMp4, m_iVideoHeightMp4, m_iVideoFramerateMp4, m_iVideoBitrateMp4, m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels);

            else
                result = nInitMp4(m_mp4RecordPath, m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate, m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels);

        }
        return result;
    }	    
   
    // call instead of prepare
    public int Init(String uri, String streamname, boolean haveVideo, int v_width, int v_height, int v_framerate, int v_bitrate, boolean haveAudio, int a_samplerate, int a_bitrate, int a_channels, String auth_user, String auth_pass) {
        // Defaults to RTMP only, no MP4 backup and an empty record path.
        return Init(uri, streamname, haveVideo, v_width, v_height, v_framerate, v_bitrate, haveAudio, a_samplerate, a_bitrate, a_channels, auth_user, auth_pass, true, false, "");
    }

    public int Init(String uri, String streamname, boolean haveVideo, int v_width, int v_height, int v_framerate, int v_bitrate, boolean haveAudio, int a_samplerate, int a_bitrate, int a_channels, String auth_user, String auth_pass, boolean sendRtmp, boolean backupMp4, String mp4RecordPath) {
        // Stores every argument first and passes a null listener, so StatusCallback and
        // StatisticsCallback stop forwarding events.
        Prepare(uri, streamname, haveVideo, v_width, v_height, v_framerate, v_bitrate, haveAudio, a_samplerate, a_bitrate, a_channels, auth_user, auth_pass, sendRtmp, backupMp4, mp4RecordPath, null);
        int result = 0;
        if(sendRtmp) {
          result = nInitRtmp(uri, streamname, haveVideo, v_width, v_height, v_framerate, v_bitrate, haveAudio, a_samplerate, a_bitrate, a_channels, auth_user, auth_pass);
        }
        // This overload uses the RTMP video settings for the MP4 as well, even if PrepareMp4 was
        // called, and its code overwrites the RTMP result.
        if(backupMp4) {
          result = nInitMp4(mp4RecordPath, haveVideo, v_width, v_height, v_framerate, v_bitrate, haveAudio, a_samplerate, a_bitrate, a_channels);
        }

        return result;
    }	    

    // native
    protected native String Version();

    protected native int nInitRtmp(String uri, String streamname, boolean haveVideo, int v_width, int v_height, int v_fps, int v_bitrate, boolean haveAudio, int audio_samplerate, int audio_bitrate, int channels, String auth_user, String auth_pass);

    protected native int nInitMp4(String mp4RecordPath, boolean haveVideo, int v_width, int v_height, int v_fps, int v_bitrate, boolean haveAudio, int audio_samplerate, int audio_bitrate, int channels);

    public native int Create(String uri, String streamname, int width, int height, int fps, int bitrate);
    public native int PutVideo(byte[] video, int datasize, long pts, int type, int size);
    public native int PutAudio(byte[] audio, int datasize, long pts, int type, int size);
    public native int FlushBuffer();

    protected native int StartStreaming();
    protected native int StopStreaming();
    public native int Release();
    public native int Close();

    public native int SetLogLevel(int level);
    public native int cropTo(int width, int height, int fullWidth, int fullHeight, int offset, byte[] pSrc, byte[] pDst);
    public native int SwapVideoUVDirect(ByteBuffer srcBuf, int dstIndex, int width, int height, int cDepth);

    // audio/video encoder statistics
    public void StatisticsCallback(int output_buffer_size, int output_buffer_fillness, long output_bitrate) {
        Log.d("StatisticsCallback", "output_buffer_size: " + output_buffer_size);
        Log.d("StatisticsCallback", "output_buffer_fillness: " + output_buffer_fillness);
        Log.d("StatisticsCallback", "output_bitrate: " + output_bitrate);
        if (listener != null){
            // The frame rate sent with the statistics is the stored RTMP value, which
            // updateVideoParams can change.
            this.listener.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATISTICS, NanostreamEvent.CODE_RTMP_STATISTICS, output_buffer_size, output_buffer_fillness, output_bitrate, m_iVideoFramerate));
        }

    }

    // audio/video encoder status
    public void StatusCallback(int eventCode) {
        Log.d("StatusCallback", "eventCode : " + eventCode);
        if (this.listener != null){

            // Unlike StatisticsCallback, only the event type and code are passed on.
            this.listener.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, eventCode));
        }
    }

    //
    // Getter & Setter
    //

    // setter for uri/servername
    public void setUri(String uri) {
        m_strUri = uri;
    }

    /**
     * Reports the flag from the last Prepare.
     */
    public boolean isSendRtmp() {
        return m_bSendRtmp;
    }
    public boolean isBackupMp4() {
        return m_bBackupMp4;
    }

    // setter for video width
    public void setWidth(int width) {
        m_iVideoWidth = width;
    }

    // setter for video height
    public void setHeight(int height) {
        m_iVideoHeight = height;
    }

    // setter for video params
    public void updateVideoParams(int v_width, int v_height, int v_framerate, int v_bitrate) {
        // Only stores the values; the native side sees them after a later Init or
        // updateResolution.
        m_iVideoBitrate = v_bitrate;
        m_iVideoFramerate = v_framerate;
        m_iVideoHeight = v_height;
        m_iVideoWidth = v_width;
    }

    // setter for audio params
    public void updateAudioParams(int a_samplerate, int a_bitrate, int a_channels) {
        // Also only stores; the RTMP and MP4 paths share these settings.
        m_iAudioBitrate = a_bitrate;
        m_iAudioChannels = a_channels;
        m_iAudioSampleRate = a_samplerate;
    }

    // reinitialize stream with new resolution
    public void updateResolution(int width, int height) {
        // update variables
        this.m_iVideoWidth = width;
        this.m_iVideoHeight = height;
        // Reruns the sixteen-argument Init, so both native inits repeat according to the stored
        // flags, the listener becomes null, and the MP4 takes this new size rather than
        // PrepareMp4's; Init's result code is not passed back.
        Init(m_strUri, m_strStreamname, m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate, m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels, m_strAuthUser, m_strAuthPass, m_bSendRtmp, m_bBackupMp4, m_mp4RecordPath);
    }
}
