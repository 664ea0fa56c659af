/* Stand-in for the NUT middleware library jnut (bound by jc's MethodNative through JNA, opened
 * by NutJCTerminal): one plain board, FTDI serial number NUT0, with the stand-in card (card.h) as
 * its secure element. Plain: APDUs on the terminal channel go to the card; the plugin's command
 * templates (CLA FE, INS as numbered in ApduNfc; FD for repeat-apdu), on whichever channel they
 * come, are answered 90 00, with data before it where the plugin reads some back (see
 * plugin_answer); the APDUs they carry for the secure element go to the card, which gives the
 * answer. No NFC middleware is loaded and no FTDI device is reached. */
#include <string.h>
#include "card.h"

static const char board_serial[] = "NUT0";
static const char board_list[] = "0403,6014,NUT0,FT232H,NUT stand-in";
static const unsigned char atr[] = {0x3B, 0x80, 0x80, 0x01, 0x01};
static const unsigned char version[] = {4, 11, 0};	/* jNUT 4.11.0: major, minor, patch */
/* get-nfc-fwversion: F0 hardware, F1 ROM code, F2/F3 firmware major/minor, F4/F5 middleware major/minor */
static const unsigned char fw_version[] = {0xF0, 1, 0x01, 0xF1, 1, 0x01, 0xF2, 1, 0x11, 0xF3, 1, 0x01, 0xF4, 1, 0x02, 0xF5, 1, 0x00};
/* set-nfc-se codes 00..06 as the secure elements they enable: bit 1 eSE, 2 UICC, 6 IceFall (get-nfc-se's codes) */
static const unsigned char se_select[] = {0, 1 << 2, 1 << 1, 1 << 1 | 1 << 2, 1 << 6, 0, 1 << 1 | 1 << 6};
static unsigned char ndef[0xFFFF], regs[256], rf_params[255], ams[256], ams_config[255], tml[255], repeat_rsp[255 + 6];
static int opened, ndef_len, rf_params_len, ams_config_len, tml_len, repeat_len, se;

/* repeat-apdu: FD 01 wait(2) length(2) APDU starts the loop, whose exchange with the card is made
 * once here and its answer kept; FD 02 checks it: that answer (with the card's status word) then
 * 90 00, or EE 00 when no loop runs; FD 00 stops it */
static int repeat_answer(const unsigned char *cmd, int len, unsigned char *rsp)
{
	int n = 0;
	if (cmd[1] == 0)
		repeat_len = 0;
	else if (cmd[1] == 1 && len >= 6 && 6 + (cmd[4] << 8 | cmd[5]) <= len)
		repeat_len = card_answer(cmd + 6, cmd[4] << 8 | cmd[5], repeat_rsp);
	else if (cmd[1] == 2 && repeat_len == 0) {
		rsp[0] = 0xEE;
		rsp[1] = 0x00;
		return 2;
	} else if (cmd[1] == 2)
		memcpy(rsp, repeat_rsp, n = repeat_len);
	rsp[n++] = 0x90;
	rsp[n++] = 0x00;
	return n;
}

