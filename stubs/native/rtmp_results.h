/*
 * Stand-in for the headers of the RTMP streaming library behind net.dortavo.rtmp.jni
 * (libRTMPStream.so): the result codes the stand-in returns, the same numbers as
 * net.lanvarel.nanoStream.streamer.nanoResults.
 */
#ifndef RTMP_RESULTS_H
#define RTMP_RESULTS_H

#define N_OK                        0
#define N_NOT_INITIALIZED           1
#define N_TRACK_NOT_FOUND           8
#define N_LICENSE_INVALID         100
#define N_LICENSE_INVALID_RTMP_SRC 103
#define N_RTMP_SEEK_NOT_AVAILABLE 400
#define N_RTMP_PAUSE_NOT_AVAILABLE 402

#endif
