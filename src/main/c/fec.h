/* Unit layout shared by the packer and the unpacker: a 14-byte header, then the payload.
 * header: frame number (4), frame length (4), group number (2), index in the group (1),
 * data units per group (1), repair units per group (1), marker (1); big-endian.
 * Data unit i of a frame carries bytes [i*PAYLOAD, (i+1)*PAYLOAD) of it; index < k is data,
 * k.. are Reed-Solomon (Cauchy) repair units over the group's data zero-padded to its longest. */
#ifndef FEC_H
#define FEC_H
#include <stdint.h>
#include <isa-l/erasure_code.h>

#define FEC_UNIT 1024
#define FEC_HDR 14
#define FEC_PAYLOAD (FEC_UNIT - FEC_HDR)
#define FEC_MAX 32

typedef struct {
    uint32_t frame, length;
    int group, index, group_size, redundancy, marker;
} fec_header;

static inline void fec_put(unsigned char *p, const fec_header *h)
{
    p[0] = h->frame >> 24; p[1] = h->frame >> 16; p[2] = h->frame >> 8; p[3] = h->frame;
    p[4] = h->length >> 24; p[5] = h->length >> 16; p[6] = h->length >> 8; p[7] = h->length;
    p[8] = h->group >> 8; p[9] = h->group;
    p[10] = h->index; p[11] = h->group_size; p[12] = h->redundancy; p[13] = h->marker;
}

static inline void fec_get(const unsigned char *p, fec_header *h)
{
    h->frame = (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
    h->length = (uint32_t)p[4] << 24 | p[5] << 16 | p[6] << 8 | p[7];
    h->group = p[8] << 8 | p[9];
    h->index = p[10]; h->group_size = p[11]; h->redundancy = p[12]; h->marker = p[13];
}

/* data units in a frame, data units in group g, and the group's symbol (repair unit) length */
static inline int fec_units(uint32_t length) { return (int)((length + FEC_PAYLOAD - 1) / FEC_PAYLOAD); }

static inline int fec_group_k(const fec_header *h)
{
    int left = fec_units(h->length) - h->group * h->group_size;
    return left < h->group_size ? left : h->group_size;
}

static inline int fec_symbol(const fec_header *h)
{
    uint32_t left = h->length - (uint32_t)h->group * h->group_size * FEC_PAYLOAD;
    return left < FEC_PAYLOAD ? (int)left : FEC_PAYLOAD;
}

static inline int fec_data_len(const fec_header *h, int index)
{
    uint32_t off = ((uint32_t)h->group * h->group_size + index) * FEC_PAYLOAD;
    return h->length - off < FEC_PAYLOAD ? (int)(h->length - off) : FEC_PAYLOAD;
}

#endif
