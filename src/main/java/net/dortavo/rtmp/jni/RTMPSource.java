/*
 * Java side of a native RTMP source: Prepare stores the settings and the native nInit receives
 * them, after which native methods report track formats, fill MediaData objects, seek, pause and
 * release. The static block loads the RTMPStream, ssl and crypto libraries once, when the class is
 * initialized, so the native methods can be bound. The no-argument Init reads the stored fields,
 * while the six-argument Init stores its arguments itself and passes them straight to nInit.
 * StatusCallback wraps an integer status in a NanostreamEvent for the listener given to Prepare.
 */
package net.dortavo.rtmp.jni;

import android.media.MediaFormat;
import android.util.Log;

import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;

public class RTMPSource {

    /**
     * Read only by the no-argument Init; the constructor and Prepare both set it to true.
     */
    private boolean isPrepared = false;

    // prepared data
    private String m_strUri = "";
    private String m_strStreamname = "";
    private boolean m_bHaveVideo = true;
    private boolean m_bHaveAudio = true;
    private int m_iVideoWidth = 0;
    private int m_iVideoHeight = 0;
    private int m_iVideoFramerate = 0;
    private int m_iVideoBitrate = 0;
    private int m_iAudioSampleRate = 0;
    private int m_iAudioBitrate = 0;
    private int m_iAudioChannels = 0;
    private String m_strAuthUser = "";
    private String m_strAuthPass = "";

    /**
     * Set only by Prepare; the six-argument Init passes null, which stops StatusCallback from
     * forwarding events.
     */
    private NanostreamEventListener listener;

    static {
        // If any of these libraries fails to load, UnsatisfiedLinkError is thrown and the class
        // cannot be initialized.
        System.loadLibrary("RTMPStream");
        System.loadLibrary("ssl");
        System.loadLibrary("crypto");
    }

    private long m_NativeContext;

    public RTMPSource() {
        this.isPrepared = true;
        this.listener = null;
        m_NativeContext = 0;
    }

    public void Prepare(String uri, String streamname, boolean haveVideo, boolean haveAudio, String auth_user, String auth_pass, NanostreamEventListener eventListener) {
        m_strUri = uri;
        m_strStreamname = streamname;
        m_bHaveVideo = haveVideo;
        m_bHaveAudio = haveAudio;
        
        m_iVideoWidth = 0;
        m_iVideoHeight = 0;
        m_iVideoFramerate = 0;
        m_iVideoBitrate = 0;
        m_iAudioSampleRate = 0;
        m_iAudioBitrate = 0;
        m_iAudioChannels = 0;
        m_strAuthUser = auth_user;
        m_strAuthPass = auth_pass;

        isPrepared = true;
        listener = eventListener;
    }

    // call just after prepare
    public int Init() {
        // The IllegalStateException is wrapped in a RuntimeException, so a catch block for
        // IllegalStateException alone will not see it.
        if(!isPrepared)
            throw new RuntimeException(new IllegalStateException("You need to prepare the stream data before using this method."));

        int result = nInit(m_strUri, m_strStreamname, m_bHaveVideo, m_bHaveAudio, m_strAuthUser, m_strAuthPass);
        return result;
    }	    

   // call instead of prepare 
    public int Init(String uri, String streamname, boolean haveVideo, boolean haveAudio, String authUser, String authPass) {
        // Prepare also zeroes the stored video and audio parameters, so values set earlier through
        // setWidth or setHeight are lost.
        Prepare(uri, streamname, haveVideo, haveAudio, authUser, authPass, null);
        // Returns nInit's code as-is, with no check here.
        return nInit(uri, streamname, haveVideo, haveAudio, authUser, authPass);
    }

    // native
    protected native String Version();

    protected native int nInit(String uri, String streamname, boolean haveVideo, boolean haveAudio, String authUser, String authPass);
    public native int GetTrackFormat(int type, MediaFormat fmt, MediaData config);
    public native long GetCurrentTimestamp();
    public native int CanSeek();
    public native int CanPause();
    public native int Seek(long timeoffset);
    public native long GetDuration();
    public native int Pause();
    public native int PauseTime(long timeoffset);
    public native int Unpause();
    public native int UnpauseTime(long timeoffset);
    public native int GetData(int type, MediaData mData);
    public native int SetLogLevel(int level);
    public native Boolean IsLive();
    public native int Create(String uri, String streamname, int haveVideo, int haveAudio);
    protected native int StartStreaming();
    protected native int StopStreaming();
    public native int Release();
    public native int Close();

    // audio/video encoder status
    public void StatusCallback(int status) {
        Log.d("StatusCallback", "status : " + status);
        if (this.listener != null){
            
            this.listener.onNanostreamEvent(new NanostreamEvent(NanostreamEvent.TYPE_RTMP_STATUS, status));
        }
    }

    //
    // Getter & Setter
    //

    // setter for uri/servername
    public void setUri(String uri) {
        m_strUri = uri;
    }

    // setter for video width
    public void setWidth(int width) {
        m_iVideoWidth = width;
    }

    // setter for video height
    public void setHeight(int height) {
        m_iVideoHeight = height;
    }
}
