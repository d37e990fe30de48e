/*
 * Stand-in for the native face engine (libengine.so), which is the maker's and can't be had here.
 * It implements just the native members of com.mv.engine.FaceDetector and computes its answers from
 * its input with plain rules, not a face model:
 * - a face pixel is one whose luma is 128 or more; the face is their bounding box, and its confidence
 *   is the share of face pixels inside the box (0-100);
 * - the head pose comes from the box centre against the picture centre, as fractions of the picture's
 *   width and height: both within 0.1 is the normal pose, else the larger one gives left or right,
 *   up or down; yaw and pitch are those fractions times 90;
 * - a blink is a row inside the upper half of the box that holds no face pixel (shut eyes read as a
 *   dark band);
 * - a model loads when url and token are given and the five model files are in rootDir/headpose.
 * Built by the Maven build with gcc for the machine's own architecture.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* EngineWrapper's head pose flags. */
#define HEAD_POSE_FACE_LEFT (1 << 8)
#define HEAD_POSE_FACE_RIGHT (1 << 12)
#define HEAD_POSE_FACE_DOWN (1 << 16)
#define HEAD_POSE_FACE_UP (1 << 20)
#define HEAD_POSE_NORMAL (1 << 24)

#define FACE_LUMA 128
#define FACE_SCORE_CONFIG 50

struct engine {
    int loaded;
    int face_score;
};

static const char *const model_files[] = {
    "data1.dat", "data2.dat", "model_qua_bin.dat", "model_qua_param.dat", "face_landmark.tflite"
};

/* FaceDetector.nativeHandler holds what allocate returned. */
static jfieldID handle_field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "nativeHandler", "J");
}

static struct engine *get_engine(JNIEnv *env, jobject thiz) {
    return (struct engine *) (intptr_t) (*env)->GetLongField(env, thiz, handle_field(env, thiz));
}

JNIEXPORT jlong JNICALL Java_com_mv_engine_FaceDetector_allocate(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct engine));
}

JNIEXPORT void JNICALL Java_com_mv_engine_FaceDetector_deallocate(JNIEnv *env, jobject thiz) {
    free(get_engine(env, thiz));
    (*env)->SetLongField(env, thiz, handle_field(env, thiz), 0);
}

static int is_empty(JNIEnv *env, jstring s) {
    return s == NULL || (*env)->GetStringLength(env, s) == 0;
}

JNIEXPORT jint JNICALL Java_com_mv_engine_FaceDetector_nativeLoadModel(
        JNIEnv *env, jobject thiz, jobject assets, jstring root_dir, jstring url, jstring token) {
    struct engine *engine = get_engine(env, thiz);
    if (is_empty(env, url) || is_empty(env, token)) return -2;
    if (engine == NULL || root_dir == NULL) return -1;
    const char *root = (*env)->GetStringUTFChars(env, root_dir, NULL);
    int missing = 0;
    for (size_t i = 0; i < sizeof(model_files) / sizeof(model_files[0]); i++) {
        char path[4096];
        snprintf(path, sizeof(path), "%s/headpose/%s", root, model_files[i]);
        if (access(path, R_OK) != 0) missing = 1;
    }
    (*env)->ReleaseStringUTFChars(env, root_dir, root);
    if (missing) return -1;
    engine->loaded = 1;
    engine->face_score = FACE_SCORE_CONFIG;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_mv_engine_FaceDetector_nativeFaceScoreConfig(JNIEnv *env, jobject thiz) {
    struct engine *engine = get_engine(env, thiz);
    return engine == NULL ? 0 : engine->face_score;
}

/* Finds the face in an upright luma picture; returns a java.util.List of zero or one FaceBox. */
static jobject detect(JNIEnv *env, const uint8_t *luma, int width, int height) {
    jclass list_class = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, list_class, (*env)->GetMethodID(env, list_class, "<init>", "()V"));
    int left = width, top = height, right = -1, bottom = -1;
    long count = 0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (luma[y * width + x] < FACE_LUMA) continue;
            count++;
            if (x < left) left = x;
            if (x > right) right = x;
            if (y < top) top = y;
            if (y > bottom) bottom = y;
        }
    }
    if (count == 0) return list;
    right++;
    bottom++;
    float confidence = 100.0f * count / ((float) (right - left) * (bottom - top));
    float dx = ((left + right) / 2.0f - width / 2.0f) / width;
    float dy = ((top + bottom) / 2.0f - height / 2.0f) / height;
    int pose;
    if (dx >= -0.1f && dx <= 0.1f && dy >= -0.1f && dy <= 0.1f) {
        pose = HEAD_POSE_NORMAL;
    } else if ((dx < 0 ? -dx : dx) >= (dy < 0 ? -dy : dy)) {
        pose = dx < 0 ? HEAD_POSE_FACE_LEFT : HEAD_POSE_FACE_RIGHT;
    } else {
        pose = dy < 0 ? HEAD_POSE_FACE_UP : HEAD_POSE_FACE_DOWN;
    }
    int blink = 0;
    for (int y = top + 1; y < (top + bottom) / 2 && !blink; y++) {
        blink = 1;
        for (int x = left; x < right; x++) {
            if (luma[y * width + x] >= FACE_LUMA) {
                blink = 0;
                break;
            }
        }
    }
    jclass box_class = (*env)->FindClass(env, "com/mv/engine/FaceBox");
    jmethodID box_init = (*env)->GetMethodID(env, box_class, "<init>", "(IIIIFIFFFI)V");
    jobject box = (*env)->NewObject(env, box_class, box_init, left, top, right, bottom, confidence,
                                    pose, dx * 90.0f, 0.0f, dy * 90.0f, blink);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, list_class, "add", "(Ljava/lang/Object;)Z"), box);
    return list;
}

