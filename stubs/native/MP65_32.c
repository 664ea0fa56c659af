/* Stand-in for the MP65 reader library MP65_32 (bound by mp65's MP65DllWrapper through JNA):
 * exports the functions it binds under their 32-bit decorated _Name@N names only, with one plain
 * contact card (card.h) in the ISO7816 slot and behind a plain SWP/LLC link: there it plays the secure
 * element's side of the HCI set-up (opens the admin pipe, reads the session identity, creates the pipe
 * to gate F0, sets the next session identity), answers GET PARAMETER on that pipe with the ATR and each
 * APDU sent in EVT_SEND_DATA frames with the card's answer in frames the same way. Like the slot's power,
 * the link needs no activation: before a pipe is created, the APDU pipe is pipe 0. */
#include <stdint.h>
#include "card.h"

#define OK 0
#define NOT_AVAILABLE 18 /* RET_NOTAVAILABLE */
#define TIMEOUT 202 /* CRET_TIMEOUT */
#define SHDLC_IOREAD 5
#define END 0x80 /* end of chaining, on a frame's pipe byte */
#define ANY_SET_PARAMETER 0x01
#define ANY_GET_PARAMETER 0x02
#define ANY_OPEN_PIPE 0x03
#define ANY_OK 0x80
#define ADM_CREATE_PIPE 0x10
#define EVT_SEND_DATA 0x50
#define ADMIN 0x01 /* admin pipe */
#define FRAME 19 /* the longest frame MP65Terminal writes; the card's frames are cut the same way */
#define QUEUE 32
#define EXPORT(f, n) extern __typeof(f) f##_##n __asm__("\"_" #f "$" #n "\"") __attribute__((alias(#f)));

typedef unsigned char u8;
static const u8 atr[] = {0x3B, 0x80, 0x80, 0x01, 0x01};
static uintptr_t parameters[32], llc_parameters[32];
/* frames queued for the host (head to tail), the set-up step, the APDU pipe and the command being received */
static u8 frames[QUEUE][FRAME], session[2 + 8] = {ANY_SET_PARAMETER, 1}, command[7 + 65535 + 3];
static int frame_len[QUEUE], head, tail, step, pipe, command_len;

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

/* the message to the host on a pipe, in frames of at most FRAME bytes, the last with END set */
static void send_message(u8 to, const u8 *message, int len)
{
	for (int i = 0, n; i < len; i += n) {
		n = len - i < FRAME - 1 ? len - i : FRAME - 1;
		frames[tail % QUEUE][0] = to | (i + n == len ? END : 0);
		memcpy(frames[tail % QUEUE] + 1, message + i, n);
		frame_len[tail++ % QUEUE] = n + 1;
	}
}

/* the host's answer to set-up step `step` is in; the next command, if any, goes out */
static void set_up(const u8 *frame)
{
	switch (step++) {
	case 0:
		send_message(ADMIN, (u8[]){ANY_GET_PARAMETER, 1}, 2);
		break;
	case 1: /* the next session identity: the one the host keeps, plus one */
		memcpy(session + 2, frame + 2, 8);
		for (int i = 9; i >= 2 && ++session[i] == 0; i--)
			;
		send_message(ADMIN, (u8[]){ADM_CREATE_PIPE, 0xF0, 0x00, 0xF0}, 4);
		break;
	case 2: /* created: source host and gate, destination host and gate, pipe id */
		pipe = frame[6];
		send_message(ADMIN, session, sizeof session);
		break;
	}
}

/* on the APDU pipe: GET PARAMETER gives the ATR; EVT_SEND_DATA frames make up a command */
static void apdu_pipe(const u8 *frame, int len)
{
	u8 answer[1 + 255 + 6] = {ANY_OK};
	if (command_len == 0 && frame[1] == ANY_GET_PARAMETER) {
		memcpy(answer + 1, atr, sizeof atr);
		send_message(pipe, answer, 1 + sizeof atr);
		return;
	}
	int skip = command_len ? 1 : 2;
	memcpy(command + command_len, frame + skip, len - skip);
	command_len += len - skip;
	if (frame[0] & END) {
		answer[0] = EVT_SEND_DATA;
		send_message(pipe, answer, 1 + card_answer(command, command_len, answer + 1));
		command_len = 0;
	}
}

static int MPS_SwpOpen(u8 coupler) { return OK; }
static int MPS_SwpClose(u8 coupler) { return OK; }
static int MPS_LlcOpen(u8 coupler, int mode) { return OK; }
static int MPS_LlcOn(u8 coupler) { return OK; }
static int MPS_LlcOff(u8 coupler) { return OK; }
static int MPS_LlcClose(u8 coupler) { return OK; }

/* the card starts its set-up by opening the admin pipe */
static int MPS_LlcReset(u8 coupler, int rfu)
{
	head = tail = step = pipe = command_len = 0;
	send_message(ADMIN, (u8[]){ANY_OPEN_PIPE}, 1);
	return OK;
}

/* SHDLC_IOREAD: frames waiting for the host; otherwise none (each frame written is taken at once) */
static int MPS_LlcStatus(u8 coupler, int what, int *state)
{
	*state = what == SHDLC_IOREAD ? tail - head : 0;
	return OK;
}

static int MPS_LlcReadFrame(u8 coupler, int rfu, int *len, u8 *frame)
{
	if (head == tail)
		return TIMEOUT;
	memcpy(frame, frames[head % QUEUE], *len = frame_len[head % QUEUE]);
	head++;
	return OK;
}

static int MPS_LlcWriteFrame(u8 coupler, int rfu, const int *len, const u8 *frame)
{
	if ((frame[0] & ~END) == ADMIN)
		set_up(frame);
	else if ((frame[0] & ~END) == pipe)
		apdu_pipe(frame, *len);
	return OK;
}

/* LLC parameters are kept as set, in the form of the protocol parameters */
static int MPS_LlcChangeParameters(u8 coupler, int param, uintptr_t value, int rfu)
{
	llc_parameters[param & 31] = value;
	return OK;
}

static int MPS_LlcGetParameters(u8 coupler, int param, int *value)
{
	*value = llc_parameters[param & 31];
	return OK;
}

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
