/*
 * Small working replacement for MP4Box in libconvert: runMp4box() parses the command lines that
 * Mediator sends for clipping, cutout, extract, compose and info, and hands the work to ffmpeg
 * and ffprobe. Arguments are split on spaces, as Mediator makes its paths safe.
 */
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <fcntl.h>
#include <unistd.h>

#define MAX_ARGS 32
#define INFO_DIR "/mnt/sdcard"
#define INFO_FILE INFO_DIR "/stderrout.txt"

extern char **environ;

/* Runs argv, with standard error sent to errfile where one is given; returns the exit status. */
static int run(char *const argv[], const char *errfile)
{
	posix_spawn_file_actions_t fa;
	pid_t pid;
	int status = -1;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	if (errfile != NULL)
		posix_spawn_file_actions_addopen(&fa, 2, errfile, O_WRONLY | O_CREAT | O_TRUNC, 0644);
	if (posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ) == 0)
		waitpid(pid, &status, 0);
	posix_spawn_file_actions_destroy(&fa);
	return status;
}

/* Value after option opt in args, or NULL; n picks the n-th occurrence. */
static char *option(char **args, int count, const char *opt, int n)
{
	for (int i = 0; i + 1 < count; i++)
		if (strcmp(args[i], opt) == 0 && n-- == 0)
			return args[i + 1];
	return NULL;
}

/* -tmp T -cat F -splitz A:B -new C: F from A to B seconds, beside C under another name. */
static void splitz(char *file, char *range, char *dest)
{
	char from[32], to[32], out[4096];
	if (sscanf(range, "%31[^:]:%31s", from, to) != 2)
		return;
	const char *dot = strrchr(dest, '.');
	int stem = (dot && dot > strrchr(dest, '/')) ? (int)(dot - dest) : (int)strlen(dest);
	snprintf(out, sizeof out, "%.*s_%s_%s%s", stem, dest, from, to, dot && stem != (int)strlen(dest) ? dot : ".mp4");
	char *argv[] = { "ffmpeg", "-nostdin", "-y", "-v", "error", "-i", file, "-ss", from, "-to", to, out, NULL };
	run(argv, NULL);
}

/* -tmp T -add FRONT -cat BACK -new CUT: FRONT followed by BACK. */
static void cat(const char *tmp, char *front, char *back, char *dest)
{
	char list[4096];
	snprintf(list, sizeof list, "%s/mp4box-concat.txt", tmp);
	FILE *fp = fopen(list, "w");
	if (fp == NULL)
		return;
	fprintf(fp, "file '%s'\nfile '%s'\n", front, back);
	fclose(fp);
	char *argv[] = { "ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "concat", "-safe", "0", "-i", list, "-c", "copy", dest, NULL };
	run(argv, NULL);
	unlink(list);
}

/* -v -tmp T -add F#audio -new OUT (or #video): only that track of F. */
static void extract(char *track, char *dest)
{
	char *hash = strrchr(track, '#');
	if (hash == NULL)
		return;
	*hash = '\0';
	char *map = strcmp(hash + 1, "audio") == 0 ? "0:a" : "0:v";
	char *argv[] = { "ffmpeg", "-nostdin", "-y", "-v", "error", "-i", track, "-map", map, "-c", "copy", dest, NULL };
	run(argv, NULL);
}

/* -v -tmp T -add A -add V OUT: A's audio with V's video. */
static void compose(char *audio, char *video, char *dest)
{
	char *argv[] = { "ffmpeg", "-nostdin", "-y", "-v", "error", "-i", audio, "-i", video,
		"-map", "0:a", "-map", "1:v", "-c", "copy", dest, NULL };
	run(argv, NULL);
}

/* -info F: format and track report into INFO_FILE. */
static void info(char *file)
{
	mkdir(INFO_DIR, 0755);
	char *argv[] = { "ffprobe", "-hide_banner", file, NULL };
	run(argv, INFO_FILE);
}

JNIEXPORT void JNICALL Java_net_pritavo_slowplay_Mediator_runMp4box(JNIEnv *env, jobject obj, jstring jargs)
{
	const char *s = (*env)->GetStringUTFChars(env, jargs, NULL);
	char *line = strdup(s), *args[MAX_ARGS], *save = NULL;
	int n = 0;
	(*env)->ReleaseStringUTFChars(env, jargs, s);
	for (char *t = strtok_r(line, " ", &save); t != NULL && n < MAX_ARGS; t = strtok_r(NULL, " ", &save))
		args[n++] = t;
	char *tmp = option(args, n, "-tmp", 0), *add = option(args, n, "-add", 0);
	char *add2 = option(args, n, "-add", 1), *dest = option(args, n, "-new", 0);
	char *file = option(args, n, "-info", 0), *catfile = option(args, n, "-cat", 0);
	char *range = option(args, n, "-splitz", 0);
	if (file != NULL)
		info(file);
	else if (range != NULL && catfile != NULL && dest != NULL)
		splitz(catfile, range, dest);
	else if (add != NULL && catfile != NULL && dest != NULL && tmp != NULL)
		cat(tmp, add, catfile, dest);
	else if (add != NULL && strchr(add, '#') != NULL && dest != NULL)
		extract(add, dest);
	else if (add != NULL && add2 != NULL && n > 0)
		compose(add, add2, args[n - 1]);
	free(line);
}
