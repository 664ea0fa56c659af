package com.ralvelor.id.jc.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.util.getopt.GetOptException;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class JCApduDataTest {
    @Test
    void lengthPrefixesCountTheEnclosedBytes() {
        assertEquals("0102616203046364", JCApduData.parseDataToString("0102|ab|03 04|cd"));
        assertEquals("0105616202FEFF", JCApduData.parseDataToString("01#(|ab|#{FE FF})"));
        assertEquals("020102020100", JCApduData.parseDataToString("#[0102]#<#(#{})>"));
    }

    @Test
    void malformedDataIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> JCApduData.parseData("01#(02]"));
        assertThrows(IllegalArgumentException.class, () -> JCApduData.parseData("0 1"));
        Vector<String> words = new Vector<>();
        words.add("#(01");
        assertThrows(GetOptException.class, () -> new JCApduData("data", null, null).parse(words, 0));
    }
}
