/*
 * Stand-in for SlowPlay's native audio engine (libaudio). On a phone the engine plays the video's
 * sound through the audio device at the chosen rate; there is no audio device here, so this one
 * only keeps the engine's state: the source file, the rate, whether it plays, and a position in
 * milliseconds of the original file that advances at rate/1000 of real time while playing.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#define MIN_RATE 50
#define MAX_RATE 200

static struct {
	int created;
	int rate;		/* per mille, 1000 = normal */
	int playing;
	double base;		/* position in ms when play started or seek was made */
	double since;		/* real time in ms at that moment */
	int sdk, buf;
	jboolean pitch, all;
} eng;

static double now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static double position(void)
{
	return eng.playing ? eng.base + (now_ms() - eng.since) * eng.rate / 1000.0 : eng.base;
}

JNIEXPORT void JNICALL Java_net_pritavo_slowplay_SlowPlay_audioCreate(JNIEnv *env, jobject obj)
{
	eng.created = 1;
	eng.rate = 1000;
	eng.playing = 0;
	eng.base = 0;
}

JNIEXPORT void JNICALL Java_net_pritavo_slowplay_SlowPlay_audioDestroy(JNIEnv *env, jobject obj)
{
	eng.created = 0;
	eng.playing = 0;
}

JNIEXPORT jint JNICALL Java_net_pritavo_slowplay_SlowPlay_audioMinRate(JNIEnv *env, jobject obj)
{
	return MIN_RATE;
}

JNIEXPORT jint JNICALL Java_net_pritavo_slowplay_SlowPlay_audioMaxRate(JNIEnv *env, jobject obj)
{
	return MAX_RATE;
}

JNIEXPORT jboolean JNICALL Java_net_pritavo_slowplay_Mediator_audioSource(JNIEnv *env, jobject obj,
	jstring file, jint sdk, jint speed, jboolean pitch, jint buf, jboolean all)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *fp = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, file, path);
	eng.playing = 0;
	eng.base = 0;
	if (fp == NULL)
		return JNI_FALSE;
	fclose(fp);
	eng.rate = speed;
	eng.sdk = sdk;
	eng.pitch = pitch;
	eng.buf = buf;
	eng.all = all;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_net_pritavo_slowplay_VideoPlayer_audioPlay(JNIEnv *env, jobject obj)
{
	if (!eng.playing) {
		eng.since = now_ms();
		eng.playing = 1;
	}
}

JNIEXPORT void JNICALL Java_net_pritavo_slowplay_VideoPlayer_audioPause(JNIEnv *env, jobject obj)
{
	eng.base = position();
	eng.playing = 0;
}

JNIEXPORT void JNICALL Java_net_pritavo_slowplay_VideoPlayer_audioStop(JNIEnv *env, jobject obj)
{
	eng.playing = 0;
	eng.base = 0;
}

JNIEXPORT jint JNICALL Java_net_pritavo_slowplay_VideoPlayer_audioPosition(JNIEnv *env, jobject obj)
{
	return (jint)position();
}

JNIEXPORT void JNICALL Java_net_pritavo_slowplay_VideoPlayer_audioSeek(JNIEnv *env, jobject obj, jint pos)
{
	eng.base = pos;
	eng.since = now_ms();
}

JNIEXPORT jboolean JNICALL Java_net_pritavo_slowplay_VideoPlayer_audioPlaying(JNIEnv *env, jobject obj)
{
	return eng.playing ? JNI_TRUE : JNI_FALSE;
}
