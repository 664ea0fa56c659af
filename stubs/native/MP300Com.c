/* Stand-in for the MP300/MP500 reader library MP300Com (bound by wrapper's
 * MPReaderDllWrapper through JNA): exports the functions it binds, under their plain names and
 * their 32-bit decorated _Name@N names, with one plain contactless card in the field (card.h).
 * Logging, reader frames and FeliCa read/write are not available. */
#include <stdint.h>
#include <time.h>
#include "card.h"

#define OK 0
#define NOT_AVAILABLE 18 /* RET_NOTAVAILABLE */
#define DECORATED(f, n) extern __typeof(f) f##_##n __asm__("\"_" #f "$" #n "\"") __attribute__((alias(#f)));

typedef unsigned char u8;
static const u8 ats[] = {0x05, 0x78, 0x80, 0x70, 0x02};
static const u8 felica_id[] = {1, 2, 3, 4, 5, 6, 7, 8, 0, 0xF0, 0, 0, 0, 0, 0, 0};
static int64_t opened_ms;

static int64_t now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (int64_t) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* CRC_A (type A), CRC_B (type B) sent low byte first, FeliCa CRC sent high byte first */
static void crc(u8 type, const u8 *d, int n, u8 *first, u8 *second)
{
	unsigned c = type == 5 ? 0 : type == 2 ? 0xFFFF : 0x6363;
	for (int i = 0; i < n; i++)
		for (int b = 0; b < 8; b++) {
			if (type == 5) {
				int bit = ((d[i] >> (7 - b)) & 1) ^ (c >> 15);
				c = ((c << 1) & 0xFFFF) ^ (bit ? 0x1021 : 0);
			} else {
				int bit = ((d[i] >> b) & 1) ^ (c & 1);
				c = (c >> 1) ^ (bit ? 0x8408 : 0);
			}
		}
	if (type == 2)
		c = ~c & 0xFFFF;
	*first = type == 5 ? c >> 8 : c & 0xFF;
	*second = type == 5 ? c & 0xFF : c >> 8;
}

int OpenCommunication(const char *port) { opened_ms = now_ms(); return OK; }
int CloseCommunication(void) { return OK; }
int SetDLLParameter(int param, int value) { return OK; }
int MPOS_OpenResource(int resid, u8 coupler, int mode) { return OK; }
int MPOS_CloseResource(int resid, u8 coupler) { return OK; }
int MPS_GetVersion(char *text) { strcpy(text, "MP300Com stand-in 1.0"); return OK; }
int64_t MPS_GetTickCount(void) { return now_ms() - opened_ms; }
int MPC_SelectFieldStrength(u8 coupler, int unit, int value) { return OK; }
int MPC_SelectType(u8 coupler, u8 type) { return type >= 1 && type <= 5 ? OK : 3; }
int MPC_SelectDataRate(int coupler, int tx, int rx) { return OK; }
int MPC_RequestA(int coupler, int *atqa) { *atqa = 0x0004; return OK; }
int MPC_AnticollA(int coupler, int *uid, int *uid_len, int *sak) { *uid = 0x01020304; *uid_len = 4; *sak = 0x20; return OK; }
int MPC_SendRATS(int coupler, u8 *out, int *len) { memcpy(out, ats, *len = sizeof ats); return OK; }
int MPC_SendPPS(int coupler, int cid, int dsi, int dri) { return OK; }
int MPC_SendATTRIB(int coupler, u8 *in, int in_len, u8 *out, int *len) { out[0] = 0; *len = 1; return OK; }

int MPC_RequestB(int coupler, u8 afi, u8 *atqb, int *len)
{
	static const u8 b[] = {0x50, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0x71, 0x81};
	memcpy(atqb, b, sizeof b);
	crc(2, b, sizeof b, atqb + sizeof b, atqb + sizeof b + 1);
	*len = sizeof b + 2;
	return OK;
}

int MPC_SendAPDU(u8 coupler, int header, int lc, const u8 *data, int le, u8 *resp, int *resp_len, uint16_t *sw)
{
	return card_send_apdu(header, lc, data, resp, resp_len, sw);
}

int MPC_ComputeCrc(u8 coupler, u8 type, const u8 *data, int len, u8 *first, u8 *second)
{
	crc(type, data, len, first, second);
	return OK;
}

/* FeliCa frame in, the card's 90 00 out, each with its CRC; lengths in bits */
int MPC_ExchangeCmd(u8 coupler, const u8 *tx, int tx_bits, u8 *rx, int *rx_bits)
{
	rx[0] = 0x90;
	rx[1] = 0x00;
	crc(5, rx, 2, rx + 2, rx + 3);
	*rx_bits = 4 * 8;
	return OK;
}

/* IDm and PMm, followed by the system code when the request code asks for it */
int MPC_FELICA_Polling(u8 coupler, short system_code, u8 time_slot, u8 request_code, u8 *info, short *len)
{
	memcpy(info, felica_id, sizeof felica_id);
	*len = sizeof felica_id;
	if (request_code == 1) {
		info[(*len)++] = system_code >> 8;
		info[(*len)++] = system_code;
	}
	return OK;
}

/* no response times are recorded */
int MPC_PiccResponseTime2(u8 coupler, int mode, int unit, int *times, int *count) { *count = 0; return OK; }

int StartDownloadTo(void) { return NOT_AVAILABLE; }
int MPS_OpenLog(void) { return NOT_AVAILABLE; }
int MPS_CloseLog(void) { return NOT_AVAILABLE; }
int MPS_EndDownload(void) { return NOT_AVAILABLE; }
int SendFrame(void) { return NOT_AVAILABLE; }
int MPC_AtrReq(void) { return NOT_AVAILABLE; }
int MPC_FELICA_Read_Without_Encryption(void) { return NOT_AVAILABLE; }
int MPC_FELICA_Write_Without_Encryption(void) { return NOT_AVAILABLE; }

DECORATED(SetDLLParameter, 8)
DECORATED(MPOS_OpenResource, 12)
DECORATED(MPOS_CloseResource, 8)
DECORATED(MPC_SelectFieldStrength, 12)
DECORATED(MPC_SelectType, 8)
DECORATED(MPC_RequestA, 8)
DECORATED(MPC_AnticollA, 16)
DECORATED(MPC_RequestB, 16)
DECORATED(MPC_SendATTRIB, 20)
DECORATED(MPC_SendRATS, 12)
DECORATED(MPC_SendPPS, 16)
DECORATED(MPC_SelectDataRate, 12)
DECORATED(MPS_OpenLog, 12)
DECORATED(MPS_CloseLog, 4)
DECORATED(MPS_EndDownload, 4)
DECORATED(StartDownloadTo, 8)
DECORATED(SendFrame, 20)
DECORATED(OpenCommunication, 4)
DECORATED(CloseCommunication, 0)
DECORATED(MPC_SendAPDU, 32)
DECORATED(MPS_GetVersion, 4)
DECORATED(MPS_GetTickCount, 0)
DECORATED(MPC_PiccResponseTime2, 20)
DECORATED(MPC_FELICA_Polling, 24)
DECORATED(MPC_FELICA_Read_Without_Encryption, 44)
DECORATED(MPC_FELICA_Write_Without_Encryption, 40)
DECORATED(MPC_AtrReq, 20)
DECORATED(MPC_ExchangeCmd, 20)
DECORATED(MPC_ComputeCrc, 24)
