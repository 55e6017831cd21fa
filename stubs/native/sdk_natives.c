/*
 * Stand-in for the scanning SDK's native libraries and for tess-two's native part (Tesseract,
 * Leptonica). Built by the project's build for this machine and copied under every name that
 * System.loadLibrary asks for (see build.sh). It exports the JNI functions that the Java/Kotlin
 * declarations need and does the plainest thing: the licence is never valid and no feature is
 * enabled, no contour is found, images come back unchanged, nothing is recognised, the NFC chip
 * can't be read. The TIFF writer writes plain uncompressed RGB pages.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNAME(cls, name) Java_##cls##_##name
#define J(cls, name) JNICALL JNAME(cls, name)
#define SAP io_gallero_sap_SapManager
#define CD io_gallero_sdk_core_contourdetector_ContourDetector
#define IP io_gallero_sdk_core_processor_ImageProcessor

typedef struct { int width; int height; } handle_t;

static jlong new_handle(int width, int height) {
    handle_t *h = calloc(1, sizeof(handle_t));
    h->width = width;
    h->height = height;
    return (jlong) (intptr_t) h;
}

static void free_handle(jlong ptr) { free((void *) (intptr_t) ptr); }

static jobject new_list(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

/* ---- licence: no key is ever valid ---- */
static int key_installed = 0;
JNIEXPORT jboolean J(SAP, active)(JNIEnv *e, jobject o) { return JNI_FALSE; }
JNIEXPORT jboolean J(SAP, enabled)(JNIEnv *e, jobject o, jint feature) { return JNI_FALSE; }
JNIEXPORT jlong J(SAP, getLicenseExpiration)(JNIEnv *e, jobject o) { return 0; }
/* 10: no licence set; 11: the installed key can't be validated (corrupted) */
JNIEXPORT jint J(SAP, getStatusOfLicense)(JNIEnv *e, jobject o) { return key_installed ? 11 : 10; }
JNIEXPORT void J(SAP, install)(JNIEnv *e, jobject o, jobject context, jbyteArray key) { key_installed = 1; }
JNIEXPORT void J(SAP, setLicenseFailureHandler)(JNIEnv *e, jobject o, jobject handler) {}

/* ---- contour detection: nothing detected ---- */
JNIEXPORT jlong J(CD, ctor)(JNIEnv *e, jobject o, jstring model) { return new_handle(0, 0); }
JNIEXPORT void J(CD, dtor)(JNIEnv *e, jobject o, jlong p) { free_handle(p); }
static jobject nothing_detected(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "io/gallero/sdk/core/contourdetector/DetectionResult");
    jfieldID f = (*env)->GetStaticFieldID(env, cls, "ERROR_NOTHING_DETECTED", "Lio/gallero/sdk/core/contourdetector/DetectionResult;");
    return (*env)->GetStaticObjectField(env, cls, f);
}
JNIEXPORT jobject J(CD, detect)(JNIEnv *e, jobject o, jlong p, jobject bmp) { return nothing_detected(e); }
JNIEXPORT jobject J(CD, detectNV21)(JNIEnv *e, jobject o, jlong p, jbyteArray d, jint w, jint h) { return nothing_detected(e); }
JNIEXPORT jdouble J(CD, getDetectionScore)(JNIEnv *e, jobject o, jlong p) { return 0; }
JNIEXPORT jobject J(CD, getHorizontalLines)(JNIEnv *e, jobject o, jlong p) { return new_list(e); }
JNIEXPORT jobject J(CD, getVerticalLines)(JNIEnv *e, jobject o, jlong p) { return new_list(e); }
JNIEXPORT jobject J(CD, getPolygon)(JNIEnv *e, jobject o, jlong p) { return new_list(e); }
JNIEXPORT jobject J(CD, getPolygonF)(JNIEnv *e, jobject o, jlong p) { return new_list(e); }
JNIEXPORT void J(CD, resetPolygonHistory)(JNIEnv *e, jobject o, jlong p) {}
JNIEXPORT void J(CD, setAcceptedAngleScore)(JNIEnv *e, jobject o, jlong p, jdouble s) {}
JNIEXPORT void J(CD, setAcceptedSizeScore)(JNIEnv *e, jobject o, jlong p, jdouble s) {}
JNIEXPORT void J(CD, setRectOfInterest)(JNIEnv *e, jobject o, jlong p, jdouble l, jdouble t, jdouble r, jdouble b) {}
JNIEXPORT void J(CD, setRequiredAspectRatios)(JNIEnv *e, jobject o, jlong p, jobject ratios) {}

