/*
 * Stands in for libcyverix, CyveRix's OS integration library (com.cyverix.os.FileSystem and
 * com.cyverix.os.Notifications). The USB camera is simulated: the directories named in
 * CYVERIX_VOLUMES ("DIR=VVVV:PPPP;..." with hex USB vendor/product ids) are its volumes, reported
 * mounted while they exist. moveToTrash uses the freedesktop trash; the Windows/Mac calls answer null or 0.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MAX_VOLUMES 16

struct Volume {
	char dir[PATH_MAX];
	int vid, pid, mounted;
};

static JavaVM *jvm;
static jclass notifications;
static jmethodID mountEvent, unmountEvent;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static pthread_t watcher;
static int running, stopping;
static struct Volume volumes[MAX_VOLUMES];
static int count;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return JNI_VERSION_1_6;
}

static void cache(JNIEnv *env, jclass cls)
{
	if (notifications == NULL) {
		notifications = (*env)->NewGlobalRef(env, cls);
		mountEvent = (*env)->GetStaticMethodID(env, cls, "mountEvent", "(ILjava/lang/String;Ljava/lang/String;II)I");
		unmountEvent = (*env)->GetStaticMethodID(env, cls, "unmountEvent", "(I)I");
	}
}

/* Reads CYVERIX_VOLUMES: entries "DIR=VVVV:PPPP" separated by ';'. */
static void parse_volumes(void)
{
	const char *env = getenv("CYVERIX_VOLUMES");
	char list[4096], *entry, *save = NULL;

	count = 0;
	if (env == NULL)
		return;
	snprintf(list, sizeof list, "%s", env);
	for (entry = strtok_r(list, ";", &save); entry != NULL && count < MAX_VOLUMES; entry = strtok_r(NULL, ";", &save)) {
		char *eq = strrchr(entry, '=');
		struct Volume *v = &volumes[count];
		size_t n;

		if (eq == NULL)
			continue;
		*eq = '\0';
		snprintf(v->dir, sizeof v->dir, "%s", entry);
		for (n = strlen(v->dir); n > 1 && v->dir[n - 1] == '/'; n--)
			v->dir[n - 1] = '\0';
		if (sscanf(eq + 1, "%x:%x", (unsigned *) &v->vid, (unsigned *) &v->pid) != 2)
			continue;
		v->mounted = 0;
		count++;
	}
}

