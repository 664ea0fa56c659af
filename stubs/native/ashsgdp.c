/* Stand-in for the Calypso SGDP reader library libashsgdp (bound by calypso's
 * JNACalypsoWrapper through JNA, loaded as <dir>/libashsgdp.dll): exports the functions it binds,
 * with one plain card behind the link (card.h). */
#include <stdint.h>
#include "card.h"

#define RET_SUCCESS 0x9000
#define RET_CONNECT_FAILED 0x7012
#define RET_INVALID_HANDLE 0x7016

typedef struct { int type; const char *port; const char *ip; } comm_info; /* TyCommIntfInfo */
typedef struct { /* APDU */
	uint8_t cla, ins, p1, p2;
	uint8_t *buf;
	int16_t buflen, rxlen;
	uint8_t extended, has_data;
	int16_t lc;
	uint8_t lc_length, has_le;
	int16_t le;
	uint8_t le_length;
	int16_t offset;
} apdu;

static int connected;

int SGDPConnect(const comm_info *info)
{
	connected = info->type == 0 || info->type == 1;
	return connected ? RET_SUCCESS : RET_CONNECT_FAILED;
}

int SGDPDisconnect(void) { connected = 0; return RET_SUCCESS; }
int SGDPReset(uint8_t type, int16_t time) { return connected ? RET_SUCCESS : RET_INVALID_HANDLE; }

/* command header, Lc and data in buf; the response goes back into buf */
int SGDPTranscieve(apdu *a)
{
	uint8_t r[255 + 6];
	if (!connected)
		return RET_INVALID_HANDLE;
	a->rxlen = card_answer(a->buf, a->buflen, r);
	memcpy(a->buf, r, a->rxlen);
	return RET_SUCCESS;
}

int SGDPTranscieveRaw(const uint8_t *cmd, int16_t len, uint8_t *rsp, long *rsp_len)
{
	if (!connected)
		return RET_INVALID_HANDLE;
	*rsp_len = card_answer(cmd, len, rsp);
	return RET_SUCCESS;
}