/* ---- image processing: the image comes back unchanged (as a copy) ---- */
JNIEXPORT jlong J(IP, ctor)(JNIEnv *e, jobject o) { return new_handle(0, 0); }
JNIEXPORT void J(IP, dtor)(JNIEnv *e, jobject o, jlong p) { free_handle(p); }
JNIEXPORT jobject J(IP, processImage)(JNIEnv *env, jobject o, jlong p, jobject bmp, jstring ops, jboolean cpu) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jobject config = (*env)->CallObjectMethod(env, bmp, (*env)->GetMethodID(env, cls, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
    return (*env)->CallObjectMethod(env, bmp, (*env)->GetMethodID(env, cls, "copy", "(Landroid/graphics/Bitmap$Config;Z)Landroid/graphics/Bitmap;"), config, JNI_TRUE);
}
JNIEXPORT jobject J(IP, processJpeg)(JNIEnv *env, jobject o, jlong p, jbyteArray jpeg, jstring ops, jboolean cpu) {
    jclass cls = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, cls, m, jpeg, 0, (*env)->GetArrayLength(env, jpeg));
}
JNIEXPORT jobject J(IP, processNv21)(JNIEnv *e, jobject o, jlong p, jbyteArray d, jint w, jint h, jstring ops, jboolean cpu) { return NULL; }
JNIEXPORT void J(io_gallero_sdk_core_processor_ImageProcessorConfiguration, initModel)(JNIEnv *e, jobject o, jstring path) {}

/* ---- blur estimation: no blur measured ---- */
#define BLUR io_gallero_sdk_process_NativeBlurEstimator
JNIEXPORT void J(BLUR, ctor)(JNIEnv *e, jobject o, jstring model) {}
JNIEXPORT jdouble J(BLUR, calcBlur)(JNIEnv *e, jobject o, jbyteArray d, jint w, jint h, jint r) { return 0; }
JNIEXPORT jdouble J(BLUR, calcBlurJPEG)(JNIEnv *e, jobject o, jbyteArray d, jint w, jint h, jint r) { return 0; }
JNIEXPORT jdouble J(BLUR, calcBlurBGR)(JNIEnv *e, jobject o, jbyteArray d, jint w, jint h, jint r) { return 0; }
JNIEXPORT jdouble J(BLUR, calcBlurBitmap)(JNIEnv *e, jobject o, jobject bmp, jint r) { return 0; }

/* ---- recognisers: constructed, but they recognise nothing ---- */
#define IMG4 jbyteArray d, jint w, jint h, jint r
#define AREA jint al, jint at, jint aw, jint ah
#define PF io_gallero_sdk_core_payformscanner_PayFormRecogniser
JNIEXPORT void J(PF, ctor)(JNIEnv *e, jobject o, jstring a, jstring b) {}
JNIEXPORT jobject J(PF, detect)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(PF, detectBGR)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(PF, recognize)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(PF, recognizeBGR)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(PF, recognizeJPEG)(JNIEnv *e, jobject o, IMG4) { return NULL; }

#define BC io_gallero_barcodescanner_BarCodeScanner
static jobject no_barcodes(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "io/gallero/barcodescanner/model/BarCodeScannerResult");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/util/List;Z)V"), new_list(env), JNI_FALSE);
}
JNIEXPORT void J(BC, ctor)(JNIEnv *e, jobject o, jintArray formats, jboolean b) {}
JNIEXPORT void J(BC, turnOnHighSensitivityMode)(JNIEnv *e, jobject o, jboolean b) {}
JNIEXPORT void J(BC, setBarcodeFormatsFilter)(JNIEnv *e, jobject o, jintArray formats) {}
JNIEXPORT void J(BC, setMlDetectorDisabledNative)(JNIEnv *e, jobject o, jboolean b) {}
JNIEXPORT jobject J(BC, recognizeInArea)(JNIEnv *e, jobject o, IMG4, AREA) { return no_barcodes(e); }
JNIEXPORT jobject J(BC, recognizeJPEG)(JNIEnv *e, jobject o, IMG4) { return no_barcodes(e); }
JNIEXPORT jobject J(BC, recognize)(JNIEnv *e, jobject o, IMG4) { return no_barcodes(e); }
JNIEXPORT jobject J(BC, recognizeRGBA)(JNIEnv *e, jobject o, IMG4) { return no_barcodes(e); }
JNIEXPORT jobject J(BC, recognizeBGR)(JNIEnv *e, jobject o, IMG4) { return no_barcodes(e); }
JNIEXPORT jobject J(BC, recognizeBitmap)(JNIEnv *e, jobject o, jobject bmp, jint r) { return no_barcodes(e); }

