/* libfpacker: FecPacker's natives. Cuts a frame into data units and adds repair units a group. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "fec.h"

static int group_size = 8, redundancy = 2;
static uint32_t frame_no;
static jobject unit_ref;
static unsigned char *unit_buf;
static int unit_cap;

JNIEXPORT jstring JNICALL Java_com_brinetix_fec_FecPacker_getNativeVersion(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "fpacker 1.0");
}

JNIEXPORT void JNICALL Java_com_brinetix_fec_FecPacker_nativeSetPackerDataUnitBuffer(JNIEnv *env, jobject thiz,
        jobject buffer, jint size)
{
    if (unit_ref) (*env)->DeleteGlobalRef(env, unit_ref);
    unit_ref = (*env)->NewGlobalRef(env, buffer);
    unit_buf = (*env)->GetDirectBufferAddress(env, buffer);
    unit_cap = size;
}

JNIEXPORT jint JNICALL Java_com_brinetix_fec_FecPacker_nativeFecPackerInit(JNIEnv *env, jobject thiz,
        jint gs, jint rs, jint class_this)
{
    if (gs < 1 || rs < 0 || gs + rs > FEC_MAX) return -1;
    group_size = gs;
    redundancy = rs;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brinetix_fec_FecPacker_nativeFecPackerUninit(JNIEnv *env, jobject thiz)
{
    if (unit_ref) (*env)->DeleteGlobalRef(env, unit_ref);
    unit_ref = NULL;
    unit_buf = NULL;
    unit_cap = 0;
    return 0;
}

/* writes header + payload into the direct buffer and hands it to FecPacker.onFecPackerDataUnit */
static int emit(JNIEnv *env, jclass cls, jmethodID cb, const fec_header *h, const unsigned char *payload, int len)
{
    fec_put(unit_buf, h);
    memcpy(unit_buf + FEC_HDR, payload, len);
    (*env)->CallStaticVoidMethod(env, cls, cb, FEC_HDR + len);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_brinetix_fec_FecPacker_nativeFecPackerWriteFrame(JNIEnv *env, jobject thiz,
        jint marker, jbyteArray data, jint length)
{
    static unsigned char shards[FEC_MAX][FEC_PAYLOAD], matrix[FEC_MAX * FEC_MAX], tables[32 * FEC_MAX * FEC_MAX];
    unsigned char *ptr[FEC_MAX];
    if (!unit_buf || unit_cap < FEC_UNIT || length <= 0 || length > (*env)->GetArrayLength(env, data)) return -1;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "onFecPackerDataUnit", "(I)V");
    if (!cb) return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    fec_header h = { ++frame_no, (uint32_t)length, 0, 0, group_size, redundancy, marker };
    int groups = (fec_units(length) + group_size - 1) / group_size, rc = 0;
    for (h.group = 0; h.group < groups && !rc; h.group++) {
        int k = fec_group_k(&h), sym = fec_symbol(&h);
        for (h.index = 0; h.index < k && !rc; h.index++) {
            int len = fec_data_len(&h, h.index);
            unsigned char *src = (unsigned char *)bytes + ((size_t)h.group * group_size + h.index) * FEC_PAYLOAD;
            memcpy(shards[h.index], src, len);
            memset(shards[h.index] + len, 0, FEC_PAYLOAD - len);
            ptr[h.index] = shards[h.index];
            rc = emit(env, cls, cb, &h, src, len);
        }
        if (rc || !redundancy) continue;
        for (int i = 0; i < redundancy; i++) ptr[k + i] = shards[k + i];
        gf_gen_cauchy1_matrix(matrix, k + redundancy, k);
        ec_init_tables(k, redundancy, matrix + k * k, tables);
        ec_encode_data(sym, k, redundancy, tables, ptr, ptr + k);
        for (h.index = k; h.index < k + redundancy && !rc; h.index++)
            rc = emit(env, cls, cb, &h, shards[h.index], sym);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return rc;
}
