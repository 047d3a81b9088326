/*
 * SlowPlay's speed conversion of the video copy.
 *
 * convert() rewrites the MP4 file in place so that, played at normal rate, it runs at next
 * percent of the original when it ran at speed percent. Only the time scales change: the movie
 * time scale (mvhd) and every track's media time scale (mdhd) are multiplied by next/speed, so
 * every duration counted in them (mvhd, tkhd, elst, mdhd, stts) is stretched by speed/next while
 * the file keeps its size. It returns one video frame in milliseconds of the original video.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int debug_ = 0;

#define LOG(...) do { if (debug_) { fprintf(stderr, "convert: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static uint32_t be32(const unsigned char *p)
{
	return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3];
}

static uint64_t be64(const unsigned char *p)
{
	return ((uint64_t)be32(p) << 32) | be32(p + 4);
}

static void put32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

/* Offset of the time scale in a mvhd or mdhd box, after its version's two dates. */
static size_t timescale_at(const unsigned char *box)
{
	return box[8] == 1 ? 28 : 20;
}

/* Multiplies the time scale of a mvhd or mdhd box by num/den; returns the new time scale. */
static uint32_t rescale(unsigned char *box, uint64_t len, int num, int den)
{
	size_t at = timescale_at(box);
	if (len < at + 4)
		return 0;
	uint32_t ts = be32(box + at);
	uint32_t scaled = (uint32_t)llround((double)ts * num / den);
	if (scaled == 0)
		scaled = 1;
	if (num != den)
		put32(box + at, scaled);
	LOG("%.4s time scale %u -> %u", box + 4, ts, scaled);
	return scaled;
}

/* Box size at p within [p, end); 0 where it does not fit. */
static uint64_t box_size(const unsigned char *p, const unsigned char *end)
{
	if (end - p < 8)
		return 0;
	uint64_t size = be32(p);
	if (size == 1 && end - p >= 16)
		size = be64(p + 8);
	else if (size == 0)
		size = end - p;
	return (size >= 8 && size <= (uint64_t)(end - p)) ? size : 0;
}

static const unsigned char *find(const unsigned char *p, const unsigned char *end, const char *type)
{
	uint64_t size;
	for (; (size = box_size(p, end)) != 0; p += size)
		if (memcmp(p + 4, type, 4) == 0)
			return p;
	return NULL;
}

/*
 * Rescales one trak; returns its frame length in ms of the original when it is the video track,
 * else 0.
 */
static float trak(unsigned char *p, unsigned char *end, int speed, int next)
{
	unsigned char *mdia = (unsigned char *)find(p + 8, end, "mdia");
	if (mdia == NULL)
		return 0;
	unsigned char *mend = mdia + box_size(mdia, end);
	unsigned char *mdhd = (unsigned char *)find(mdia + 8, mend, "mdhd");
	const unsigned char *hdlr = find(mdia + 8, mend, "hdlr");
	if (mdhd == NULL)
		return 0;
	uint32_t ts = rescale(mdhd, box_size(mdhd, mend), next, speed);
	if (hdlr == NULL || box_size(hdlr, mend) < 20 || memcmp(hdlr + 16, "vide", 4) != 0)
		return 0;
	/* mdia/minf/stbl/stts: the first sample delta is the frame length. */
	const unsigned char *minf = find(mdia + 8, mend, "minf"), *stbl, *stts;
	if (minf == NULL || (stbl = find(minf + 8, minf + box_size(minf, mend), "stbl")) == NULL)
		return 0;
	const unsigned char *send = stbl + box_size(stbl, mend);
	if ((stts = find(stbl + 8, send, "stts")) == NULL || box_size(stts, send) < 24 || be32(stts + 12) == 0)
		return 0;
	/* The original time scale is the new one at 100 percent. */
	double original = (double)ts * 100 / next;
	return (float)(be32(stts + 20) * 1000.0 / original);
}

static float convert(const char *path, int speed, int next)
{
	FILE *fp = fopen(path, "r+b");
	float frame = 0;
	unsigned char head[16];
	if (fp == NULL || speed <= 0 || next <= 0) {
		LOG("can not open %s", path);
		if (fp)
			fclose(fp);
		return 0;
	}
	/* Walk the top level boxes to moov. */
	for (long pos = 0; fseek(fp, pos, SEEK_SET) == 0 && fread(head, 1, 8, fp) == 8; ) {
		uint64_t size = be32(head);
		if (size == 1) {
			if (fread(head + 8, 1, 8, fp) != 8)
				break;
			size = be64(head + 8);
		}
		else if (size == 0) {
			fseek(fp, 0, SEEK_END);
			size = ftell(fp) - pos;
		}
		if (size < 8)
			break;
		if (memcmp(head + 4, "moov", 4) == 0) {
			unsigned char *moov = malloc(size);
			if (moov == NULL || fseek(fp, pos, SEEK_SET) != 0 || fread(moov, 1, size, fp) != size) {
				free(moov);
				break;
			}
			unsigned char *end = moov + size, *p = moov + 8;
			uint64_t bs;
			for (; (bs = box_size(p, end)) != 0; p += bs) {
				if (memcmp(p + 4, "mvhd", 4) == 0)
					rescale(p, bs, next, speed);
				else if (memcmp(p + 4, "trak", 4) == 0) {
					float f = trak(p, p + bs, speed, next);
					if (frame == 0)
						frame = f;
				}
			}
			if (speed != next && (fseek(fp, pos, SEEK_SET) != 0 || fwrite(moov, 1, size, fp) != size))
				LOG("can not write %s", path);
			free(moov);
			break;
		}
		pos += size;
	}
	fclose(fp);
	LOG("%s %d%% -> %d%%, frame %f ms", path, speed, next, frame);
	return frame;
}

JNIEXPORT jfloat JNICALL Java_net_pritavo_slowplay_Mediator_convert(JNIEnv *env, jobject obj,
	jstring tempfile, jint speed, jint next)
{
	const char *path = (*env)->GetStringUTFChars(env, tempfile, NULL);
	float frame = convert(path, speed, next);
	(*env)->ReleaseStringUTFChars(env, tempfile, path);
	return frame;
}

JNIEXPORT void JNICALL Java_net_pritavo_slowplay_Mediator_debuglog(JNIEnv *env, jobject obj, jboolean mode)
{
	debug_ = mode;
}
