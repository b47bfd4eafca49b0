package net.lanvarel.nanoStream.streamer;

/**
 * An immutable event made of a type, a code and four numeric parameters. A code is read only in
 * the context of its type.
 */
public class NanostreamEvent {
    /**
     * RTMP status / error event
     */
    public static final int TYPE_RTMP_STATUS = 0;

    /**
     * RTMP Statistics event
     */
    public static final int TYPE_RTMP_STATISTICS = 1;

    /**
     * RTMP quality event
     */
    public static final int TYPE_RTMP_QUALITY = 2;

    /**
     * nanoResults event
     */
    public static final int TYPE_NANO_RESULTS = 3;

    /**
     * event code for stream started
     */
    public static final int CODE_STREAM_STARTED = 0;

    /**
     * event code for stream stopped
     */
    public static final int CODE_STREAM_STOPPED = 1;

    /**
     * event code for stream stopping
     */
    public static final int CODE_STREAM_STOPPING = 11;

    /**
     * event code for connect errors of the stream
     */
    public static final int CODE_STREAM_ERROR_CONNECT = 2;

    /**
     * event code for errors of the stream
     */
    public static final int CODE_STREAM_ERROR = 3;

    /**
     * event code which is sent when the stream is currently buffering
     */
    public static final int CODE_STREAM_BUFFERING = 4;

    /**
     * event code for end of stream reached
     */
    public static final int CODE_STREAM_PLAYBACKCOMPLETED = 5;

    /**
     * event code for stream not found errors
     */
    public static final int CODE_STREAM_NOT_FOUND = 6;

    /**
     * event code for video (format) available
     */
    public static final int CODE_STREAM_VIDEO_FORMAT_AVAILABLE = 7;

    /**
     * event code for audio (format) available
     */
    public static final int CODE_STREAM_AUDIO_FORMAT_AVAILABLE = 8;

    /**
     * event code which is sent when stream is seeking
     */
    public static final int CODE_STREAM_SEEKING = 9;

    /**
     * event code when the stream has been paused
     */
    public static final int CODE_STREAM_PAUSED = 10;

    /**
     * event code for rtmp statistics
     */
    public static final int CODE_RTMP_STATISTICS = 0;

    /**
     * Codes for TYPE_RTMP_STATUS run 0 to 11, with STOPPING declared out of numeric order.
     */
    private int m_type, m_code;
    private long m_param1, m_param2, m_param3, m_param4;

    /**
     * All four parameters are set to 0.
     */
    public NanostreamEvent(int type, int code) {
        this(type, code, 0, 0, 0, 0);
    }

    public NanostreamEvent(int type, int code, long param1, long param2, long param3, long param4) {
        this.m_type = type;
        this.m_code = code;
        this.m_param1 = param1;
        this.m_param2 = param2;
        this.m_param3 = param3;
        this.m_param4 = param4;
    }

    public int GetType() {
        return m_type;
    }

    public int GetCode() {
        return m_code;
    }

    public long GetParam1() {
        return m_param1;
    }

    public long GetParam2() {
        return m_param2;
    }

    public long GetParam3() {
        return m_param3;
    }

    public long GetParam4() {
        return m_param4;
    }

    /**
     * Status codes map to fixed text. Any other status code gives "Unknown Event Status", and an
     * unknown type gives "Unknown Event Type".
     */
    public String GetDescription() {
        String msg = "Unknown Event Type";

        if (m_type == TYPE_RTMP_STATUS) {
            switch (m_code) {
                case CODE_STREAM_STARTED:
                    msg = "Stream Started";
                    break;
                case CODE_STREAM_STOPPED:
                    msg = "Stream Stopped";
                    break;
                case CODE_STREAM_ERROR_CONNECT:
                    msg = "Stream Error Connect";
                    break;
                case CODE_STREAM_ERROR:
                    msg = "Stream Error";
                    break;
                case CODE_STREAM_BUFFERING:
                    msg = "Stream buffering";
                    break;
                case CODE_STREAM_PLAYBACKCOMPLETED:
                    msg = "Stream completed";
                    break;
                case CODE_STREAM_NOT_FOUND:
                    msg = "Stream not found";
                    break;
                case CODE_STREAM_VIDEO_FORMAT_AVAILABLE:
                    msg = "Video format available";
                    break;
                case CODE_STREAM_AUDIO_FORMAT_AVAILABLE:
                    msg = "Audio format available";
                    break;
                case CODE_STREAM_SEEKING:
                    msg = "Stream seeking";
                    break;
                case CODE_STREAM_PAUSED:
                    msg = "Stream paused";
                    break;
                case CODE_STREAM_STOPPING:
                    msg = "Stream Stopping";
                    break;
                default:
                    msg = "Unknown Event Status";
                    break;
            }
        } else if (TYPE_RTMP_STATISTICS == m_type) {
            msg = "RTMP Statistics";
        } else if (TYPE_RTMP_QUALITY == m_type) {
            msg = "Quality Statistics";
        } else if (TYPE_NANO_RESULTS == m_type) {
            // For this type the code is interpreted by nanoResults rather than by the status table
            // above.
            msg = nanoResults.GetDescription(m_code);
        }

        return msg;
    }
}
