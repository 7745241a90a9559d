/*
 * Stand-in for the native WebRTC video engine behind VideoEngineWebRTC, which can't be had here.
 * It keeps the settings it is given, switches between the front and back camera, asks Android
 * how many cameras there are, and, when given a frame size, renders one blank (black) frame of
 * that size through VideoEngineWebRTC.allocateByteBuffer and renderVideoFrameCallback, as the real
 * engine delivers its frames. It captures, encodes and sends nothing.
 */
#include <jni.h>
#include <string.h>

#define ENGINE(name) JNICALL Java_com_jalvatra_media_video_backend_webrtc_VideoEngineWebRTC_##name

static jboolean frontCamera, portraitMode, wifi;
static jint width, height, frameRate, maxKbitRate;

JNIEXPORT void ENGINE(setDefaultCameraNative)(JNIEnv *env, jclass cls, jboolean front) {
	frontCamera = front;
}

JNIEXPORT void ENGINE(setDefaultDeviceOrientationNative)(JNIEnv *env, jclass cls, jboolean portrait) {
	portraitMode = portrait;
}

JNIEXPORT void ENGINE(setInternetConnectionTypeNative)(JNIEnv *env, jclass cls, jboolean isWiFi) {
	wifi = isWiFi;
}

JNIEXPORT void ENGINE(setVideoEngineSettings)(JNIEnv *env, jclass cls, jint maxWidth, jint maxHeight,
		jint maxFPS, jint kbitRate) {
	width = maxWidth;
	height = maxHeight;
	frameRate = maxFPS;
	maxKbitRate = kbitRate;
	if (width <= 0 || height <= 0)
		return;
	/* One I420 frame: a luma plane, then two chroma planes of a quarter each. */
	jint size = width * height * 3 / 2;
	jmethodID allocate = (*env)->GetStaticMethodID(env, cls, "allocateByteBuffer", "(I)Ljava/lang/Object;");
	jmethodID render = (*env)->GetStaticMethodID(env, cls, "renderVideoFrameCallback", "(Ljava/lang/Object;II)V");
	jobject buffer = (*env)->CallStaticObjectMethod(env, cls, allocate, size);
	unsigned char *pixels = (*env)->GetDirectBufferAddress(env, buffer);
	memset(pixels, 16, width * height);
	memset(pixels + width * height, 128, size - width * height);
	(*env)->CallStaticVoidMethod(env, cls, render, buffer, width, height);
}

JNIEXPORT void ENGINE(switchCameraNative)(JNIEnv *env, jclass cls) {
	frontCamera = !frontCamera;
}

JNIEXPORT jboolean ENGINE(isCameraSwitchAvailableNative)(JNIEnv *env, jclass cls) {
	jclass camera = (*env)->FindClass(env, "android/hardware/Camera");
	jmethodID count = (*env)->GetStaticMethodID(env, camera, "getNumberOfCameras", "()I");
	return (*env)->CallStaticIntMethod(env, camera, count) > 1;
}
