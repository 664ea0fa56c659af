/* Stand-in for the NUT middleware library jnut (bound by 008_jc's MethodNative through JNA, opened
 * by NutJCTerminal): one plain board, FTDI serial number NUT0, with the stand-in card (card.h) as
 * its secure element. Plain: APDUs on the terminal channel go to the card; the plugin's command
 * templates (CLA FE, INS as numbered in ApduNfc) are answered 90 00, with data before it where the
 * plugin reads some back (see plugin_answer); raw TML frames are answered 90 00. No NFC middleware
 * is loaded and no FTDI device is reached. */
#include <string.h>
#include "card.h"

static const char board_serial[] = "NUT0";
static const char board_list[] = "0403,6014,NUT0,FT232H,NUT stand-in";
static const unsigned char atr[] = {0x3B, 0x80, 0x80, 0x01, 0x01};
static const unsigned char version[] = {4, 11, 0};	/* jNUT 4.11.0: major, minor, patch */
static unsigned char ndef[0xFFFF], regs[256], rf_params[255];
static int opened, ndef_len, rf_params_len;

/* cmd: a plugin template of len bytes (at least 4); writes the answer data to rsp, returns its length */
static int plugin_answer(const unsigned char *cmd, int len, unsigned char *rsp)
{
	int n = 0, i = 0, t, l;
	if (cmd[0] != 0xFE)
		return 0;
	switch (cmd[1]) {
	case 3:		/* decode-nci-cmd/-log: FE 03 00 len NCI; the NCI bytes back, as the decoder saw them */
		if (4 + cmd[3] <= len)
			memcpy(rsp, cmd + 4, n = cmd[3]);
		break;
	case 4:		/* jnut-version */
		memcpy(rsp, version, n = sizeof version);
		break;
	case 35:	/* tag-readndef: the NDEF message last written */
		memcpy(rsp, ndef, n = ndef_len);
		break;
	case 36:	/* tag-writendef: FE 24 00 00 len2 NDEF */
		if (len >= 6 && 6 + (cmd[4] << 8 | cmd[5]) <= len)
			memcpy(ndef, cmd + 6, ndef_len = cmd[4] << 8 | cmd[5]);
		break;
	case 78:	/* rc663-register-write (00 address value) / -read (01 address) */
		if (len >= 6 && cmd[3] == 0)
			regs[cmd[4]] = cmd[5];
		else if (len >= 6 && cmd[3] == 1)
			rsp[n++] = regs[cmd[4]];
		break;
	case 96:	/* set-dyn-rf-protocol (00, then ATQA, UID, FWI as length-value, rate, SAK as length-value,
			 * CID, app data as length-value); get-dyn-rf-protocol (01): the same as TLV A0..A6 */
		if (cmd[3] == 0 && len - 4 <= (int) sizeof rf_params)
			memcpy(rf_params, cmd + 4, rf_params_len = len - 4);
		else if (cmd[3] == 1)
			for (t = 0xA0; t <= 0xA6 && i < rf_params_len; t++, i += l) {
				l = t == 0xA3 || t == 0xA5 ? 1 : rf_params[i++];
				if (i + l > rf_params_len)
					break;
				rsp[n++] = t;
				rsp[n++] = l;
				memcpy(rsp + n, rf_params + i, l);
				n += l;
			}
		break;
	}
	return n;
}

/* names: the boards, one a line as VID,PID,serial number,chip type,description; returns the length */
int nut_list(char *names, int size)
{
	int n = sizeof board_list - 1;
	if (size < n)
		return -1;
	memcpy(names, board_list, n);
	return n;
}

/* board: the FTDI serial number, "" for the first board; returns 0, or -1 when it is not there */
int nut_open(const char *middleware, const char *board, int verbose)
{
	if (middleware == NULL || *middleware == 0 || (board != NULL && *board && strcmp(board, board_serial)))
		return -1;
	opened = 1;
	return 0;
}

int nut_close(void)
{
	opened = 0;
	return 0;
}

int nut_atr(unsigned char *out, int size)
{
	if (!opened || size < (int) sizeof atr)
		return -1;
	memcpy(out, atr, sizeof atr);
	return sizeof atr;
}

/* channel 0: APDU of the open terminal, 1: plugin command template, 2: raw TML frame */
int nut_send(int channel, const unsigned char *cmd, int len, unsigned char *rsp, int size)
{
	if (!opened || len < 1 || size < len + 6 || channel < 0 || channel > 2)
		return -1;
	if (channel == 0)
		return card_answer(cmd, len, rsp);
	int n = channel == 1 && len >= 4 && size >= 0xFFFF + 2 ? plugin_answer(cmd, len, rsp) : 0;
	rsp[n++] = 0x90;
	rsp[n++] = 0x00;
	return n;
}
