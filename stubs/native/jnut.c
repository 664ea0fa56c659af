/* Stand-in for the NUT middleware library jnut (bound by 008_jc's MethodNative through JNA, opened
 * by NutJCTerminal): one plain board, FTDI serial number NUT0, with the stand-in card (card.h) as
 * its secure element. Plain: APDUs on the terminal channel go to the card; every plugin command
 * template and raw TML frame is answered 90 00, no more. No NFC middleware is loaded and no FTDI
 * device is reached. */
#include <string.h>
#include "card.h"

static const char board_serial[] = "NUT0";
static const char board_list[] = "0403,6014,NUT0,FT232H,NUT stand-in";
static const unsigned char atr[] = {0x3B, 0x80, 0x80, 0x01, 0x01};
static int opened;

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
	rsp[0] = 0x90;
	rsp[1] = 0x00;
	return 2;
}