#define MRZ io_gallero_mrzscanner_MRZRecognizer
JNIEXPORT void J(MRZ, ctor)(JNIEnv *e, jobject o, jstring a, jstring b) {}
JNIEXPORT jobject J(MRZ, parseStringNative)(JNIEnv *e, jobject o, jstring s) { return NULL; }
JNIEXPORT jobject J(MRZ, recognizeInAreaNV21)(JNIEnv *e, jobject o, IMG4, AREA, jboolean f) { return NULL; }
JNIEXPORT jobject J(MRZ, recognizeInAreaJPEG)(JNIEnv *e, jobject o, IMG4, AREA, jboolean f) { return NULL; }
JNIEXPORT jobject J(MRZ, recognize)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(MRZ, recognizeBGR)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(MRZ, recognizeJPEG)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(MRZ, recognizeBitmap)(JNIEnv *e, jobject o, jobject bmp, jint r) { return NULL; }

#define HIC io_gallero_hicscanner_HICRecognizer
JNIEXPORT void J(HIC, ctor)(JNIEnv *e, jobject o, jstring a, jint validation) {}
JNIEXPORT jobject J(HIC, detectAndRecognizeJPEG)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(HIC, detectAndRecognize)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(HIC, detectAndRecognizeInArea)(JNIEnv *e, jobject o, IMG4, AREA) { return NULL; }
JNIEXPORT jobject J(HIC, detectAndRecognizeBitmap)(JNIEnv *e, jobject o, jobject bmp, jint r) { return NULL; }
JNIEXPORT jobject J(HIC, recognizeJPEG)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(HIC, recognize)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(HIC, recognizeInArea)(JNIEnv *e, jobject o, IMG4, AREA) { return NULL; }
JNIEXPORT jobject J(HIC, recognizeBitmap)(JNIEnv *e, jobject o, jobject bmp, jint r) { return NULL; }

#define DC io_gallero_dcscanner_DisabilityCertificateRecognizer
JNIEXPORT void J(DC, ctor)(JNIEnv *e, jobject o, jstring a, jstring b) {}
JNIEXPORT jobject J(DC, recognize)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(DC, recognizeBGR)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(DC, recognizeBitmap)(JNIEnv *e, jobject o, jobject bmp, jint r, jboolean x) { return NULL; }
JNIEXPORT jobject J(DC, recognizeJPEG)(JNIEnv *e, jobject o, IMG4, jboolean x) { return NULL; }

#define CQ io_gallero_chequescanner_ChequeRecognizer
JNIEXPORT void J(CQ, ctor)(JNIEnv *e, jobject o, jstring a) {}
JNIEXPORT jobject J(CQ, recognize)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(CQ, recognizeBGR)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(CQ, recognizeJPEG)(JNIEnv *e, jobject o, IMG4) { return NULL; }
JNIEXPORT jobject J(CQ, recognizeBitmap)(JNIEnv *e, jobject o, jobject bmp, jint r) { return NULL; }

#define GT io_gallero_generictext_NativeGenericTextRecognizer
JNIEXPORT jlong J(GT, ctor)(JNIEnv *e, jobject o, jstring a, jstring b) { return new_handle(0, 0); }
JNIEXPORT void J(GT, dtor)(JNIEnv *e, jobject o, jlong p) { free_handle(p); }
JNIEXPORT void J(GT, jniSetConfiguration)(JNIEnv *e, jobject o, jlong p, jobject config) {}
JNIEXPORT void J(GT, jniCleanRecognitionQueue)(JNIEnv *e, jobject o, jlong p) {}
JNIEXPORT jobject J(GT, jniScanNv21)(JNIEnv *e, jobject o, jlong p, IMG4, jobject rect) { return NULL; }

