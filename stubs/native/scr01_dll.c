/* Stand-in for the SCR01 tester library scr01_dll (bound by scr01's JNASCRWrapper through JNA):
 * exports every function it binds, with one plain card (card.h) behind every interface. APDUs on
 * ISO7816, SWP, SPI5, SCI2C and T=1 over I2C get the card's answer, and so do raw I2C frames, FTB frames and
 * the raw ISO7816 exchanges that end in a warm reset or power off; plain raw ISO7816, SPI5 and SWP frames are
 * echoed. HCI events sent are looped back as received events. Control calls (voltages, triggers, timings, IO,
 * registers) keep their values and succeed; those with no getter of their own keep them in the register file
 * (REG_* below, read back with scr01_getregister; values given as doubles in thousandths: mV, uA, ns). The
 * stand-in keeps no block numbers, so protocol resets and ends of session have nothing to reset.
 * Logging to a file is not available. */
#include <stdint.h>
#include <time.h>
#include "card.h"

typedef unsigned char u8;
#define OK 0
#define E_PARAM 0x0027       /* SCR01_E_PARAMERROR */
#define E_SERIAL 0x002D      /* SCR01_E_SERIALNOTFOUND */
#define E_EVENT_INDEX 0x9184 /* SCR01_SWP_E_WRONG_EVENT_INDEX */
#define E_NO_EVENT 0x9187    /* SCR01_SWP_E_NO_EVENT_AVAILABLE */
#define SERIAL 1
#define MAX_EVENTS 16
#define FRAME_MAX 256

static const u8 atr[] = {0x3B, 0x88, 0x80, 0x01, 'S', 'C', 'R', '0', '1', 'S', 'T', 'B', 0x0F};
/* the layout of EventData and of the scr01_swp_get_event_data record */
struct event { u8 pipe_id, gate_id, event_id; int length; u8 data[4096]; };
static struct event events[MAX_EVENTS];
static int event_count, registers[256], t_s1_high, t_s2_act_res, exec_time_us;
static u8 io_ports[256], seq_send, seq_receive, frames[0x10000], i2c_answer[FRAME_MAX + 6], rf_registry[3][0x36];
static const u8 hci_session_id[8] = {'S', 'C', 'R', '0', '1', 'H', 'C', 'I'};
enum { REG_VCC = 0x80, REG_ICC_TRIGGER, REG_VTP_TRIGGER, REG_SPI5_START_GUARD, REG_SPI5_END_GUARD, REG_SPI_IFSC_IFSD,
	REG_SPI5_LOGICAL_IF, REG_T1I2C_BITRATE, REG_T1I2C_ADDRESS, REG_T1I2C_LOGICAL_IF, REG_T1I2C_IFS, REG_FTB_SEQ_START,
	REG_FTB_TIMEOUT, REG_FTB_EE_ID, REG_PARAMETERS = 0xC0 /* 16 fields each: ISO7816, T=1 over I2C, raw I2C */ };
#define THOUSANDTHS(x) ((int) ((x) * 1000 + 0.5))
static int frames_len, i2c_answer_len;

static long now_us(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000L + t.tv_nsec / 1000;
}

/* the card's answer to the command in buf (len bytes), written over it; returns its length */
static int answer(u8 *buf, int len)
{
	u8 resp[255 + 6];
	long start = now_us();
	int n = card_answer(buf, len, resp);
	memcpy(buf, resp, n);
	exec_time_us = now_us() - start;
	return n;
}

static int get_atr(u8 *out, int *len) { memcpy(out, atr, *len = sizeof atr); return OK; }
static int exchange(u8 *apdu, int *len) { if (*len > 0) *len = answer(apdu, *len); return OK; }
static int time_of(int *t) { *t = exec_time_us; return OK; }
static int keep(int address, int value) { registers[address] = value; return OK; }

