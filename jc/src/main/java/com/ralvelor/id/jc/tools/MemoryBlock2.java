/*
 * Walks a chain of heap block headers read through a NativeApplet from a start address, building
 * one MemoryBlock2 per header. A header is 7 bytes: a state byte, a signed two-byte size, then
 * two-byte typeInfo and owner, all read most significant byte first. The next header starts 7 +
 * size bytes later. Parsing stops at state 0 with size -7. It throws on a size below -4, on an
 * allocated block whose typeInfo or owner is 0xFFFF, or on two free blocks in a row.
 */
package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.NativeApplet;

import java.util.Vector;

class MemoryBlock2 extends MemoryBlock {
	/** typeInfo + owner are only shown for allocated 'blocks' */
	int typeInfo;
	int owner;

	public static MemoryBlock2[] parseBlocks(NativeApplet applet, int addr) {
		Vector blocks = new Vector();
		boolean free = false;

		for (;;) {
			byte[] buffer = null;
			int typeInfo = 0xFFFF;
			int owner = 0xFFFF;
			try {
				buffer = applet.read(addr, 7);
				typeInfo = JCUtil.getMSBF(buffer, 3, 2);
				owner = JCUtil.getMSBF(buffer, 5, 2);
			} catch (JCException e) {
				// short header: only state and size could be read
				buffer = applet.read(addr, 3);
				typeInfo = 0xFFFF;
				owner = 0xFFFF;
			}
			int state = buffer[0] & 0xFF;
			// The cast to short turns 0xFFF9 into -7, so the end marker and negative sizes can be
			// detected.
			short size = (short) JCUtil.getMSBF(buffer, 1, 2);

			if (state == 0 && size == -7) {
				break; // end reached
			}

			if (size < -4 || ((state & 0x80) != 0x00 && (typeInfo == 0xFFFF || owner == 0xFFFF))
					|| ((state & 0x80) == 0x00 && free == true)) {

				throw new RuntimeException("Memory corrupted!");
			}
			// Remembers whether this block is free, so the next iteration rejects a second free
			// block in a row.
			free = (state & 0x80) == 0x00;

			// The fourth argument is the next header's address, e.g. addr 0x100 with size 0x10
			// gives 0x117.
			MemoryBlock2 mb = new MemoryBlock2(addr, state, size, addr + 7 + size, typeInfo, owner);
			blocks.addElement(mb);
			addr += 7 + size;
		}

		MemoryBlock2[] mbs = new MemoryBlock2[blocks.size()];
		blocks.copyInto(mbs);
		return mbs;
	}

	public MemoryBlock2(int address, int state, int size, int type, int typeInfo, int owner) {
		super(address, state, size, type);

		// initialise
		this.typeInfo = typeInfo;
		this.owner = owner;
	}

	/**
	 * @return true when memory block is allocated, false when not
	 */
	@Override
	public boolean isAllocated() {
		return (state & 0x80) != 0x00;
	}

	@Override
	public String getHeader() {
		return "\nADDR  STATE  SIZE  OWNER  TYPE\n";
	}

	@Override
	public String toString() {
		// The owner column stays blank for free blocks and for owner 0.
		return JCInfo.toHex(address, 4) + ":   " + JCInfo.toHex(state, 2) + "   " + JCInfo.toHex(size, 4) + "  "
				+ ((isAllocated() && owner != 0x0000) ? JCInfo.toHex(owner, 4) : "    ") + "   " + typeName() + " "
				+ (isAllocated() ? JCInfo.toHex(typeInfo, 4) : "");
	}

	private String typeName() {
		if (isAllocated()) {
			// Bit 7 of state marks allocation and the low three bits pick the name, so a value of
			// 6 prints as "6".
			switch (state & 0x07) {
			case 0x00:
				return "Object";
			case 0x01:
				return "byte[]";
			case 0x02:
				return "short[]";
			case 0x03:
				return "Object[]";
			case 0x04:
				return "int[]";
			case 0x05:
				return "boolean[]";
			case 0x07:
				return "package";
			default:
				return Integer.toString(state & 0x07);
			}
		}
		return "FREE";
	}
}