#define ID io_gallero_idcardscanner_NativeIdCardScanner
JNIEXPORT void J(ID, ctor)(JNIEnv *e, jobject o, jstring a, jstring b) {}
JNIEXPORT void J(ID, setAcceptedSharpnessScoreNative)(JNIEnv *e, jobject o, jfloat s) {}
JNIEXPORT jobject J(ID, jniScanBitmap)(JNIEnv *e, jobject o, jobject bmp, jboolean x, jint r) { return NULL; }
JNIEXPORT jobject J(ID, jniScanJpeg)(JNIEnv *e, jobject o, jbyteArray d, jboolean x, jint r) { return NULL; }
JNIEXPORT jobject J(ID, jniScanNv21)(JNIEnv *e, jobject o, IMG4, jobject rect, jboolean x) { return NULL; }

#define MO io_gallero_multipleobjectsscanner_DefaultMultipleObjectsDetector
JNIEXPORT jobject J(MO, detectBitmap)(JNIEnv *e, jobject o, jobject bmp, jint r, jfloat a, jfloat b) { return new_list(e); }
JNIEXPORT jobject J(MO, detectNV21)(JNIEnv *e, jobject o, IMG4, jfloat a, jfloat b) { return new_list(e); }

#define TO io_gallero_textorientation_TextOrientationRecognizer
JNIEXPORT void J(TO, ctor)(JNIEnv *e, jobject o, jstring a) {}
JNIEXPORT jint J(TO, recognizeJPEG)(JNIEnv *e, jobject o, jbyteArray d, jint w, jint h, jfloat c) { return 0; }
JNIEXPORT jint J(TO, recognizeBitmapNative)(JNIEnv *e, jobject o, jobject bmp, jfloat c) { return 0; }

/* ---- NFC passport: there is no chip to read ---- */
#define NFC io_gallero_nfcscanner_passport_InternalPassportNfcScanner
JNIEXPORT jlong J(NFC, ctorNative)(JNIEnv *e, jobject o, jstring a, jstring b, jstring c, jobject tag) { return new_handle(0, 0); }
JNIEXPORT void J(NFC, dtorNative)(JNIEnv *e, jobject o, jlong p) { free_handle(p); }
JNIEXPORT void J(NFC, extractDataNative)(JNIEnv *env, jobject o, jlong p, jobject callback) {
    jclass type = (*env)->FindClass(env, "io/gallero/nfcscanner/passport/PassportNfcLoadErrorType");
    jobject io = (*env)->GetStaticObjectField(env, type, (*env)->GetStaticFieldID(env, type, "IO_ERROR", "Lio/gallero/nfcscanner/passport/PassportNfcLoadErrorType;"));
    jmethodID onError = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onError", "(Lio/gallero/nfcscanner/passport/PassportNfcLoadErrorType;)V");
    (*env)->CallVoidMethod(env, callback, onError, io);
}