static void add_event(char gate, char event, const u8 *data, int len)
{
	if (event_count == MAX_EVENTS || len < 0 || len > 4096)
		return;
	struct event *e = &events[event_count++];
	e->pipe_id = e->gate_id = gate;
	e->event_id = event;
	memcpy(e->data, data, e->length = len);
}

int scr01_initialize(void) { return OK; }
int scr01_initialize_v(double voltage) { return OK; }
int scr01_initialize_vf(double voltage, double frequency) { return OK; }
int scr01_close(void) { return OK; }
int scr01_poweron_reset(void) { return OK; }
int scr01_set_vcc(double voltage) { return keep(REG_VCC, THOUSANDTHS(voltage)); }
int scr01_set_icc_trigger(double level) { return keep(REG_ICC_TRIGGER, THOUSANDTHS(level)); }
int scr01_set_vtp_trigger(double level) { return keep(REG_VTP_TRIGGER, THOUSANDTHS(level)); }
int scr01_set_trigger1(int signal) { return OK; }
int scr01_set_trigger2(int signal) { return OK; }
int scr01_get_serial(int *serial) { *serial = SERIAL; return OK; }
int scr01_select_by_serial_number(int serial) { return serial == SERIAL ? OK : E_SERIAL; }
int scr01_setregister(int address, int value) { registers[address & 0xFF] = value; return OK; }
int scr01_getregister(int address, int *value) { *value = registers[address & 0xFF]; return OK; }
int scr01_write_display(char line, u8 *text) { return OK; }
int scr01_start_logging(u8 *file) { return OK; }
int scr01_stop_logging(void) { return OK; }
int scr01_set_io_configuration(char second_if, char rst_mode, char clk_mode) { return OK; }
int scr01_set_dualio_configuration(char second_if, char rst_mode, char clk_mode) { return OK; }
int scr01_set_io_port(char port, char mode) { io_ports[(u8) port] = mode; return OK; }
int scr01_get_io_port(char port, u8 *value) { *value = io_ports[(u8) port] == 1; return OK; }

int scr01_get_readers(int *count, int *lengths, u8 *names)
{
	static const char name[16] = "SCR01 stand-in";
	*count = 1;
	lengths[0] = sizeof name;
	memcpy(names, name, sizeof name);
	return OK;
}

/* ISO7816 */
int scr01_raw_setbaudrate(char fi, char di) { return fi < 0 || fi > 15 || di < 0 || di > 15 ? 40 : OK; }
int scr01_iso7816_activate(int protocol) { return OK; }
int scr01_iso7816_activate_cold(int protocol) { return OK; }
int scr01_iso7816_activate_warm(int protocol) { return OK; }
int scr01_iso7816_modify_protocol(int protocol) { return OK; }
int scr01_iso7816_modify_timeout(int timeout) { return OK; }
int scr01_iso7816_getatr(u8 *out, int *len) { return get_atr(out, len); }
int scr01_get_cold_atr(u8 *out, int *len) { return get_atr(out, len); }
int scr01_get_warm_atr(u8 *out, int *len) { return get_atr(out, len); }
int scr01_iso7816_exchange(u8 *apdu, int *len) { return exchange(apdu, len); }
int scr01_iso7816_exchange_poweroff(u8 *apdu, int *len, int timeout) { return exchange(apdu, len); }
int scr01_iso7816_exchange_warmreset(u8 *apdu, int *len, int timeout) { return exchange(apdu, len); }
int scr01_iso7816_get_execution_time_us(int *t) { return time_of(t); }
int scr01_raw_exchange(u8 *data, int *len, double timeout) { return OK; }
int scr01_raw_exchange_warmreset(u8 *data, int *len, int io_timeout, int time) { return exchange(data, len); }
int scr01_raw_exchange_poweroff(u8 *data, int *len, int io_timeout, int time) { return exchange(data, len); }
int scr01_iso7816_set_parameter(int field, int value) { return keep(REG_PARAMETERS + (field & 15), value); }