/* Reports the volumes that appeared or disappeared since the last scan. Called with lock held. */
static void scan(JNIEnv *env)
{
	int i;

	for (i = 0; i < count; i++) {
		struct Volume *v = &volumes[i];
		struct stat st;
		int present = stat(v->dir, &st) == 0 && S_ISDIR(st.st_mode);

		if (present && !v->mounted) {
			const char *slash = strrchr(v->dir, '/');
			jstring root = (*env)->NewStringUTF(env, v->dir);
			jstring label = (*env)->NewStringUTF(env, slash != NULL ? slash + 1 : v->dir);

			v->mounted = 1;
			(*env)->CallStaticIntMethod(env, notifications, mountEvent, i, root, label, v->vid, v->pid);
			(*env)->DeleteLocalRef(env, root);
			(*env)->DeleteLocalRef(env, label);
		} else if (!present && v->mounted) {
			v->mounted = 0;
			(*env)->CallStaticIntMethod(env, notifications, unmountEvent, i);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
}

static void *watch(void *arg)
{
	JNIEnv *env;
	struct timespec until;

	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	pthread_mutex_lock(&lock);
	while (!stopping) {
		scan(env);
		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_sec += 1;
		pthread_cond_timedwait(&wake, &lock, &until);
	}
	pthread_mutex_unlock(&lock);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT void JNICALL Java_com_cyverix_os_Notifications_register(JNIEnv *env, jclass cls)
{
	cache(env, cls);
	pthread_mutex_lock(&lock);
	if (!running) {
		parse_volumes();
		stopping = 0;
		running = pthread_create(&watcher, NULL, watch, NULL) == 0;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyverix_os_Notifications_unregister(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (!running) {
		pthread_mutex_unlock(&lock);
		return;
	}
	stopping = 1;
	running = 0;
	pthread_cond_signal(&wake);
	pthread_mutex_unlock(&lock);
	pthread_join(watcher, NULL);
}

JNIEXPORT void JNICALL Java_com_cyverix_os_Notifications_queryDeviceMount(JNIEnv *env, jclass cls, jstring path)
{
	cache(env, cls);
	pthread_mutex_lock(&lock);
	scan(env);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_cyverix_os_Notifications_getRegistryValue(JNIEnv *env, jclass cls, jstring path, jstring key)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_cyverix_os_Notifications_registerNativeWindow(JNIEnv *env, jclass cls, jobject component, jint msg, jint flags)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_cyverix_os_Notifications_findInstance(JNIEnv *env, jclass cls, jstring title)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_cyverix_os_Notifications_activateInstance(JNIEnv *env, jclass cls, jlong hwnd)
{
}

JNIEXPORT jstring JNICALL Java_com_cyverix_os_FileSystem_getSpecialFolderWin(JNIEnv *env, jclass cls, jint id)
{
	return NULL;
}

static void make_dirs(char *path)
{
	char *p;

	for (p = path + 1; *p != '\0'; p++) {
		if (*p == '/') {
			*p = '\0';
			mkdir(path, 0700);
			*p = '/';
		}
	}
	mkdir(path, 0700);
}

/* Moves path into the freedesktop trash ($XDG_DATA_HOME/Trash, by default ~/.local/share/Trash). */
static int trash(const char *path)
{
	const char *data = getenv("XDG_DATA_HOME"), *home = getenv("HOME");
	const char *name = strrchr(path, '/');
	char base[PATH_MAX], dir[PATH_MAX], info[PATH_MAX], dest[PATH_MAX], date[32];
	time_t now = time(NULL);
	struct stat st;
	FILE *f;
	int fd, n, e;

	if (data != NULL && *data != '\0')
		snprintf(base, sizeof base, "%s/Trash", data);
	else if (home != NULL)
		snprintf(base, sizeof base, "%s/.local/share/Trash", home);
	else
		return ENOENT;
	name = name != NULL ? name + 1 : path;
	snprintf(dir, sizeof dir, "%s/files", base);
	make_dirs(dir);
	snprintf(dir, sizeof dir, "%s/info", base);
	make_dirs(dir);

	/* The .trashinfo file, created exclusively, reserves the name in files/. */
	for (n = 1; ; n++) {
		if (n == 1) {
			snprintf(info, sizeof info, "%s/info/%s.trashinfo", base, name);
			snprintf(dest, sizeof dest, "%s/files/%s", base, name);
		} else {
			snprintf(info, sizeof info, "%s/info/%s.%d.trashinfo", base, name, n);
			snprintf(dest, sizeof dest, "%s/files/%s.%d", base, name, n);
		}
		fd = open(info, O_WRONLY | O_CREAT | O_EXCL, 0600);
		if (fd < 0 && errno != EEXIST)
			return errno;
		if (fd >= 0 && lstat(dest, &st) != 0)
			break;
		if (fd >= 0) {
			close(fd);
			unlink(info);
		}
	}

	f = fdopen(fd, "w");
	fprintf(f, "[Trash Info]\nPath=");
	for (n = 0; path[n] != '\0'; n++) {
		unsigned char c = path[n];
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("/-._~", c))
			fputc(c, f);
		else
			fprintf(f, "%%%02X", c);
	}
	strftime(date, sizeof date, "%Y-%m-%dT%H:%M:%S", localtime(&now));
	fprintf(f, "\nDeletionDate=%s\n", date);
	fclose(f);

	if (rename(path, dest) != 0) {
		e = errno;
		unlink(info);
		return e;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cyverix_os_FileSystem_moveToTrash(JNIEnv *env, jobject self, jstring file)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	int r = trash(path);

	(*env)->ReleaseStringUTFChars(env, file, path);
	return r;
}