/* ---- TIFF writer: one uncompressed 8-bit RGB page per bitmap, at the requested dpi ---- */
static void put16(unsigned char *b, int v) { b[0] = v & 255; b[1] = (v >> 8) & 255; }
static void put32(unsigned char *b, long v) { put16(b, v & 0xffff); put16(b + 2, (v >> 16) & 0xffff); }
static void entry(unsigned char *b, int tag, int type, long count, long value) {
    put16(b, tag); put16(b + 2, type); put32(b + 4, count);
    put32(b + 8, 0);
    if (type == 3 && count == 1) put16(b + 8, (int) value); else put32(b + 8, value);
}
JNIEXPORT jboolean J(io_gallero_tiffwriter_NativeTIFFWriter, writeTIFF)(JNIEnv *env, jobject o, jobjectArray images, jstring target, jobject params) {
    jint pages = (*env)->GetArrayLength(env, images);
    jint dpi = (*env)->GetIntField(env, params, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, params), "dpi", "I"));
    const char *path = (*env)->GetStringUTFChars(env, target, NULL);
    FILE *f = pages > 0 ? fopen(path, "wb") : NULL;
    (*env)->ReleaseStringUTFChars(env, target, path);
    if (f == NULL) return JNI_FALSE;
    unsigned char header[8] = {'I', 'I', 42, 0};
    fwrite(header, 1, 8, f);
    long link = 4; /* where the offset of the next IFD goes */
    for (jint i = 0; i < pages; i++) {
        jobject bmp = (*env)->GetObjectArrayElement(env, images, i);
        jclass cls = (*env)->GetObjectClass(env, bmp);
        jint w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
        jint h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
        jintArray argb = (*env)->NewIntArray(env, w * h);
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"), argb, 0, w, 0, 0, w, h);
        jint *px = (*env)->GetIntArrayElements(env, argb, NULL);
        long data = ftell(f), size = (long) w * h * 3;
        unsigned char *rgb = malloc(size > 0 ? size : 1);
        for (long k = 0; k < (long) w * h; k++) {
            rgb[k * 3] = (px[k] >> 16) & 255; rgb[k * 3 + 1] = (px[k] >> 8) & 255; rgb[k * 3 + 2] = px[k] & 255;
        }
        (*env)->ReleaseIntArrayElements(env, argb, px, JNI_ABORT);
        fwrite(rgb, 1, size, f);
        free(rgb);
        if (ftell(f) & 1) fputc(0, f);
        long extra = ftell(f); /* bits per sample (3 shorts, padded), x and y resolution (rationals) */
        unsigned char ext[24] = {0};
        put16(ext, 8); put16(ext + 2, 8); put16(ext + 4, 8);
        put32(ext + 8, dpi); put32(ext + 12, 1); put32(ext + 16, dpi); put32(ext + 20, 1);
        fwrite(ext, 1, 24, f);
        long ifd = ftell(f);
        unsigned char dir[2 + 12 * 12 + 4] = {0};
        put16(dir, 12);
        unsigned char *d = dir + 2;
        entry(d, 256, 4, 1, w); entry(d + 12, 257, 4, 1, h); entry(d + 24, 258, 3, 3, extra);
        entry(d + 36, 259, 3, 1, 1); entry(d + 48, 262, 3, 1, 2); entry(d + 60, 273, 4, 1, data);
        entry(d + 72, 277, 3, 1, 3); entry(d + 84, 278, 4, 1, h); entry(d + 96, 279, 4, 1, size);
        entry(d + 108, 282, 5, 1, extra + 8); entry(d + 120, 283, 5, 1, extra + 16); entry(d + 132, 296, 3, 1, 2);
        fwrite(dir, 1, sizeof dir, f);
        unsigned char off[4];
        put32(off, ifd);
        fseek(f, link, SEEK_SET);
        fwrite(off, 1, 4, f);
        fseek(f, 0, SEEK_END);
        link = ifd + 2 + 12 * 12;
    }
    return fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---- tess-two (Tesseract, Leptonica): an engine that reads no text ---- */