/* SWP */
int scr01_swp_activate(double frequency, char mode, char power_cycle) { return OK; }
int scr01_swp_deactivate(char power_mode) { return OK; }
int scr01_swp_getatr(u8 *out, int *len) { return get_atr(out, len); }
int scr01_swp_set_timeout(int timeout) { return OK; }
int scr01_swp_control_auto_ack(char auto_ack) { return OK; }
int scr01_swp_set_rf_error_indicator(char indicator) { return OK; }
int scr01_swp_set_T_S1_HIGH(int value) { t_s1_high = value; return OK; }
int scr01_swp_get_T_S1_HIGH(int *value) { *value = t_s1_high; return OK; }
int scr01_swp_set_T_S2_ACT_RES(int value) { t_s2_act_res = value; return OK; }
int scr01_swp_get_T_S2_ACT_RES(int *value) { *value = t_s2_act_res; return OK; }
int scr01_swp_apdu_exchange(u8 *apdu, int *len, char gate) { return exchange(apdu, len); }
int scr01_swp_apdu_exchange_poweroff(u8 *apdu, int *len, char gate, int timeout) { return exchange(apdu, len); }
int scr01_swp_get_execution_time_us(int *t) { return time_of(t); }
int scr01_swp_set_hci_seqnumbers(char send, char receive) { seq_send = send; seq_receive = receive; return OK; }
int scr01_swp_get_hci_seqnumbers(u8 *send, u8 *receive) { *send = seq_send; *receive = seq_receive; return OK; }
int scr01_swp_send_event(char gate, char event) { add_event(gate, event, NULL, 0); return OK; }
int scr01_swp_send_event_with_parameter(char gate, char event, u8 *data, int len) { add_event(gate, event, data, len); return OK; }
int scr01_swp_get_event_count(int *count) { *count = event_count; return OK; }
int scr01_swp_get_event_count_2(int *count) { *count = event_count; return OK; }
int scr01_swp_clear_events(void) { event_count = 0; return OK; }

int scr01_swp_get_event_data(int index, u8 *out)
{
	if (index < 0 || index >= event_count)
		return E_EVENT_INDEX;
	memcpy(out, &events[index], sizeof(struct event));
	return OK;
}

/* gives the oldest event and takes it off the queue */
int scr01_swp_get_event_data_2(void *out)
{
	if (event_count == 0)
		return E_NO_EVENT;
	memcpy(out, &events[0], sizeof(struct event));
	memmove(events, events + 1, --event_count * sizeof(struct event));
	return OK;
}

int scr01_swp_get_hci_session_id(u8 *out) { memcpy(out, hci_session_id, sizeof hci_session_id); return OK; }

/* the registries of the card emulation gates A, B and F, as written (zeros after a clear) */
static int registry(int gate, u8 *out) { memcpy(out, rf_registry[gate], 0x36); return OK; }
int scr01_swp_get_type_a_card_rf_registry(u8 *out) { return registry(0, out); }
int scr01_swp_get_type_b_card_rf_registry(u8 *out) { return registry(1, out); }
int scr01_swp_get_type_f_card_rf_registry(u8 *out) { return registry(2, out); }

static int set_registry(int gate, const u8 *in, int len)
{
	if (len < 0 || len > 0x36)
		return E_PARAM;
	memset(rf_registry[gate], 0, 0x36);
	if (len > 0)
		memcpy(rf_registry[gate], in, len);
	return OK;
}

int scr01_swp_set_type_a_card_rf_registry(u8 *in, int len) { return set_registry(0, in, len); }
int scr01_swp_set_type_b_card_rf_registry(u8 *in, int len) { return set_registry(1, in, len); }
int scr01_swp_set_type_f_card_rf_registry(u8 *in, int len) { return set_registry(2, in, len); }
int scr01_swp_clear_type_a_card_rf_registry(void) { return set_registry(0, NULL, 0); }
int scr01_swp_clear_type_b_card_rf_registry(void) { return set_registry(1, NULL, 0); }
int scr01_swp_clear_type_f_card_rf_registry(void) { return set_registry(2, NULL, 0); }