/* cmd: a plugin template of len bytes (at least 4); writes the answer with its status word to rsp, returns its length */
static int plugin_answer(const unsigned char *cmd, int len, unsigned char *rsp)
{
	int n = 0, i = 0, t, l;
	if (cmd[0] == 0xFD)
		return repeat_answer(cmd, len, rsp);
	switch (cmd[0] == 0xFE ? cmd[1] : 0) {
	case 3:		/* decode-nci-cmd/-log: FE 03 00 len NCI; the NCI bytes back, as the decoder saw them */
		if (4 + cmd[3] <= len)
			memcpy(rsp, cmd + 4, n = cmd[3]);
		break;
	case 4:		/* jnut-version */
		memcpy(rsp, version, n = sizeof version);
		break;
	case 6:		/* send-t1-i2c: FE 06 02 len APDU; the card's answer as it gives it */
		if (cmd[2] == 2 && 4 + cmd[3] <= len)
			return card_answer(cmd + 4, cmd[3], rsp);
		break;
	case 14:	/* TML raw transport: write (01 len frame) keeps the frame, read (00 len2) gives back up to
			 * len2 bytes of it as length, bytes; abort (02) drops it */
		if (cmd[3] == 1 && len >= 5 && 5 + cmd[4] <= len)
			memcpy(tml, cmd + 5, tml_len = cmd[4]);
		else if (cmd[3] == 0 && len >= 6) {
			l = (cmd[4] << 8 | cmd[5]) < tml_len ? cmd[4] << 8 | cmd[5] : tml_len;
			rsp[n++] = l;
			memcpy(rsp + n, tml, l);
			memmove(tml, tml + l, tml_len -= l);
			n += l;
		} else if (cmd[3] == 2)
			tml_len = 0;
		break;
	case 20:	/* get-nfc-fwversion */
		memcpy(rsp, fw_version, n = sizeof fw_version);
		break;
	case 21:	/* get-nfc-mwversion: F4/F5 as in the firmware version */
		memcpy(rsp, fw_version + 12, n = 6);
		break;
	case 35:	/* tag-readndef: the NDEF message last written */
		memcpy(rsp, ndef, n = ndef_len);
		break;
	case 36:	/* tag-writendef: FE 24 00 00 len2 NDEF */
		if (len >= 6 && 6 + (cmd[4] << 8 | cmd[5]) <= len)
			memcpy(ndef, cmd + 6, ndef_len = cmd[4] << 8 | cmd[5]);
		break;
	case 42:	/* set-nfc-semode: FE 2A 00 00 SE mode; modes 01 off and 03 power off disable the SE, the others enable it */
		if (len >= 6 && cmd[4] < 8)
			se = cmd[5] & 1 ? se & ~(1 << cmd[4]) : se | 1 << cmd[4];
		break;
	case 43:	/* set-nfc-se: FE 2B 00 code */
		if (cmd[3] < sizeof se_select)
			se = se_select[cmd[3]];
		break;
	case 44:	/* get-nfc-se: the number of SEs enabled, then their codes */
		for (t = 1, n = 1; t < 8; t++)
			if (se >> t & 1)
				rsp[n++] = t;
		rsp[0] = n - 1;
		break;
	case 51:	/* get-se-atr: the card's ATR */
		memcpy(rsp, atr, n = sizeof atr);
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
	case 89:	/* set-ams-config: FE 59 00 len configuration */
		if (4 + cmd[3] <= len)
			memcpy(ams_config, cmd + 4, ams_config_len = cmd[3]);
		break;
	case 90:	/* ams-send: FE 5A 00 len address values; the values go to the registers from the address on */
		for (i = 1; i < cmd[3] && 4 + i < len; i++)
			ams[(cmd[4] + i - 1) & 0xFF] = cmd[4 + i];
		break;
	case 91:	/* ams-read: FE 5B 00 len addresses; the value of each register */
		for (i = 0; i < cmd[3] && 4 + i < len; i++)
			rsp[n++] = ams[cmd[4 + i]];
		break;
	case 92:	/* get-ams-config: the configuration last set */
		memcpy(rsp, ams_config, n = ams_config_len);
		break;
	}
	rsp[n++] = 0x90;
	rsp[n++] = 0x00;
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

/* channel 0: APDU of the open terminal (the plugin sends get-ams-config and tml-nfc-readabort there
 * too), 1: plugin command template, 2: raw TML frame (tml-nfc-write/-read) */
int nut_send(int channel, const unsigned char *cmd, int len, unsigned char *rsp, int size)
{
	if (!opened || len < 1 || size < len + 6 || channel < 0 || channel > 2)
		return -1;
	if (channel == 0 && cmd[0] != 0xFE)
		return card_answer(cmd, len, rsp);
	if (len >= 4 && size >= 0xFFFF + 2)
		return plugin_answer(cmd, len, rsp);
	rsp[0] = 0x90;
	rsp[1] = 0x00;
	return 2;
}
