/*
 * Stand-in for libpdf.so, the native PDF renderer behind com.obnomex.pdf.engine.PDFCore (System.loadLibrary("pdf"),
 * a MuPDF-style JNI wrapper that can't be had). It reads the page count and the page sizes from the /Type /Page
 * objects and their /MediaBox of the PDF it is given, and renders every slice plain white. The open document lives
 * in PDFCore.nativeHandle.
 * Built by the Maven build: gcc -shared -fPIC -I<jdk>/include -I<jdk>/include/linux -o target/native/libpdf.so pdf.c
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	int count;
	int *width;
	int *height;
} Doc;

static jfieldID handleField(JNIEnv *env, jobject self) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "J");
}

static Doc *doc(JNIEnv *env, jobject self) {
	return (Doc *) (intptr_t) (*env)->GetLongField(env, self, handleField(env, self));
}

static int isDelim(char c) {
	return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '/' || c == '>' || c == '<' || c == '[' || c == ']';
}

/* the /MediaBox of the object holding position p (searched up to its endobj), as width and height in points */
static void mediaBox(const char *p, const char *end, int *w, int *h) {
	const char *stop = memmem(p, end - p, "endobj", 6);
	const char *m = memmem(p, (stop ? stop : end) - p, "/MediaBox", 9);
	double l = 0, b = 0, r = 612, t = 792;
	if (m) sscanf(m + 9, " [ %lf %lf %lf %lf", &l, &b, &r, &t);
	*w = (int) (r - l + 0.5);
	*h = (int) (t - b + 0.5);
}

static int parse(const char *data, long len, Doc *d) {
	const char *end = data + len;
	int cap = 16;
	d->width = malloc(cap * sizeof(int));
	d->height = malloc(cap * sizeof(int));
	for (const char *p = data; p < end - 10; p++) {
		if (!strncmp(p, "endstream", 9)) {
			p += 8;
		} else if (!strncmp(p, "stream", 6)) { /* skip page contents */
			const char *e = memmem(p + 6, end - p - 6, "endstream", 9);
			if (!e) break;
			p = e + 8;
		} else if (!strncmp(p, "/Type", 5)) {
			const char *q = p + 5;
			while (q < end && (*q == ' ' || *q == '\n' || *q == '\r')) q++;
			if (end - q > 5 && !strncmp(q, "/Page", 5) && isDelim(q[5])) {
				if (d->count == cap) {
					cap *= 2;
					d->width = realloc(d->width, cap * sizeof(int));
					d->height = realloc(d->height, cap * sizeof(int));
				}
				mediaBox(q, end, &d->width[d->count], &d->height[d->count]);
				d->count++;
			}
		}
	}
	return d->count;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject self, jstring filename, jint maxMem) {
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (!f) return 0;
	fseek(f, 0, SEEK_END);
	long len = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *data = malloc(len + 1);
	len = (long) fread(data, 1, len, f);
	fclose(f);
	Doc *d = calloc(1, sizeof(Doc));
	int count = parse(data, len, d);
	free(data);
	if (count <= 0) {
		free(d->width);
		free(d->height);
		free(d);
		return 0;
	}
	(*env)->SetLongField(env, self, handleField(env, self), (jlong) (intptr_t) d);
	return count;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject self) {
	Doc *d = doc(env, self);
	if (!d) return;
	free(d->width);
	free(d->height);
	free(d);
	(*env)->SetLongField(env, self, handleField(env, self), 0);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject self, jint page) {
	Doc *d = doc(env, self);
	return d && page >= 0 && page < d->count ? d->width[page] : 0;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject self, jint page) {
	Doc *d = doc(env, self);
	return d && page >= 0 && page < d->count ? d->height[page] : 0;
}

JNIEXPORT jdouble JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageAspect(JNIEnv *env, jobject self, jint page) {
	Doc *d = doc(env, self);
	return d && page >= 0 && page < d->count && d->height[page] ? (double) d->width[page] / d->height[page] : 0;
}

/* the bitmap is exactly the slice: painted plain white */
static jboolean white(JNIEnv *env, jobject bitmap) {
	jmethodID erase = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "eraseColor", "(I)V");
	(*env)->CallVoidMethod(env, bitmap, erase, (jint) 0xFFFFFFFF);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject self, jint page, jobject bitmap,
		jint width, jint height, jint x, jint y, jint sliceW, jint sliceH) {
	Doc *d = doc(env, self);
	return d && page >= 0 && page < d->count ? white(env, bitmap) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject self, jobject bitmap,
		jint width, jint height, jint x, jint y, jint sliceW, jint sliceH) {
	return doc(env, self) ? white(env, bitmap) : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject self, jint page) {
}