/* raw frames sent are read back, at most FRAME_MAX bytes a read, then one empty frame */
int scr01_swp_send_raw_frame(u8 *frame, int len)
{
	if (len < 0 || frames_len + len > (int) sizeof frames)
		return E_PARAM;
	memcpy(frames + frames_len, frame, len);
	frames_len += len;
	return OK;
}

int scr01_swp_read_raw_frame(u8 *frame, int *len)
{
	*len = frames_len < FRAME_MAX ? frames_len : FRAME_MAX;
	memcpy(frame, frames, *len);
	memmove(frames, frames + *len, frames_len -= *len);
	return OK;
}

/* SPI5 */
int scr01_spi5_set_bitrate(double bitrate) { return OK; }
int scr01_spi5_apdu_exchange(u8 *apdu, int *len, char block_number) { return exchange(apdu, len); }
int scr01_spi5_raw_exchange(u8 *data, int *len) { return OK; }
int scr01_spi5_get_execution_time_us(int *t) { return time_of(t); }
int scr01_spi5_apdu_exchange_poweroff(u8 *apdu, int *len, char block_number, int time) { return exchange(apdu, len); }
int scr01_spi5_switch_logical_interface(char id) { return keep(REG_SPI5_LOGICAL_IF, (u8) id); }
int scr01_spi5_set_start_guard_time(double time) { return keep(REG_SPI5_START_GUARD, THOUSANDTHS(time)); }
int scr01_spi5_set_end_guard_time(double time) { return keep(REG_SPI5_END_GUARD, THOUSANDTHS(time)); }
int scr01_spi5_reset_protocol(void) { return OK; }
int scr01_spi_iframe_set_ifsc_ifsd(int size) { return keep(REG_SPI_IFSC_IFSD, size); }

/* S-frames: 0 interface reset, 1 end of APDU session, 5 eSE reset (empty answers); 2 the ATR; 3 the allowed
 * power state, 1 while VCC is on; 4 the protocol version, 1 */
int scr01_spi5_sframe_exchange(char type, u8 *out, int *len)
{
	*len = 0;
	if (type < 0 || type > 5)
		return E_PARAM;
	if (type == 2)
		return get_atr(out, len);
	if (type == 3 || type == 4)
		out[(*len)++] = type == 4 || registers[REG_VCC] > 0;
	return OK;
}

/* one command on each of two interfaces; a side with length 0 is left out */
static int dual(u8 *apdu1, int *len1, int *status1, u8 *apdu2, int *len2, int *status2)
{
	*status1 = exchange(apdu1, len1);
	*status2 = exchange(apdu2, len2);
	return OK;
}

int scr01_spi5_swp_apdu_exchange(u8 *apdu1, int *len1, int *status1, int delay1, u8 *apdu2, int *len2, char gate, int *status2, int delay2)
{
	return dual(apdu1, len1, status1, apdu2, len2, status2);
}

int scr01_spi5_t1i2c_apdu_exchange(u8 *apdu1, int *len1, int *status1, int timeout1, u8 *apdu2, int *len2, int *status2, int timeout2)
{
	return dual(apdu1, len1, status1, apdu2, len2, status2);
}

int scr01_iso7816_swp_apdu_exchange(u8 *apdu1, int *len1, int *status1, int delay1, u8 *apdu2, int *len2, char gate, int *status2, int delay2)
{
	return dual(apdu1, len1, status1, apdu2, len2, status2);
}

/* SCI2C: the caller takes as many bytes as it sent, so the answer is right-aligned in them
 * (its tail, status word included, when it is longer) */
int scr01_sci2c_activate(double bitrate, char mode) { return OK; }
int scr01_sci2c_get_execution_time_us(int *t) { return time_of(t); }

