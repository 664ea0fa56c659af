/* Stand-in card shared by the native stand-ins (not a device library itself): a plain card
 * that answers SELECT by name with an FCI holding the AID and every other command with 90 00. */
#include <string.h>

/* cmd: C-APDU (header, Lc, data, Le); resp: room for Lc + 6 bytes; returns the length of resp */
static inline int card_answer(const unsigned char *cmd, int len, unsigned char *resp)
{
	int n = 0;
	if (len > 5 && cmd[1] == 0xA4 && cmd[2] == 0x04 && cmd[4] > 0 && cmd[4] <= len - 5) {
		resp[n++] = 0x6F;
		resp[n++] = cmd[4] + 2;
		resp[n++] = 0x84;
		resp[n++] = cmd[4];
		memcpy(resp + n, cmd + 5, cmd[4]);
		n += cmd[4];
	}
	resp[n++] = 0x90;
	resp[n++] = 0x00;
	return n;
}

/* the reader libraries' SendAPDU form: header CLA INS P1 P2, Lc (0x80000000: none; extended: not taken) and its data;
 * gives the response data (resp, resp_len) and the status word */
static inline int card_send_apdu(int header, int lc, const unsigned char *data, unsigned char *resp, int *resp_len, unsigned short *sw)
{
	unsigned char cmd[5 + 255], r[255 + 6];
	int n = 4;
	for (int i = 0; i < 4; i++)
		cmd[i] = header >> (24 - 8 * i);
	if (lc >= 0 && lc < 256) {
		cmd[n++] = lc;
		memcpy(cmd + n, data, lc);
		n += lc;
	}
	n = card_answer(cmd, n, r);
	memcpy(resp, r, *resp_len = n - 2);
	*sw = r[n - 2] << 8 | r[n - 1];
	return 0;
}
