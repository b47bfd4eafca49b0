/*
 * Stand-in for the native part of net.dortavo.rtmp.jni.RTMPStream in libRTMPStream.so (the RTMP
 * sender and MP4 writer). Create checks the licence text and always refuses it with
 * N_LICENSE_INVALID (100), which nanoStream turns into a NanostreamException. No stream is ever
 * created, so every call that needs one answers N_NOT_INITIALIZED; closing and releasing succeed.
 */
#include <jni.h>
#include "rtmp_results.h"

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Create(JNIEnv *env, jobject obj, jstring license, jstring logPath, jint logLevel, jint logEnabled, jint sendRtmp, jint recordMp4)
{
	/* No licence text passes. */
	return N_LICENSE_INVALID;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_nInitRtmp(JNIEnv *env, jobject obj, jstring uri, jstring streamname, jboolean haveVideo, jint width, jint height, jint fps, jint bitrate, jboolean haveAudio, jint samplerate, jint audioBitrate, jint channels, jstring authUser, jstring authPass)
{
	return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_nInitMp4(JNIEnv *env, jobject obj, jstring path, jboolean haveVideo, jint width, jint height, jint fps, jint bitrate, jboolean haveAudio, jint samplerate, jint audioBitrate, jint channels)
{
	return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutVideo(JNIEnv *env, jobject obj, jbyteArray data, jint datasize, jlong pts, jint rtmp, jint mp4)
{
	return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutAudio(JNIEnv *env, jobject obj, jbyteArray data, jint datasize, jlong pts, jint rtmp, jint mp4)
{
	return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_FlushBuffer(JNIEnv *env, jobject obj)
{
	return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Release(JNIEnv *env, jobject obj)
{
	return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Close(JNIEnv *env, jobject obj)
{
	return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_SetLogLevel(JNIEnv *env, jobject obj, jint level)
{
	return N_OK;
}