int scr01_sci2c_apdu_exchange(u8 *apdu, int len)
{
	u8 cmd[5 + 255 + 1];
	int n = len < (int) sizeof cmd ? len : (int) sizeof cmd;
	memcpy(cmd, apdu, n);
	n = answer(cmd, n);
	if (n <= len) {
		memset(apdu, 0, len - n);
		memcpy(apdu + len - n, cmd, n);
	} else
		memcpy(apdu, cmd + n - len, len);
	return OK;
}

/* raw I2C: a written frame is taken as a command, and reads give the card's answer */
int scr01_rawi2c_set_bitrate(double bitrate) { return OK; }
int scr01_rawi2c_set_controlbyte(char control_byte) { return OK; }

int scr01_rawi2c_send_data(u8 *data, int len)
{
	if (len < 0 || len > FRAME_MAX)
		return E_PARAM;
	memcpy(i2c_answer, data, len);
	i2c_answer_len = answer(i2c_answer, len);
	return OK;
}

int scr01_rawi2c_read_data2(u8 *data, int len)
{
	memset(data, 0, len);
	memcpy(data, i2c_answer, len < i2c_answer_len ? len : i2c_answer_len);
	return OK;
}

int scr01_rawi2c_exchange2_frame(u8 *write, int write_len, u8 *read, int read_len, int timeout)
{
	int rc = scr01_rawi2c_send_data(write, write_len);
	return rc != OK ? rc : scr01_rawi2c_read_data2(read, read_len);
}

int scr01_rawi2c_read_data(u8 *write, int write_len, u8 *read, int read_len)
{
	return scr01_rawi2c_exchange2_frame(write, write_len, read, read_len, 0);
}

int scr01_rawi2c_exchange_frame(u8 *write, int write_len, u8 *read, int read_len, u8 *frame, int frame_len, int timeout)
{
	return scr01_rawi2c_exchange2_frame(write, write_len, read, read_len, timeout);
}

int scr01_rawi2c_set_parameter(int field, int value) { return keep(REG_PARAMETERS + 32 + (field & 15), value); }

/* T=1 over I2C: the card's ATR and answers */
int scr01_t1i2c_set_bitrate(double bitrate) { return keep(REG_T1I2C_BITRATE, THOUSANDTHS(bitrate)); }
int scr01_t1i2c_set_slave_address(char address) { return keep(REG_T1I2C_ADDRESS, (u8) address); }
int scr01_t1i2c_set_logical_interface(char id) { return keep(REG_T1I2C_LOGICAL_IF, (u8) id); }
int scr01_t1i2c_set_ifs(int size) { return keep(REG_T1I2C_IFS, size); }
int scr01_t1i2c_set_parameter(int field, int value) { return keep(REG_PARAMETERS + 16 + (field & 15), value); }
int scr01_t1i2c_soft_reset(void) { return OK; }
int scr01_t1i2c_end_of_session(void) { return OK; }
int scr01_t1i2c_reset_protocol(void) { return OK; }
int scr01_t1i2c_getatr(u8 *out, int *len) { return get_atr(out, len); }
int scr01_t1i2c_apdu_exchange(u8 *apdu, int *len) { return exchange(apdu, len); }
int scr01_t1i2c_get_execution_time_us(int *t) { return time_of(t); }

/* FTB over I2C: a frame sent is answered by the card, read with scr01_rawi2c_read_data2; an exchange gives it */
int scr01_ftb_init(int response_timeout, char ee_id) { keep(REG_FTB_TIMEOUT, response_timeout); return keep(REG_FTB_EE_ID, (u8) ee_id); }
int scr01_ftb_set_seq_start_time(int time) { return keep(REG_FTB_SEQ_START, time); }
int scr01_ftb_send(u8 *frame, int len) { return scr01_rawi2c_send_data(frame, len); }
int scr01_ftb_i2c_exchange(u8 *frame, int *len, double fragment_timeout) { return exchange(frame, len); }