JNIEXPORT jobject JNICALL Java_com_mv_engine_FaceDetector_nativeDetectYuv(
        JNIEnv *env, jobject thiz, jbyteArray yuv, jint width, jint height, jint orientation, jboolean is_blink) {
    jbyte *frame = (*env)->GetByteArrayElements(env, yuv, NULL);
    int swap = orientation >= 5 && orientation <= 8;
    int out_width = swap ? height : width, out_height = swap ? width : height;
    uint8_t *upright = malloc((size_t) width * height);
    /* Each frame pixel (x, y) goes where the EXIF orientation puts it in the upright picture. */
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int ux, uy;
            switch (orientation) {
                case 2: ux = width - 1 - x; uy = y; break;
                case 3: ux = width - 1 - x; uy = height - 1 - y; break;
                case 4: ux = x; uy = height - 1 - y; break;
                case 5: ux = y; uy = x; break;
                case 6: ux = height - 1 - y; uy = x; break;
                case 7: ux = height - 1 - y; uy = width - 1 - x; break;
                case 8: ux = y; uy = width - 1 - x; break;
                default: ux = x; uy = y; break;
            }
            upright[uy * out_width + ux] = (uint8_t) frame[y * width + x];
        }
    }
    (*env)->ReleaseByteArrayElements(env, yuv, frame, JNI_ABORT);
    jobject list = detect(env, upright, out_width, out_height);
    free(upright);
    return list;
}

/* The bitmap's luma as it stands, read through Bitmap's Java methods; the caller frees it. */
static uint8_t *bitmap_luma(JNIEnv *env, jobject bitmap, int *width, int *height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jsize size = *width * *height;
    jintArray pixels = (*env)->NewIntArray(env, size);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           pixels, 0, *width, 0, 0, *width, *height);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    uint8_t *luma = malloc(size > 0 ? size : 1);
    for (jsize i = 0; i < size; i++) {
        uint32_t p = (uint32_t) argb[i];
        luma[i] = (uint8_t) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    return luma;
}

JNIEXPORT jobject JNICALL Java_com_mv_engine_FaceDetector_nativeDetectBitmap(
        JNIEnv *env, jobject thiz, jobject bitmap, jboolean is_blink) {
    int width, height;
    uint8_t *luma = bitmap_luma(env, bitmap, &width, &height);
    jobject list = detect(env, luma, width, height);
    free(luma);
    return list;
}

/* 1 when the variance of the 4-neighbour Laplacian of the luma is below the threshold, else 0. */
JNIEXPORT jint JNICALL Java_com_mv_engine_FaceDetector_nativeCheckBlurBitmap(
        JNIEnv *env, jobject thiz, jobject bitmap, jint thresh_hold) {
    int width, height;
    uint8_t *luma = bitmap_luma(env, bitmap, &width, &height);
    double sum = 0, sum_sq = 0;
    long n = 0;
    for (int y = 1; y < height - 1; y++) {
        for (int x = 1; x < width - 1; x++) {
            int i = y * width + x;
            double l = 4.0 * luma[i] - luma[i - 1] - luma[i + 1] - luma[i - width] - luma[i + width];
            sum += l;
            sum_sq += l * l;
            n++;
        }
    }
    free(luma);
    double variance = n == 0 ? 0 : sum_sq / n - (sum / n) * (sum / n);
    return variance < thresh_hold ? 1 : 0;
}

/* A session id derived from the token: its 64-bit FNV-1a hash as 16 lower-case hex digits. */
JNIEXPORT jstring JNICALL Java_com_mv_engine_FaceDetector_generateSession(JNIEnv *env, jobject thiz, jstring token) {
    const char *chars = (*env)->GetStringUTFChars(env, token, NULL);
    uint64_t hash = 0xcbf29ce484222325ULL;
    for (const unsigned char *c = (const unsigned char *) chars; *c; c++) {
        hash ^= *c;
        hash *= 0x100000001b3ULL;
    }
    (*env)->ReleaseStringUTFChars(env, token, chars);
    char out[17];
    snprintf(out, sizeof(out), "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, out);
}
