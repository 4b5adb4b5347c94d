/*
 * Runs EDIParser on files written into a temporary folder. It checks that the parser takes its
 * separators from the ISA header and splits each segment into its elements. It also checks that a
 * file without a complete ISA header yields no segments and reports the cause through getErr
 * rather than by throwing.
 */
package com.lorrenex.minit.ediparser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EDIParserTest {

    @TempDir
    Path dir;

    /**
     * Drains the segments iterable into a list so that counts and positions can be asserted.
     */
    private List<List<String>> read(EDIParser parser) {
        List<List<String>> segments = new ArrayList<>();
        parser.segments().forEach(segments::add);
        return segments;
    }

    @Test
    void learnsSeparatorsFromIsaAndSplitsSegments() throws Exception {
        // The ISA line sets '*' as the element separator and '>' as the sub-element separator in
        // its last element. The segments after it are followed by CRLF, a bare newline, leading
        // spaces and a blank line.
        Path file = Files.writeString(dir.resolve("po.edi"),
                "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECEIVER1      "
                + "*240101*1200*^*00501*000000001*0*P*>~\r\n"
                + "GS*PO*SENDER1*RECEIVER1*20240101*1200*1*X*005010~\n"
                + "  REF*DP*042**VR>V1~\n\n"
                + "N1*ST**92*~\n");
        try (EDIParser parser = EDIParser.openFile(file.toString())) {
            List<List<String>> segments = read(parser);
            assertNull(parser.getErr());
            assertEquals('*', parser.elemSep);
            assertEquals('>', parser.subElemSep);
            // The whitespace and empty line between segments add no segments.
            assertEquals(4, segments.size());
            // The ISA tag plus its sixteen elements, the last being the sub-element separator
            // itself.
            assertEquals(17, segments.get(0).size());
            assertEquals(">", segments.get(0).get(16));
            // An empty element stays as "", and the composite VR>V1 is left whole for later
            // splitting.
            assertEquals(List.of("REF", "DP", "042", "", "VR>V1"), segments.get(2));
            // A trailing empty element before the terminator is kept rather than dropped.
            assertEquals(List.of("N1", "ST", "", "92", ""), segments.get(3));
        }
    }

    @Test
    void fileWithoutCompleteIsaHeaderGivesAnError() throws Exception {
        Path file = Files.writeString(dir.resolve("notes.txt"), "Dear customer,\nthis is no EDI.\n");
        try (EDIParser parser = EDIParser.openFile(file.toString())) {
            assertTrue(read(parser).isEmpty());
            assertTrue(parser.getErr().getMessage().contains("ISA header"));
        }
        // An ISA header that stops early gets its own message, unlike text with no ISA header at
        // all.
        Path cut = Files.writeString(dir.resolve("cut.edi"), "ISA*00*          *00*");
        try (EDIParser parser = EDIParser.openFile(cut.toString())) {
            assertTrue(read(parser).isEmpty());
            assertEquals("Incomplete ISA header", parser.getErr().getMessage());
        }
    }
}
