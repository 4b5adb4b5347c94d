package com.lorrenex.minit.ediparser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads an X12 file. The separators are learned from the ISA header: the element separator is the
 * character after "ISA", the component separator is ISA16 and the segment terminator is the
 * character after ISA16.
 */
public class EDIParser implements AutoCloseable {

    private static final int ISA_ELEMENTS = 16;

    public int elemSep = '*';
    public int subElemSep = ':';

    private final List<List<String>> segments = new ArrayList<>();
    private Exception err;

    private EDIParser() {
    }

    public static EDIParser openFile(String path) throws IOException {
        EDIParser parser = new EDIParser();
        parser.parse(new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8));
        return parser;
    }

    private void parse(String text) {
        String data = text.stripLeading();
        if (!data.startsWith("ISA") || data.length() < 4) {
            err = new IOException("Not an X12 file: it does not begin with an ISA header");
            return;
        }
        elemSep = data.charAt(3);
        // ISA16 follows the 16th element separator; the segment terminator follows ISA16.
        int pos = 3;
        for (int i = 1; i < ISA_ELEMENTS && pos >= 0; i++) {
            pos = data.indexOf(elemSep, pos + 1);
        }
        if (pos < 0 || pos + 2 >= data.length()) {
            err = new IOException("Incomplete ISA header");
            return;
        }
        subElemSep = data.charAt(pos + 1);
        char segmSep = data.charAt(pos + 2);

        String elemRe = Pattern.quote(String.valueOf((char) elemSep));
        for (String raw : data.split(Pattern.quote(String.valueOf(segmSep)))) {
            String segment = raw.strip();
            if (!segment.isEmpty()) {
                segments.add(Arrays.asList(segment.split(elemRe, -1)));
            }
        }
    }

    /** Each segment as [segment id, element 1, element 2, ...], empty elements kept. */
    public Iterable<List<String>> segments() {
        return segments;
    }

    /** The exception that stopped the reading, or null. */
    public Exception getErr() {
        return err;
    }

    /** Nothing is held open: openFile reads the file whole. */
    @Override
    public void close() {
    }
}
