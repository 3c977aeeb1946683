/*
 * Stand-in for the scanner device: the native library that com.lanmelin.identifi.scanner loads
 * as identifi-lib, built as libidentifi-lib.so. These machines have no fingerprint scanner, so this
 * plays one in memory: it draws finger-like images, keeps each final image at the next index and
 * answers every call through one of scanner's private callback methods. It has no WSQ codec: a
 * "WSQ" image is the kept image's bytes as they are.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <unistd.h>

#define FRAMES 3            /* streaming frames before the last one */
#define SEGMENTED_W 800     /* size of a segmented image, as the activities show it */
#define SEGMENTED_H 750

static JavaVM *vm;
static jobject scannerRef;  /* global reference to the scanner that called NativeInit */

struct image { unsigned char *pixels; int width, height; };
static struct image *saved; /* the final images, at the index that was reported for each */
static int savedCount;

static int fpPower = 1;     /* the sensor power: 1 on, 0 off */
static int battery = 100;   /* drains by one each capture */

/* Calls scanner's private method name with signature sig on the current thread. */
static void callback(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->GetObjectClass(env, scannerRef);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, scannerRef, id, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *bytes, int length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    return array;
}

static void callbackImage(JNIEnv *env, const char *name, const char *sig, struct image *img, int a, int b)
{
    jbyteArray array = toArray(env, img->pixels, img->width * img->height);
    callback(env, name, sig, array, a, b);
    (*env)->DeleteLocalRef(env, array);
}

/*
 * Draws fingers side by side on white: ridges as rings around each fingertip, which sits above
 * the middle. pressure (0 to 1) sets the contrast; columns at or past rolledTo stay white.
 */
static void drawFingers(struct image *img, int fingers, double pressure, int rolledTo)
{
    double rx = img->width / (2.0 * fingers) * 0.8, ry = img->height * 0.4;
    for (int y = 0; y < img->height; y++)
        for (int x = 0; x < img->width; x++) {
            int f = x * fingers / img->width;
            double dx = (x - img->width * (2 * f + 1) / (2.0 * fingers)) / rx;
            double dy = (y - img->height * 0.4) / ry;
            double d = sqrt(dx * dx + dy * dy);
            unsigned char v = 255;
            if (d < 1 && x < rolledTo)
                v = (unsigned char) (255 - pressure * (110 + 100 * sin(d * 60)));
            img->pixels[y * img->width + x] = v;
        }
}

static struct image newImage(int width, int height)
{
    struct image img = { malloc((size_t) width * height), width, height };
    return img;
}

static int keep(struct image img)
{
    saved = realloc(saved, (savedCount + 1) * sizeof *saved);
    saved[savedCount] = img;
    if (battery > 0)
        battery--;
    return savedCount++;
}

static struct image *savedAt(int index)
{
    return index >= 0 && index < savedCount ? &saved[index] : NULL;
}

