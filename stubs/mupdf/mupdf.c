/*
 * Stand-in for MuPDF's native library (libmupdf.so), as MuPDFCore loads it. MuPDF is a PDF
 * renderer and is not rebuilt here; this small JNI library lets the Java side run. It opens a
 * file that starts with "%PDF", counts its "/Type /Page" objects and reads the first simple
 * MediaBox. Each drawPage returns a task id at once; a thread of its own then paints the given
 * bitmap white (left as it is for a transparent page), draws no page content, and calls back
 * renderingFinished or renderingEntireFinished with it, unless stopRendering came first.
 * Links, search hits and the outline are empty, and no document needs a password.
 *
 * The state below is only touched while holding MuPDFCore's class monitor: the natives that change
 * it are static synchronized, and the render threads and isPageThere enter the monitor themselves.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_zenratra_keosklib_magelements_MuPDFCore_##name

typedef struct {
	int pages;
	float width, height;
	int pageLoaded;
	int stoppedThrough; /* tasks up to this id are not delivered */
} Doc;

typedef struct {
	int doc, task, pageW, pageH, x, y, w, h, transparent, entire;
	float scale;
	jobject bitmap;
} Task;

static JavaVM *sVm;
static jclass sCore;
static jmethodID sFinished, sEntireFinished, sEraseColor;
static Doc *sDocs; /* docID n is sDocs[n - 1] */
static int sDocCount, sCurrentDoc, sLastTask;

static Doc *doc(int id) {
	return id >= 1 && id <= sDocCount ? &sDocs[id - 1] : NULL;
}

static int countPages(const char *b, size_t n) {
	int count = 0;
	for (const char *p = b; (p = memmem(p, n - (p - b), "/Type", 5)) != NULL; p += 5) {
		const char *q = p + 5;
		while (q < b + n && isspace((unsigned char) *q))
			q++;
		if (b + n - q >= 5 && memcmp(q, "/Page", 5) == 0 && (q + 5 == b + n || !isalnum((unsigned char) q[5])))
			count++;
	}
	return count;
}

static void readMediaBox(const char *b, Doc *d) {
	const char *p = strstr(b, "/MediaBox");
	double box[4];
	char *end;
	if (p == NULL)
		return;
	p += 9;
	while (isspace((unsigned char) *p))
		p++;
	if (*p++ != '[')
		return;
	for (int i = 0; i < 4; i++, p = end) {
		box[i] = strtod(p, &end);
		if (end == p)
			return;
	}
	d->width = (float) (box[2] - box[0]);
	d->height = (float) (box[3] - box[1]);
}

JNIEXPORT jint JNICALL FN(openFile)(JNIEnv *env, jclass cls, jstring path) {
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f == NULL)
		return 0;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	rewind(f);
	char *b = malloc(n + 1);
	size_t got = fread(b, 1, n, f);
	fclose(f);
	b[got] = 0;
	if (got < 4 || memcmp(b, "%PDF", 4) != 0) {
		free(b);
		return 0;
	}
	sDocs = realloc(sDocs, (sDocCount + 1) * sizeof(Doc));
	Doc *d = &sDocs[sDocCount++];
	memset(d, 0, sizeof(Doc));
	d->pages = countPages(b, got);
	d->stoppedThrough = sLastTask;
	readMediaBox(b, d);
	free(b);
	return sDocCount;
}

