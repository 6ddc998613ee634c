/*
 * Stand-in for the native ImageProcessing library, whose tracking routine is not to be had.
 * It keeps the contract that CameraPreview reads: results[0] is the next state, results[1] and
 * results[2] the ball's position in percent of the frame as the display turns it by orientation
 * (x = -1: no position), and rgbOut is filled with the frame's pixels. Analyzing (3) learns the
 * ball's colour, the mean inside the scan circle, and moves to tracking (2); every other state
 * stays. Each state reports the centre of the pixels of the learned colour. juggling and
 * objectId are taken and not used.
 */
#include <jni.h>
#include <stdlib.h>

#define ANALYZING 3
#define TRACKING 2

static int learned = 0;
static int ball[3];

static int clamp(int value) {
    return value < 0 ? 0 : value > 262143 ? 255 : value >> 10;
}

JNIEXPORT jintArray JNICALL Java_com_elmerex_cameramodule_CameraPreview_ImageProcessing(
        JNIEnv *env, jobject self, jint width, jint height, jbyteArray yuv, jintArray rgbOut,
        jdouble x, jdouble y, jdouble radius, jint state, jint orientation, jboolean juggling,
        jint objectId) {
    unsigned char *frame = (unsigned char *) (*env)->GetByteArrayElements(env, yuv, NULL);
    jint *rgb = (*env)->GetIntArrayElements(env, rgbOut, NULL);
    long sum[3] = {0, 0, 0}, count = 0;

    /* NV21 to ARGB (BT.601), summing the colour inside the scan circle while analyzing. */
    for (int j = 0; j < height; j++) {
        unsigned char *uv = frame + width * height + (j >> 1) * width;
        for (int i = 0; i < width; i++) {
            int luma = 1192 * (frame[j * width + i] < 16 ? 0 : frame[j * width + i] - 16);
            int v = uv[i & ~1] - 128, u = uv[(i & ~1) + 1] - 128;
            int c[3] = {clamp(luma + 1634 * v), clamp(luma - 833 * v - 400 * u), clamp(luma + 2066 * u)};
            rgb[j * width + i] = (jint) (0xff000000u | (c[0] << 16) | (c[1] << 8) | c[2]);
            if (state == ANALYZING && (i - x) * (i - x) + (j - y) * (j - y) <= radius * radius) {
                for (int k = 0; k < 3; k++) sum[k] += c[k];
                count++;
            }
        }
    }
    if (state == ANALYZING) {
        if (count > 0) {
            for (int k = 0; k < 3; k++) ball[k] = (int) (sum[k] / count);
            learned = 1;
        }
        state = TRACKING;
    }

    /* Centre of the pixels within reach of the learned colour. */
    long sumX = 0, sumY = 0;
    count = 0;
    for (int p = 0; learned && p < width * height; p++) {
        int distance = abs((rgb[p] >> 16 & 0xff) - ball[0]) + abs((rgb[p] >> 8 & 0xff) - ball[1])
                + abs((rgb[p] & 0xff) - ball[2]);
        if (distance < 60) {
            sumX += p % width;
            sumY += p / width;
            count++;
        }
    }
    jint results[3] = {state, -1, -1};
    if (count > width * height / 2000) {
        double fx = (double) sumX / count / width, fy = (double) sumY / count / height;
        double turned[2] = {fx, fy};
        if (orientation == 90) {
            turned[0] = 1 - fy;
            turned[1] = fx;
        } else if (orientation == 180) {
            turned[0] = 1 - fx;
            turned[1] = 1 - fy;
        } else if (orientation == 270) {
            turned[0] = fy;
            turned[1] = 1 - fx;
        }
        results[1] = (jint) (turned[0] * 100);
        results[2] = (jint) (turned[1] * 100);
    }

    (*env)->ReleaseByteArrayElements(env, yuv, (jbyte *) frame, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, rgbOut, rgb, 0);
    jintArray out = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, out, 0, 3, results);
    return out;
}
