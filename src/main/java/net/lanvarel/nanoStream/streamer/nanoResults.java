/*
 * Defines the integer result codes the streamer uses and maps each one to a readable message. The
 * codes fall into numeric bands: 0 for success, 1 to 10 for general failures, 20 to 22 for camera
 * and video-format problems, and 100 to 105 for license checks. Next come 201 to 209 for TCP and
 * RTMP connection and playback status, 300 for MP4 setup, 400 to 402 for seek and pause, and 500
 * to 501 for switching cameras while streaming. GetDescription is the only method and keeps no
 * state of its own.
 */
package net.lanvarel.nanoStream.streamer;

public class nanoResults
{
  /**
   * N_OK is 0 and is the only success value; every other constant reports a failure or a playback
   * status.
   */
  public static final int N_OK                                           =   0;
  public static final int N_NOT_INITIALIZED                              =   1;
  public static final int N_ALLOCATEDATA_FAILED                          =   2;
  public static final int N_ALLOCATEDATA_FAILED_RTMP                     =   3;
  public static final int N_ALLOCATEDATA_FAILED_MP4                      =   4;
  public static final int N_ALLOCATEDATA_FAILED_RTMP_SRC                 =   5;
  public static final int N_SENDING_DATA_FAILED                          =   6;
  public static final int N_INVALID_ARGUMENT                             =   7;
  public static final int N_TRACK_NOT_FOUND                              =   8;
  public static final int N_TIMEOUT                                      =   9;
  public static final int N_INVALID_STATE                                =  10;

  /**
   * The band after 10 is not contiguous: values such as 11 to 19 have no constant and so get the
   * default message from GetDescription.
   */
  public static final int N_CAMERA_NOSECOND                              =  20;
  public static final int N_WRONG_VIDEO_FORMAT                           =  21;
  public static final int N_VIDEO_FORMAT_NULLPOINTER                     =  22;

  /**
   * License codes start at 100; N_LICENSE_INVALID is the general case, and 101 to 103 narrow it to
   * one output type each.
   */
  public static final int N_LICENSE_INVALID                              = 100;
  public static final int N_LICENSE_INVALID_RTMP                         = 101;
  public static final int N_LICENSE_INVALID_MP4                          = 102;
  public static final int N_LICENSE_INVALID_RTMP_SRC                     = 103;
  public static final int N_LICENSE_EXPIRED                              = 104;
  public static final int N_LICENSE_URL_NOT_PERMITTED                    = 105;

  public static final int N_TCP_CONNECT_FAILED                           = 201;
  public static final int N_RTMP_HANDSHAKE_FAILED                        = 202;
  public static final int N_RTMP_CONNECT_FAILED                          = 203;
  public static final int N_RTMP_AUTH_FAILED                             = 204;
  public static final int N_RTMP_APP_INVALID                             = 205;
  /**
   * Codes 206 to 209 report RTMP playback status rather than a connection failure.
   */
  public static final int N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND           = 206;
  public static final int N_RTMP_STATUS_PLAY_STREAM_COMPLETE             = 207;
  public static final int N_RTMP_STAUS_PLAY_STREAM_SEEK                  = 208;
  public static final int N_RTMP_STATUS_PLAY_STREAM_PAUSE                = 209;

  public static final int N_MP4_INIT_ERROR                               = 300;

  public static final int N_RTMP_SEEK_NOT_AVAILABLE                      = 400;
  public static final int N_RTMP_SEEK_FAILED                             = 401;
  public static final int N_RTMP_PAUSE_NOT_AVAILABLE                     = 402;

  /**
   * Both codes concern switching cameras during a stream: one for an unsupported resolution, one
   * for a source that is not an internal camera.
   */
  public static final int N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES   = 500;
  public static final int N_NOT_A_INTERNAL_SDK_CAMERA                    = 501;