static jboolean registerCallback(JNIEnv *env, jobject thiz, jstring name, const char *sig, jmethodID *out) {
	if (sCore == NULL) {
		(*env)->GetJavaVM(env, &sVm);
		sCore = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
		sEraseColor = (*env)->GetMethodID(env, (*env)->FindClass(env, "android/graphics/Bitmap"), "eraseColor", "(I)V");
	}
	const char *method = (*env)->GetStringUTFChars(env, name, NULL);
	*out = (*env)->GetStaticMethodID(env, sCore, method, sig);
	(*env)->ReleaseStringUTFChars(env, name, method);
	if (*out == NULL) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(registerStaticRenderCallback)(JNIEnv *env, jobject thiz, jstring name) {
	return registerCallback(env, thiz, name, "(IILandroid/graphics/Bitmap;IIIIIIFZ)I", &sFinished);
}

JNIEXPORT jboolean JNICALL FN(registerStaticRenderEntireCallback)(JNIEnv *env, jobject thiz, jstring name) {
	return registerCallback(env, thiz, name, "(IILandroid/graphics/Bitmap;)I", &sEntireFinished);
}

JNIEXPORT jint JNICALL FN(countPagesInternal)(JNIEnv *env, jclass cls, jint docID) {
	Doc *d = doc(docID);
	return d ? d->pages : 0;
}

/* These two take no document: they answer for the one last positioned by gotoPageInternal. */
JNIEXPORT jfloat JNICALL FN(getPageWidth)(JNIEnv *env, jclass cls, jint page) {
	Doc *d = doc(sCurrentDoc);
	return d ? d->width : 0;
}

JNIEXPORT jfloat JNICALL FN(getPageHeight)(JNIEnv *env, jclass cls, jint page) {
	Doc *d = doc(sCurrentDoc);
	return d ? d->height : 0;
}

JNIEXPORT void JNICALL FN(destroying)(JNIEnv *env, jclass cls) {
	free(sDocs);
	sDocs = NULL;
	sDocCount = sCurrentDoc = 0;
}

JNIEXPORT void JNICALL FN(removePage)(JNIEnv *env, jclass cls, jint page) {
	Doc *d = doc(sCurrentDoc);
	if (d)
		d->pageLoaded = 0;
}

JNIEXPORT void JNICALL FN(gotoPageInternal)(JNIEnv *env, jclass cls, jint page, jint docID) {
	Doc *d = doc(docID);
	if (d && page >= 0 && page < d->pages) {
		d->pageLoaded = 1;
		sCurrentDoc = docID;
	}
}

JNIEXPORT void JNICALL FN(stopRendering)(JNIEnv *env, jclass cls, jint docID) {
	Doc *d = doc(docID);
	if (d)
		d->stoppedThrough = sLastTask;
}

static void *render(void *arg) {
	Task *t = arg;
	JNIEnv *env;
	(*sVm)->AttachCurrentThread(sVm, (void **) &env, NULL);
	(*env)->MonitorEnter(env, sCore);
	Doc *d = doc(t->doc);
	if (d && d->pageLoaded && t->task > d->stoppedThrough) {
		if (!t->transparent)
			(*env)->CallVoidMethod(env, t->bitmap, sEraseColor, (jint) 0xFFFFFFFF);
		jvalue a[11];
		a[0].i = t->doc;
		a[1].i = t->task;
		a[2].l = t->bitmap;
		if (t->entire) {
			(*env)->CallStaticIntMethodA(env, sCore, sEntireFinished, a);
		} else {
			a[3].i = t->pageW;
			a[4].i = t->pageH;
			a[5].i = t->x;
			a[6].i = t->y;
			a[7].i = t->w;
			a[8].i = t->h;
			a[9].f = t->scale;
			a[10].z = t->transparent ? JNI_TRUE : JNI_FALSE;
			(*env)->CallStaticIntMethodA(env, sCore, sFinished, a);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
	(*env)->MonitorExit(env, sCore);
	(*env)->DeleteGlobalRef(env, t->bitmap);
	free(t);
	(*sVm)->DetachCurrentThread(sVm);
	return NULL;
}

JNIEXPORT jint JNICALL FN(drawPage)(JNIEnv *env, jclass cls, jobject bitmap, jint pageW, jint pageH, jint x, jint y,
		jint w, jint h, jint docID, jfloat scale, jint transparent, jint entire) {
	Task *t = malloc(sizeof(Task));
	*t = (Task) { docID, ++sLastTask, pageW, pageH, x, y, w, h, transparent, entire, scale,
			(*env)->NewGlobalRef(env, bitmap) };
	pthread_t thread;
	pthread_attr_t attr;
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	pthread_create(&thread, &attr, render, t);
	pthread_attr_destroy(&attr);
	return t->task;
}

JNIEXPORT jint JNICALL FN(getPageLink)(JNIEnv *env, jclass cls, jint page, jfloat x, jfloat y, jint docID) {
	return -1;
}

static jobjectArray empty(JNIEnv *env, const char *type) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, type), NULL);
}

JNIEXPORT jobjectArray JNICALL FN(getPageLinksInternal)(JNIEnv *env, jclass cls, jint page, jint docID) {
	return empty(env, "com/zenratra/keosklib/magelements/LinkInfo");
}

JNIEXPORT jobjectArray JNICALL FN(searchPage)(JNIEnv *env, jclass cls, jstring text, jint docID) {
	return empty(env, "android/graphics/RectF");
}

JNIEXPORT jboolean JNICALL FN(hasOutlineInternal)(JNIEnv *env, jclass cls, jint docID) {
	return JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL FN(getOutlineInternal)(JNIEnv *env, jclass cls, jint docID) {
	return empty(env, "com/zenratra/keosklib/magelements/OutlineItem");
}

JNIEXPORT jboolean JNICALL FN(needsPasswordInternal)(JNIEnv *env, jclass cls, jint docID) {
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(authenticatePasswordInternal)(JNIEnv *env, jclass cls, jstring password, jint docID) {
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(isPageThere)(JNIEnv *env, jclass cls, jint docID) {
	(*env)->MonitorEnter(env, sCore);
	Doc *d = doc(docID);
	jboolean there = d && d->pageLoaded;
	(*env)->MonitorExit(env, sCore);
	return there;
}
