/* Stand-in for the MP65 reader library MP65_32 (bound by 005_mp65's MP65DllWrapper through JNA):
 * exports the functions it binds under their 32-bit decorated _Name@N names only, with one plain
 * contact card in the ISO7816 slot (card.h). There is no SWP/LLC link. */
#include <stdint.h>
#include "card.h"

#define OK 0
#define NOT_AVAILABLE 18 /* RET_NOTAVAILABLE */
#define SWP_NOT_OPEN 370 /* CRET_SWP_NOT_OPEN */
#define LLC_NOT_OPEN 800 /* CRET_LLC_NOT_OPEN */
#define EXPORT(f, n) extern __typeof(f) f##_##n __asm__("\"_" #f "$" #n "\"") __attribute__((alias(#f)));

typedef unsigned char u8;
static const u8 atr[] = {0x3B, 0x80, 0x80, 0x01, 0x01};
static uintptr_t parameters[32];

static int OpenCommunication(const char *port) { return OK; }
static int CloseCommunication(void) { return OK; }
static int MPOS_OpenResource(int resid, u8 coupler, int mode) { return OK; }
static int MPOS_CloseResource(int resid, u8 coupler) { return OK; }
static int MPOS_GetResourceID(u8 coupler, int *resid) { *resid = 65; return OK; }
static int MPS_GetVersion(char *text) { strcpy(text, "MP65_32 stand-in 1.0"); return OK; }
static int MPS_IsoOpen(u8 coupler) { return OK; }
static int MPS_VCCSelectMV(u8 coupler, int millivolt) { return OK; }
static int MPS_OffCmm(u8 coupler) { return OK; }
static int MPS_OnCmm(u8 coupler, int frequency, short *len, u8 *out) { memcpy(out, atr, *len = sizeof atr); return OK; }
static int MPS_SendPPS2(u8 coupler, int pps, int *result) { *result = pps; return OK; }

/* protocol parameters are kept as set; value is passed as a number in a pointer-sized argument */
static int MPS_ChangeProtocolParameters(u8 coupler, int param, uintptr_t value, int rfu)
{
	parameters[param & 31] = value;
	return OK;
}

static int MPS_GetProtocolParameters(u8 coupler, int param, int *value, int rfu, int *size)
{
	*value = parameters[param & 31];
	return OK;
}

static int MPS_SendAPDU(u8 coupler, int header, int lc, const u8 *data, int le, u8 *resp, int *resp_len, uint16_t *sw)
{
	return card_send_apdu(header, lc, data, resp, resp_len, sw);
}

static int MPS_SwpOpen(u8 coupler) { return SWP_NOT_OPEN; }
static int MPS_SwpClose(u8 coupler) { return SWP_NOT_OPEN; }
static int MPS_LlcOpen(void) { return LLC_NOT_OPEN; }
static int MPS_LlcOn(void) { return LLC_NOT_OPEN; }
static int MPS_LlcOff(void) { return LLC_NOT_OPEN; }
static int MPS_LlcClose(void) { return LLC_NOT_OPEN; }
static int MPS_LlcReset(void) { return LLC_NOT_OPEN; }
static int MPS_LlcStatus(void) { return LLC_NOT_OPEN; }
static int MPS_LlcReadFrame(void) { return LLC_NOT_OPEN; }
static int MPS_LlcWriteFrame(void) { return LLC_NOT_OPEN; }
static int MPS_LlcGetParameters(void) { return LLC_NOT_OPEN; }
static int MPS_LlcChangeParameters(void) { return LLC_NOT_OPEN; }

EXPORT(MPS_LlcReadFrame, 16)
EXPORT(MPS_LlcWriteFrame, 16)
EXPORT(MPS_SendAPDU, 32)
EXPORT(MPS_OffCmm, 4)
EXPORT(MPS_GetProtocolParameters, 20)
EXPORT(MPS_ChangeProtocolParameters, 16)
EXPORT(MPS_LlcStatus, 12)
EXPORT(MPS_IsoOpen, 4)
EXPORT(MPS_VCCSelectMV, 8)
EXPORT(MPS_OnCmm, 16)
EXPORT(MPS_SendPPS2, 12)
EXPORT(MPS_GetVersion, 4)
EXPORT(MPOS_OpenResource, 12)
EXPORT(MPOS_CloseResource, 8)
EXPORT(MPS_SwpOpen, 4)
EXPORT(MPS_SwpClose, 4)
EXPORT(MPS_LlcClose, 4)
EXPORT(MPS_LlcOff, 4)
EXPORT(CloseCommunication, 0)
EXPORT(OpenCommunication, 4)
EXPORT(MPS_LlcOpen, 8)
EXPORT(MPS_LlcOn, 4)
EXPORT(MPS_LlcReset, 8)
EXPORT(MPOS_GetResourceID, 8)
EXPORT(MPS_LlcChangeParameters, 16)
EXPORT(MPS_LlcGetParameters, 12)
