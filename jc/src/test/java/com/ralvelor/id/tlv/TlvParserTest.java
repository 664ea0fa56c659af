package com.ralvelor.id.tlv;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.tools.Util;
import java.util.List;
import org.junit.jupiter.api.Test;

class TlvParserTest {
    @Test
    void constructedTlvsNest() {
        byte[] rsp = Util.hexStringToByteArray("BF2B0FA00DBF2F0A80010181020780" + "0C0161" + "9000");
        List<TLV> top = TlvParser.parseAsTLV(rsp);
        assertEquals(2, top.size());
        List<TLV> fields = top.get(0).getSubTLVs().get(0).getSubTLVs().get(0).getSubTLVs();
        assertEquals(3, fields.size());
        assertArrayEquals(new byte[] {0x07, (byte) 0x80}, fields.get(1).getValue());
        assertTrue(fields.get(2).getSubTLVs().isEmpty());
    }

    @Test
    void truncatedLengthIsRejected() {
        assertThrows(JCException.class, () -> TlvParser.parseAsTLV(Util.hexStringToByteArray("A0039301")));
        assertThrows(JCException.class, () -> TlvParser.parseAsTLV(Util.hexStringToByteArray("7F2182")));
        com.ralvelor.id.jc.TlvParser p = new com.ralvelor.id.jc.TlvParser(Util.hexStringToByteArray("93029000"), true);
        assertThrows(JCException.class, () -> p.getNextTagValue(p.getNextTagByte()));
    }
}
