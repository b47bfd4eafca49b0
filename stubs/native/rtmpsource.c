/*
 * Stand-in for the native part of net.dortavo.rtmp.jni.RTMPSource in libRTMPStream.so (the RTMP
 * reader behind NanostreamPlayer). Create checks the licence text and always refuses it with
 * N_LICENSE_INVALID_RTMP_SRC (103); the player reports that code as an error event. No source is
 * ever opened: Init answers N_NOT_INITIALIZED, no track is ever found (N_TRACK_NOT_FOUND, so the
 * player stops with "stream not found"), seeking and pausing are not available, and closing and
 * releasing succeed.
 */
#include <jni.h>
#include "rtmp_results.h"

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Create(JNIEnv *env, jobject obj, jstring license, jstring logPath, jint logLevel, jint logEnabled)
{
	/* No licence text passes. */
	return N_LICENSE_INVALID_RTMP_SRC;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_nInit(JNIEnv *env, jobject obj, jstring uri, jstring streamname, jboolean haveVideo, jboolean haveAudio, jstring authUser, jstring authPass)
{
	return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetTrackFormat(JNIEnv *env, jobject obj, jint type, jobject format, jobject config)
{
	return N_TRACK_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetData(JNIEnv *env, jobject obj, jint type, jobject data)
{
	return N_TRACK_NOT_FOUND;
}

JNIEXPORT jlong JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetDuration(JNIEnv *env, jobject obj)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_CanSeek(JNIEnv *env, jobject obj)
{
	return N_RTMP_SEEK_NOT_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_CanPause(JNIEnv *env, jobject obj)
{
	return N_RTMP_PAUSE_NOT_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Seek(JNIEnv *env, jobject obj, jlong timeoffset)
{
	return N_RTMP_SEEK_NOT_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Pause(JNIEnv *env, jobject obj)
{
	return N_RTMP_PAUSE_NOT_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_PauseTime(JNIEnv *env, jobject obj, jlong timeoffset)
{
	return N_RTMP_PAUSE_NOT_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Unpause(JNIEnv *env, jobject obj)
{
	return N_RTMP_PAUSE_NOT_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_UnpauseTime(JNIEnv *env, jobject obj, jlong timeoffset)
{
	return N_RTMP_PAUSE_NOT_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_SetLogLevel(JNIEnv *env, jobject obj, jint level)
{
	return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Release(JNIEnv *env, jobject obj)
{
	return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Close(JNIEnv *env, jobject obj)
{
	return N_OK;
}