#define TESS com_googlecode_tesseract_android_TessBaseAPI
#define PIT com_googlecode_tesseract_android_PageIterator
#define RIT com_googlecode_tesseract_android_ResultIterator
#define PIX com_googlecode_leptonica_android_Pix
#define RF com_googlecode_leptonica_android_ReadFile
JNIEXPORT void J(TESS, nativeClassInit)(JNIEnv *e, jclass c) {}
JNIEXPORT jlong J(TESS, nativeConstruct)(JNIEnv *e, jobject o) { return new_handle(0, 0); }
JNIEXPORT void J(TESS, nativeEnd)(JNIEnv *e, jobject o, jlong p) { free_handle(p); }
JNIEXPORT jboolean J(TESS, nativeInit)(JNIEnv *e, jobject o, jlong p, jstring path, jstring lang) { return JNI_TRUE; }
JNIEXPORT jboolean J(TESS, nativeInitOem)(JNIEnv *e, jobject o, jlong p, jstring path, jstring lang, jint m) { return JNI_TRUE; }
JNIEXPORT void J(TESS, nativeClear)(JNIEnv *e, jobject o, jlong p) {}
JNIEXPORT void J(TESS, nativeSetImagePix)(JNIEnv *e, jobject o, jlong p, jlong pix) {
    handle_t *api = (handle_t *) (intptr_t) p, *img = (handle_t *) (intptr_t) pix;
    if (img) { api->width = img->width; api->height = img->height; }
}
JNIEXPORT void J(TESS, nativeSetImageBytes)(JNIEnv *e, jobject o, jlong p, jbyteArray d, jint w, jint h, jint bpp, jint bpl) {
    handle_t *api = (handle_t *) (intptr_t) p;
    api->width = w; api->height = h;
}
JNIEXPORT void J(TESS, nativeSetRectangle)(JNIEnv *e, jobject o, jlong p, jint l, jint t, jint w, jint h) {}
JNIEXPORT void J(TESS, nativeSetPageSegMode)(JNIEnv *e, jobject o, jlong p, jint m) {}
JNIEXPORT jint J(TESS, nativeGetPageSegMode)(JNIEnv *e, jobject o, jlong p) { return 0; }
JNIEXPORT jboolean J(TESS, nativeSetVariable)(JNIEnv *e, jobject o, jlong p, jstring k, jstring v) { return JNI_TRUE; }
JNIEXPORT jstring J(TESS, nativeGetUTF8Text)(JNIEnv *e, jobject o, jlong p) { return (*e)->NewStringUTF(e, ""); }
JNIEXPORT jint J(TESS, nativeMeanConfidence)(JNIEnv *e, jobject o, jlong p) { return 0; }
JNIEXPORT jlong J(TESS, nativeGetThresholdedImage)(JNIEnv *e, jobject o, jlong p) {
    handle_t *api = (handle_t *) (intptr_t) p;
    return new_handle(api->width, api->height);
}
JNIEXPORT jlong J(TESS, nativeGetResultIterator)(JNIEnv *e, jobject o, jlong p) { return new_handle(0, 0); }
JNIEXPORT void J(TESS, nativeStop)(JNIEnv *e, jobject o, jlong p) {}
JNIEXPORT jboolean J(TESS, nativeBeginDocument)(JNIEnv *e, jobject o, jlong r, jstring title) { return JNI_TRUE; }
JNIEXPORT jboolean J(TESS, nativeEndDocument)(JNIEnv *e, jobject o, jlong r) { return JNI_TRUE; }
JNIEXPORT jboolean J(TESS, nativeAddPageToDocument)(JNIEnv *e, jobject o, jlong p, jlong pix, jstring file, jlong r) { return JNI_TRUE; }
JNIEXPORT void J(PIT, nativeBegin)(JNIEnv *e, jclass c, jlong p) {}
JNIEXPORT jboolean J(PIT, nativeNext)(JNIEnv *e, jclass c, jlong p, jint level) { return JNI_FALSE; }
JNIEXPORT jintArray J(PIT, nativeBoundingBox)(JNIEnv *e, jclass c, jlong p, jint level) { return (*e)->NewIntArray(e, 4); }
JNIEXPORT jstring J(RIT, nativeGetUTF8Text)(JNIEnv *e, jclass c, jlong p, jint level) { return NULL; }
JNIEXPORT jfloat J(RIT, nativeConfidence)(JNIEnv *e, jclass c, jlong p, jint level) { return 0; }
JNIEXPORT jboolean J(RIT, nativeIsAtBeginningOf)(JNIEnv *e, jclass c, jlong p, jint level) { return JNI_TRUE; }
JNIEXPORT jboolean J(RIT, nativeIsAtFinalElement)(JNIEnv *e, jclass c, jlong p, jint level, jint element) { return JNI_TRUE; }
JNIEXPORT void J(RIT, nativeDelete)(JNIEnv *e, jclass c, jlong p) { free_handle(p); }
JNIEXPORT jlong J(com_googlecode_tesseract_android_TessPdfRenderer, nativeCreate)(JNIEnv *e, jclass c, jlong api, jstring prefix) { return new_handle(0, 0); }
JNIEXPORT void J(com_googlecode_tesseract_android_TessPdfRenderer, nativeRecycle)(JNIEnv *e, jclass c, jlong p) { free_handle(p); }
JNIEXPORT jint J(PIX, nativeGetWidth)(JNIEnv *e, jclass c, jlong p) { return ((handle_t *) (intptr_t) p)->width; }
JNIEXPORT jint J(PIX, nativeGetHeight)(JNIEnv *e, jclass c, jlong p) { return ((handle_t *) (intptr_t) p)->height; }
JNIEXPORT jint J(PIX, nativeGetDepth)(JNIEnv *e, jclass c, jlong p) { return 32; }
JNIEXPORT jboolean J(PIX, nativeGetDimensions)(JNIEnv *e, jclass c, jlong p, jintArray dims) {
    handle_t *h = (handle_t *) (intptr_t) p;
    jint v[3] = {h->width, h->height, 32};
    (*e)->SetIntArrayRegion(e, dims, 0, 3, v);
    return JNI_TRUE;
}
JNIEXPORT void J(PIX, nativeDestroy)(JNIEnv *e, jclass c, jlong p) { free_handle(p); }
JNIEXPORT jlong J(RF, nativeReadBitmap)(JNIEnv *env, jclass c, jobject bmp) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    return new_handle((*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I")),
                      (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I")));
}
JNIEXPORT jlong J(RF, nativeReadFile)(JNIEnv *e, jclass c, jstring path) { return new_handle(0, 0); }