static void capture(JNIEnv *env, int fingers, int width, int height)
{
    struct image img = newImage(width, height);
    for (int frame = 1; frame <= FRAMES; frame++) {
        drawFingers(&img, fingers, (double) frame / (FRAMES + 1), width);
        callbackImage(env, "onStreaming", "([B)V", &img, 0, 0);
    }
    drawFingers(&img, fingers, 1, width);
    int index = keep(img);
    callbackImage(env, "onLastFrame", "([BI)V", &saved[index], index, 0);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_NativeInit(JNIEnv *env, jobject thiz)
{
    (*env)->GetJavaVM(env, &vm);
    if (scannerRef)
        (*env)->DeleteGlobalRef(env, scannerRef);
    scannerRef = (*env)->NewGlobalRef(env, thiz);
}

/* The device answers after a pause, once scanner has armed its connection timer. */
static void *connectThread(void *unused)
{
    JNIEnv *env;
    usleep(300000);
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    callback(env, "onConnection", "()V");
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_ConnectN(JNIEnv *env, jobject thiz)
{
    pthread_t thread;
    pthread_create(&thread, NULL, connectThread, NULL);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_Disconnect(JNIEnv *env, jobject thiz)
{
    callback(env, "onDisconnection", "()V");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_StartCaptureOneFinger(JNIEnv *env, jobject thiz)
{
    capture(env, 1, 400, 375);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_StartCaptureTwoFinger(JNIEnv *env, jobject thiz)
{
    capture(env, 2, 800, 500);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_StartCaptureFourFinger(JNIEnv *env, jobject thiz)
{
    capture(env, 4, 1600, 1000);
}

/* The finger rolls left to right: state 1 over the first half, 2 over the second. */
JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_StartCaptureRollFinger(JNIEnv *env, jobject thiz)
{
    struct image img = newImage(400, 500);
    for (int frame = 1; frame <= 2 * FRAMES; frame++) {
        int x = img.width * frame / (2 * FRAMES + 1);
        drawFingers(&img, 1, 1, x);
        callbackImage(env, "onStreamingRolledFp", "([BII)V", &img, frame <= FRAMES ? 1 : 2, x);
    }
    drawFingers(&img, 1, 1, img.width);
    int index = keep(img);
    callbackImage(env, "onLastFrameRolledFp", "([BI)V", &saved[index], index, 0);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_CancelCapture(JNIEnv *env, jobject thiz)
{
    callback(env, "onCancelCapture", "()V");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_ClearSavedFpImage(JNIEnv *env, jobject thiz)
{
    for (int i = 0; i < savedCount; i++)
        free(saved[i].pixels);
    savedCount = 0;
    callback(env, "onSavedFpImagesCleared", "()V");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetWSQEncodedFpImageFromImageSavedAt(JNIEnv *env, jobject thiz, jint index)
{
    struct image none = { NULL, 0, 0 }, *img = savedAt(index);
    callbackImage(env, "onGetWSQEncodedFpImage", "([BI)V", img ? img : &none, index, 0);
}

/* The kept image scaled to 800 x 750. */
JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetSegmentedFpImageSavedAt(JNIEnv *env, jobject thiz, jint index)
{
    struct image out = { NULL, 0, 0 }, *img = savedAt(index);
    if (img) {
        out = newImage(SEGMENTED_W, SEGMENTED_H);
        for (int y = 0; y < SEGMENTED_H; y++)
            for (int x = 0; x < SEGMENTED_W; x++)
                out.pixels[y * SEGMENTED_W + x] =
                    img->pixels[(y * img->height / SEGMENTED_H) * img->width + x * img->width / SEGMENTED_W];
    }
    callbackImage(env, "onGetSegmentedFpImage_RAW", "([BI)V", &out, index, 0);
    free(out.pixels);
}

/* NFIQ runs from 1 (best) to 5: here the more contrast, the better; 0 where nothing is kept. */
JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetNfiqScoreFromImageSavedAt(JNIEnv *env, jobject thiz, jint index)
{
    struct image *img = savedAt(index);
    int score = 0;
    if (img) {
        long n = (long) img->width * img->height;
        double sum = 0, squares = 0;
        for (long i = 0; i < n; i++) {
            sum += img->pixels[i];
            squares += (double) img->pixels[i] * img->pixels[i];
        }
        double deviation = sqrt(squares / n - (sum / n) * (sum / n));
        score = deviation >= 64 ? 1 : 5 - (int) (deviation / 16);
    }
    callback(env, "onGetNfiqScore", "(II)V", score, index);
}

static void callbackString(JNIEnv *env, const char *name, const char *value)
{
    jstring s = (*env)->NewStringUTF(env, value);
    callback(env, name, "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetFirmwareVersion(JNIEnv *env, jobject thiz)
{
    callbackString(env, "onGetFirmwareVersion", "stand-in 1.0");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetReaderDescription(JNIEnv *env, jobject thiz)
{
    callbackString(env, "onGetReaderDescription", "stand-in fingerprint scanner, no device");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetModelNumber(JNIEnv *env, jobject thiz)
{
    callbackString(env, "onGetModelNumber", "STAND-IN");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetDeviceSerialNumber(JNIEnv *env, jobject thiz)
{
    callbackString(env, "onGetDeviceSerialNumber", "STAND-IN-0001");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetBatteryPercentage(JNIEnv *env, jobject thiz)
{
    callback(env, "onGetBatteryPercentage", "(I)V", battery);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_GetFpPowerStatus(JNIEnv *env, jobject thiz)
{
    callback(env, "onGetFpPowerStatus", "(I)V", fpPower);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_SetFpPowerOff(JNIEnv *env, jobject thiz)
{
    fpPower = 0;
    callback(env, "onSetFpPowerOff", "()V");
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_SetFpPowerOn(JNIEnv *env, jobject thiz)
{
    fpPower = 1;
    callback(env, "onSetFpPowerOn", "(I)V", fpPower);
}

JNIEXPORT jstring JNICALL Java_com_lanmelin_identifi_scanner_GetLibraryVersion(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}