  /**
   * Returns a string with the description of a {@code nanoResults} constant.
   * @param result The {@code nanoResults} constant for which the description should be received.
   * @return Returns a String containing the description for the specific {@link nanoResults} constant.
   */
  public static String GetDescription(int result)
  {
    // Any value without a matching case keeps this default, so GetDescription(11) or
    // GetDescription(-1) returns "Unknown error". The same happens to any new constant that is not
    // also given a case below.
    String ret = "Unknown error";

    // Lookup is by exact value; each case assigns and breaks. For example, GetDescription(105)
    // matches N_LICENSE_URL_NOT_PERMITTED and returns "License check failed - Server URL not
    // permitted".
    switch(result)
    {
      // N_OK also has a message, so the method serves success as well as errors.
      case N_OK:                             ret = "Operation completed successfully";                   break;
      case N_NOT_INITIALIZED:                ret = "Library not initialized";                            break;
      case N_ALLOCATEDATA_FAILED:            ret = "Memory allocation failed";                           break;
      case N_ALLOCATEDATA_FAILED_RTMP:       ret = "Memory allocation for RTMP failed";                  break;
      case N_ALLOCATEDATA_FAILED_MP4:        ret = "Memory allocation for MP4 failed";                   break;
      case N_ALLOCATEDATA_FAILED_RTMP_SRC:   ret = "Memory allocation for RTMPSrc failed";               break;
      case N_SENDING_DATA_FAILED:            ret = "Sending data failed";                                break;
      case N_INVALID_ARGUMENT:               ret = "Invalid argument in function";                       break;
      case N_TRACK_NOT_FOUND:                ret = "Requested media track not found";                    break;
      case N_TIMEOUT:                        ret = "Request timed out";                                  break;
      case N_INVALID_STATE:                  ret = "Request failed due to an invalid state";             break;
      case N_CAMERA_NOSECOND:                ret = "Device doesn't support a second camera.";            break;
      case N_WRONG_VIDEO_FORMAT:             ret = "Failed to set VideoSource, Video Format not supported."; break;
      case N_VIDEO_FORMAT_NULLPOINTER:       ret = "Faild to set VideoSource, VideoFormat is null";          break;
      case N_LICENSE_INVALID:                ret = "License check failed - License invalid";                  break;
      case N_LICENSE_INVALID_RTMP:           ret = "License check failed - License invalid for RTMP";         break;
      case N_LICENSE_INVALID_MP4:            ret = "License check failed - License invalid for MP4";          break;
      case N_LICENSE_INVALID_RTMP_SRC:       ret = "License chack failed - License invalied for RTMPSrc";     break;
      case N_LICENSE_EXPIRED:                ret = "License check failed - License expired";                  break;
      case N_LICENSE_URL_NOT_PERMITTED:      ret = "License check failed - Server URL not permitted";         break;
      case N_TCP_CONNECT_FAILED:             ret = "TCP connect failed";                                 break;
      // N_RTMP_HANDSHAKE_FAILED has no statement of its own and falls through to the next case.
      // Both 202 and 203 therefore return "RTMP connect failed", and the text alone cannot tell
      // them apart.
      case N_RTMP_HANDSHAKE_FAILED:
      case N_RTMP_CONNECT_FAILED:            ret = "RTMP connect failed";                                break;
      case N_RTMP_AUTH_FAILED:               ret = "RTMP authentication failed";                         break;
      case N_RTMP_APP_INVALID:               ret = "Invalid application part of streaming url";          break;
      case N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND: ret = "Stream to play not found";                        break;
      case N_RTMP_STATUS_PLAY_STREAM_COMPLETE:  ret = "Stream playback completed";                       break;
      case N_RTMP_STAUS_PLAY_STREAM_SEEK:       ret = "Stream seek.";                                    break;
      case N_RTMP_STATUS_PLAY_STREAM_PAUSE:     ret = "Stream pause.";                                   break;
      case N_MP4_INIT_ERROR:                 ret = "Faild to init Mp4 Sink";                                  break;
      case N_RTMP_SEEK_NOT_AVAILABLE:        ret = "RTMP seek not available.";                                 break;
      case N_RTMP_SEEK_FAILED:               ret = "RTMP seek failed.";                                break;
      case N_RTMP_PAUSE_NOT_AVAILABLE:       ret = "RTMP pause not available.";                        break;
      case N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES: ret = "On the fly camera switching is not supported for the current resolution."; break;
      case N_NOT_A_INTERNAL_SDK_CAMERA:      ret = "On the fly camera switching is only supported for internal Camera.";   break;
    }

    // Never returns null, because ret starts with a literal and every case assigns a literal.
    return ret;
  }
}
