/*
 * Walks a persistent heap in target memory from a given address and returns one HeapBlock per
 * decoded header. Each step reads a header through the applet, derives its length and state,
 * rounds the block's span up to the heap grain and advances by that span until a free header holds
 * the end marker. Offsets and masks are looked up by name from MemoryDumpFrame on each call.
 */
package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.NativeApplet;

import java.util.Vector;

class HeapBlock extends MemoryBlock {


    /**
     * Throws a RuntimeException on a header with zero length and zero state, or on a zero span,
     * since either would keep the address from advancing.
     */
    public static MemoryBlock[] parseHeap(NativeApplet sm, int addr) {
        final int O_ALLOCATED_MASK = MemoryDumpFrame.getVariableInt("O_ALLOCATED_MASK");
        final int O_TRANSIENT_MASK = MemoryDumpFrame.getVariableInt("O_TRANSIENT_MASK");
        final int O_TRANSIENT_PAYLOAD_SIZE = MemoryDumpFrame.getVariableInt("O_TRANSIENT_PAYLOAD_SIZE");
        final int O_BARRAY_MASK = MemoryDumpFrame.getVariableInt("O_BARRAY_MASK");
        final int O_OFF_LEN = MemoryDumpFrame.getVariableInt("O_OFF_LEN");
        final int O_OFF_STA = MemoryDumpFrame.getVariableInt("O_OFF_STA");
        final int O_OFF_BAR = MemoryDumpFrame.getVariableInt("O_OFF_BAR");
        final int O_OFF_DAT = MemoryDumpFrame.getVariableInt("O_OFF_DAT");
        final int O_END = MemoryDumpFrame.getVariableInt("O_END");
        final int PHEAP_GRAIN_MASK = MemoryDumpFrame.getVariableInt("PHEAP_GRAIN_MASK");
        final int TARGET_LITTLE_ENDIAN = MemoryDumpFrame.getVariableInt("TARGET_LITTLE_ENDIAN");

        Vector v = new Vector();
        int len, sta, size;

        while (true) {
            // Only the header bytes up to O_OFF_BAR are read, and the two-byte length is taken
            // most significant byte first.
            byte[] buf = sm.read(addr, O_OFF_BAR);
            len = JCUtil.getMSBF(buf, O_OFF_LEN, 2);
            sta = buf[O_OFF_STA] & 0xff;
            if ((len == 0) && (sta == 0)) {
                throw new RuntimeException("Bad PHEAP: size==0");
            }
            if (TARGET_LITTLE_ENDIAN != 0) {
                len = len >>> 8 & 0xff | (len & 0xff) << 8;
            }

            if ((sta & O_ALLOCATED_MASK) != 0) {
                // An allocated block spans its payload plus a header. The payload is the transient
                // payload size if the transient bit is set, else the header length; the header
                // ends at O_OFF_BAR for byte arrays or at O_OFF_DAT otherwise.
                size = (sta & O_TRANSIENT_MASK) != 0 ? O_TRANSIENT_PAYLOAD_SIZE : len;
                size += (sta & O_BARRAY_MASK) != 0 ? O_OFF_BAR : O_OFF_DAT;
            } else {
                if (sta == O_END) {
                    HeapBlock[] mb = new HeapBlock[v.size()];
                    v.copyInto(mb);
                    return mb;
                }
                // Free headers keep the low grain bits of the length as bits 16 and up. If the
                // mask were 3, a length of 0x0102 gives size 0x20100, and len is then set to that
                // rounded size.
                size = ((len & PHEAP_GRAIN_MASK) << 16) | (len & ~PHEAP_GRAIN_MASK);
                len = (size + PHEAP_GRAIN_MASK) & ~PHEAP_GRAIN_MASK;
            }
            // round up to the heap grain
            size = (size + PHEAP_GRAIN_MASK) & ~PHEAP_GRAIN_MASK;
            if (size == 0) {
                throw new RuntimeException("Bad PHEAP: size==0");
            }
            // The fourth argument, stored as the type field, is the block's end address.
            v.addElement(new HeapBlock(addr, sta, len, addr + size));
            addr += size;
        }
    }


    public HeapBlock(int address, int state, int size, int type) {
        super(address, state, size, type);
    }


    @Override
    public boolean isAllocated() {
        return ((state & 0x80) != 0);
    }


    @Override
    public String getHeader() {
        return "\nADDR    STATE  SIZE   TYPE\n";
    }


    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();

        s.append(JCInfo.toHex(address, 6));
        s.append(":   ");
        s.append(JCInfo.toHex(state, 2));
        s.append("   ");
        s.append(JCInfo.toHex(size, 5));
        s.append("  ");

        s.append(describeType());

        return s.toString();
    }


    private String describeType() {
        if (isAllocated()) {
            // The low three bits of the state select the element kind; any other value prints as
            // its number.
            int fmt = state & 0x07;
            switch (fmt) {
            case 0:
                return "Object";
            case 1:
                return "byte[]";
            case 2:
                return "short[]";
            case 3:
                return "boolean[]";
            case 4:
                return "Object[]";
            default:
                return Integer.toString(fmt);
            }
        } else {
            return "FREE";
        }
    }

}
