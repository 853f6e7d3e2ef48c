/* libfunpacker: FecUnpacker's natives. Collects the units of a frame, rebuilds a group's lost data
 * units once any k of its units are in, and hands each complete frame to FecUnpacker.onFecUnpackerFrame.
 * A frame still incomplete when a later frame's unit arrives is dropped. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "fec.h"

typedef struct { uint32_t have; int count, done; } group_state;

static jobject frame_ref;
static unsigned char *frame_buf;
static int frame_cap;
static fec_header cur;              /* frame, length and counts of the frame being collected */
static int active, delivered, groups, groups_done;
static group_state *state;
static unsigned char *repair;       /* groups * redundancy * FEC_PAYLOAD */
static size_t state_cap, repair_cap;

JNIEXPORT jstring JNICALL Java_com_brinetix_fec_FecUnpacker_getNativeVersion(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "funpacker 1.0");
}

JNIEXPORT void JNICALL Java_com_brinetix_fec_FecUnpacker_nativeSetUnpackerFrameDirectBuffer(JNIEnv *env,
        jobject thiz, jobject buffer, jint size)
{
    if (frame_ref) (*env)->DeleteGlobalRef(env, frame_ref);
    frame_ref = (*env)->NewGlobalRef(env, buffer);
    frame_buf = (*env)->GetDirectBufferAddress(env, buffer);
    frame_cap = size;
}

JNIEXPORT jint JNICALL Java_com_brinetix_fec_FecUnpacker_nativeFecUnpackerInit(JNIEnv *env, jobject thiz, jint c)
{
    active = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brinetix_fec_FecUnpacker_nativeFecUnpackerUninit(JNIEnv *env, jobject thiz)
{
    if (frame_ref) (*env)->DeleteGlobalRef(env, frame_ref);
    frame_ref = NULL;
    frame_buf = NULL;
    free(state);
    free(repair);
    state = NULL;
    repair = NULL;
    state_cap = repair_cap = 0;
    active = 0;
    return 0;
}

static int start_frame(const fec_header *h)
{
    groups = (fec_units(h->length) + h->group_size - 1) / h->group_size;
    size_t need = (size_t)groups * h->redundancy * FEC_PAYLOAD;
    if ((size_t)groups > state_cap) {
        free(state);
        state = malloc(groups * sizeof *state);
        state_cap = state ? groups : 0;
    }
    if (need > repair_cap) {
        free(repair);
        repair = malloc(need);
        repair_cap = repair ? need : 0;
    }
    if (!state || (need && !repair)) return -1;
    memset(state, 0, groups * sizeof *state);
    cur = *h;
    active = 1;
    delivered = groups_done = 0;
    return 0;
}

/* rebuilds the missing data units of group g from the first k units that arrived */
static void rebuild(const fec_header *g, int k, int sym, uint32_t have)
{
    static unsigned char src[FEC_MAX][FEC_PAYLOAD], out[FEC_MAX][FEC_PAYLOAD];
    static unsigned char a[FEC_MAX * FEC_MAX], b[FEC_MAX * FEC_MAX], inv[FEC_MAX * FEC_MAX],
        rows[FEC_MAX * FEC_MAX], tables[32 * FEC_MAX * FEC_MAX];
    unsigned char *sp[FEC_MAX], *op[FEC_MAX];
    int lost[FEC_MAX], nlost = 0, n = 0, m = g->redundancy;
    unsigned char *data = frame_buf + (size_t)g->group * g->group_size * FEC_PAYLOAD;
    unsigned char *rep = repair + (size_t)g->group * m * FEC_PAYLOAD;
    gf_gen_cauchy1_matrix(a, k + m, k);
    for (int i = 0; i < k + m && n < k; i++) {
        if (!(have >> i & 1)) continue;
        memcpy(b + n * k, a + i * k, k);
        if (i < k) {
            int len = fec_data_len(g, i);
            memcpy(src[n], data + (size_t)i * FEC_PAYLOAD, len);
            memset(src[n] + len, 0, FEC_PAYLOAD - len);
        } else memcpy(src[n], rep + (size_t)(i - k) * FEC_PAYLOAD, sym);
        sp[n] = src[n];
        n++;
    }
    for (int i = 0; i < k; i++) if (!(have >> i & 1)) lost[nlost++] = i;
    if (gf_invert_matrix(b, inv, k) < 0) return;
    for (int j = 0; j < nlost; j++) {
        memcpy(rows + j * k, inv + lost[j] * k, k);
        op[j] = out[j];
    }
    ec_init_tables(k, nlost, rows, tables);
    ec_encode_data(sym, k, nlost, tables, sp, op);
    for (int j = 0; j < nlost; j++)
        memcpy(data + (size_t)lost[j] * FEC_PAYLOAD, out[j], fec_data_len(g, lost[j]));
}

JNIEXPORT jint JNICALL Java_com_brinetix_fec_FecUnpacker_nativeFecUnpackerWriteDataUnit(JNIEnv *env, jclass cls,
        jbyteArray unit_buffer, jint unit_size)
{
    unsigned char unit[FEC_UNIT];
    fec_header h;
    if (!frame_buf || unit_size <= FEC_HDR || unit_size > FEC_UNIT) return -1;
    (*env)->GetByteArrayRegion(env, unit_buffer, 0, unit_size, (jbyte *)unit);
    fec_get(unit, &h);
    if (h.group_size < 1 || h.group_size + h.redundancy > FEC_MAX || h.length == 0 || h.length > (uint32_t)frame_cap)
        return -1;
    if (!active || h.frame != cur.frame) {
        if (active && (int32_t)(h.frame - cur.frame) < 0) return 0;   /* a late unit of an older frame */
        if (start_frame(&h)) return -1;
    }
    if (delivered || h.length != cur.length || h.group_size != cur.group_size || h.redundancy != cur.redundancy
        || h.group >= groups) return 0;
    int k = fec_group_k(&h), sym = fec_symbol(&h);
    group_state *g = &state[h.group];
    if (h.index >= k + h.redundancy || g->done || (g->have >> h.index & 1)) return 0;
    int len = h.index < k ? fec_data_len(&h, h.index) : sym;
    if (unit_size != FEC_HDR + len) return -1;
    unsigned char *dst = h.index < k
        ? frame_buf + ((size_t)h.group * h.group_size + h.index) * FEC_PAYLOAD
        : repair + ((size_t)h.group * h.redundancy + h.index - k) * FEC_PAYLOAD;
    memcpy(dst, unit + FEC_HDR, len);
    g->have |= 1u << h.index;
    if (++g->count < k) return 0;
    if ((g->have & ((1u << k) - 1)) != (1u << k) - 1) rebuild(&h, k, sym, g->have);
    g->done = 1;
    if (++groups_done < groups) return 0;
    delivered = 1;
    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "onFecUnpackerFrame", "(I)V");
    if (cb) (*env)->CallStaticVoidMethod(env, cls, cb, (jint)cur.length);
    return (jint)cur.length;
}
