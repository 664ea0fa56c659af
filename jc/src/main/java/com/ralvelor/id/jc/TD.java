package com.ralvelor.id.jc;

/**
 * Interface byte TDi of an ATR: the high nibble tells which of TA, TB, TC, TD follow, the low
 * nibble is the protocol T. An absent TD (null) announces nothing.
 */
public class TD {

	public int index;
	public Byte TD_content;

	public TD(int index, Byte td) {
		this.index = index;
		this.TD_content = td;
	}

	private boolean bit(int mask) {
		return TD_content != null && (TD_content & mask) != 0;
	}

	public int getT() {
		return TD_content == null ? 0 : TD_content & 0x0F;
	}

	public boolean getTAindicator() {
		return bit(0x10);
	}

	public boolean getTBindicator() {
		return bit(0x20);
	}

	public boolean getTCindicator() {
		return bit(0x40);
	}

	public boolean getTDindicator() {
		return bit(0x80);
	}
}
