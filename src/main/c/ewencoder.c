/* libEwEncoder: X264CodecHelper's natives. RGBA frames are converted to I420 and queued;
 * EncodeLoop encodes them with x264 on its own thread; GetEncFrame hands out the Annex-B frames. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>

#define SLOTS 4

typedef struct { unsigned char *data; int size, cap; } packet;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static x264_t *encoder;
static int open_, busy, enc_w, enc_h;
static unsigned char *raw[SLOTS];   /* I420 frames waiting for the encoder */
static int raw_head, raw_count;
static packet out[SLOTS];           /* encoded frames waiting for GetEncFrame */
static int out_head, out_count;
static jobject out_ref;
static unsigned char *out_buf;
static int out_cap;

JNIEXPORT void JNICALL Java_com_peldazo_eshowmedia_media_X264CodecHelper_SetOutputBuffer(JNIEnv *env, jobject thiz,
        jobject buffer, jint size)
{
    pthread_mutex_lock(&lock);
    if (out_ref) (*env)->DeleteGlobalRef(env, out_ref);
    out_ref = (*env)->NewGlobalRef(env, buffer);
    out_buf = (*env)->GetDirectBufferAddress(env, buffer);
    out_cap = size;
    pthread_mutex_unlock(&lock);
}

static void free_all(void)
{
    if (encoder) x264_encoder_close(encoder);
    encoder = NULL;
    for (int i = 0; i < SLOTS; i++) {
        free(raw[i]);
        free(out[i].data);
        raw[i] = NULL;
        out[i] = (packet){ 0 };
    }
    raw_head = raw_count = out_head = out_count = 0;
}

JNIEXPORT jint JNICALL Java_com_peldazo_eshowmedia_media_X264CodecHelper_OpenH264Encoder(JNIEnv *env, jobject thiz,
        jint width, jint height, jint fps, jint bitrate)
{
    x264_param_t p;
    if (x264_param_default_preset(&p, "ultrafast", "zerolatency") < 0) return -1;
    p.i_width = width & ~1;
    p.i_height = height & ~1;
    p.i_csp = X264_CSP_I420;
    p.i_fps_num = fps > 0 ? fps : 30;
    p.i_fps_den = 1;
    p.i_keyint_max = p.i_fps_num * 2;
    p.rc.i_rc_method = X264_RC_ABR;
    p.rc.i_bitrate = bitrate / 1000;
    p.rc.i_vbv_max_bitrate = bitrate / 1000;
    p.rc.i_vbv_buffer_size = bitrate / 1000;
    p.b_repeat_headers = 1;   /* SPS and PPS before every key frame */
    p.b_annexb = 1;
    p.i_log_level = X264_LOG_WARNING;
    if (x264_param_apply_profile(&p, "baseline") < 0) return -1;
    pthread_mutex_lock(&lock);
    free_all();
    enc_w = p.i_width;
    enc_h = p.i_height;
    encoder = x264_encoder_open(&p);
    for (int i = 0; i < SLOTS && encoder; i++) raw[i] = malloc((size_t)enc_w * enc_h * 3 / 2);
    open_ = encoder && raw[SLOTS - 1];
    if (!open_) free_all();
    pthread_mutex_unlock(&lock);
    return open_ ? 0 : -1;
}

/* RGBA rows `stride` bytes apart to I420 (BT.601, limited range) */
static void rgba_to_i420(const unsigned char *rgba, int stride, unsigned char *yuv)
{
    unsigned char *u = yuv + enc_w * enc_h, *v = u + enc_w * enc_h / 4;
    for (int y = 0; y < enc_h; y++) {
        const unsigned char *s = rgba + (size_t)y * stride;
        for (int x = 0; x < enc_w; x++, s += 4)
            yuv[y * enc_w + x] = (unsigned char)(((66 * s[0] + 129 * s[1] + 25 * s[2] + 128) >> 8) + 16);
    }
    for (int y = 0; y < enc_h / 2; y++)
        for (int x = 0; x < enc_w / 2; x++) {
            const unsigned char *a = rgba + (size_t)2 * y * stride + 8 * x, *b = a + stride;
            int r = a[0] + a[4] + b[0] + b[4], g = a[1] + a[5] + b[1] + b[5], bl = a[2] + a[6] + b[2] + b[6];
            u[y * enc_w / 2 + x] = (unsigned char)(((-38 * r - 74 * g + 112 * bl + 512) >> 10) + 128);
            v[y * enc_w / 2 + x] = (unsigned char)(((112 * r - 94 * g - 18 * bl + 512) >> 10) + 128);
        }
}

JNIEXPORT jint JNICALL Java_com_peldazo_eshowmedia_media_X264CodecHelper_WriteArgbSimple(JNIEnv *env, jobject thiz,
        jbyteArray argb, jint width, jint height, jint stride)
{
    int rc = -1;
    pthread_mutex_lock(&lock);
    if (open_ && width >= enc_w && height >= enc_h && stride >= enc_w * 4
        && (*env)->GetArrayLength(env, argb) >= (jlong)(enc_h - 1) * stride + enc_w * 4) {
        rc = 0;
        if (raw_count < SLOTS) {   /* a full queue drops the new frame */
            unsigned char *px = (*env)->GetPrimitiveArrayCritical(env, argb, NULL);
            rgba_to_i420(px, stride, raw[(raw_head + raw_count) % SLOTS]);
            (*env)->ReleasePrimitiveArrayCritical(env, argb, px, JNI_ABORT);
            raw_count++;
            rc = 1;
            pthread_cond_broadcast(&cond);
        }
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_peldazo_eshowmedia_media_X264CodecHelper_EncodeLoop(JNIEnv *env, jobject thiz)
{
    int frames = 0;
    pthread_mutex_lock(&lock);
    while (open_) {
        if (!raw_count || out_count == SLOTS) {
            pthread_cond_wait(&cond, &lock);
            continue;
        }
        x264_picture_t in, pic;
        x264_nal_t *nal;
        int nnal;
        x264_picture_init(&in);
        in.img.i_csp = X264_CSP_I420;
        in.img.i_plane = 3;
        in.img.plane[0] = raw[raw_head];
        in.img.plane[1] = in.img.plane[0] + enc_w * enc_h;
        in.img.plane[2] = in.img.plane[1] + enc_w * enc_h / 4;
        in.img.i_stride[0] = enc_w;
        in.img.i_stride[1] = in.img.i_stride[2] = enc_w / 2;
        in.i_pts = frames++;
        busy = 1;
        pthread_mutex_unlock(&lock);
        int size = x264_encoder_encode(encoder, &nal, &nnal, &in, &pic);
        pthread_mutex_lock(&lock);
        busy = 0;
        raw_head = (raw_head + 1) % SLOTS;
        raw_count--;
        packet *o = &out[(out_head + out_count) % SLOTS];
        if (size > 0 && (size <= o->cap || (free(o->data), o->data = malloc(size), o->cap = o->data ? size : 0))) {
            memcpy(o->data, nal[0].p_payload, size);   /* the NAL units of a frame lie back to back */
            o->size = size;
            out_count++;
        }
        pthread_cond_broadcast(&cond);
    }
    pthread_mutex_unlock(&lock);
    return frames;
}

JNIEXPORT jint JNICALL Java_com_peldazo_eshowmedia_media_X264CodecHelper_GetEncFrame(JNIEnv *env, jobject thiz)
{
    int size = 0;
    pthread_mutex_lock(&lock);
    if (out_count) {
        packet *o = &out[out_head];
        if (out_buf && o->size <= out_cap) {
            memcpy(out_buf, o->data, o->size);
            size = o->size;
        }
        out_head = (out_head + 1) % SLOTS;
        out_count--;
        pthread_cond_broadcast(&cond);
    }
    pthread_mutex_unlock(&lock);
    return size;
}

JNIEXPORT jint JNICALL Java_com_peldazo_eshowmedia_media_X264CodecHelper_CloseH264Encoder(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    open_ = 0;
    pthread_cond_broadcast(&cond);
    while (busy) pthread_cond_wait(&cond, &lock);
    free_all();
    pthread_mutex_unlock(&lock);
    return 0;
}
