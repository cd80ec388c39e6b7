package com.ibm.jsse2;

import java.util.HexFormat;
import java.util.stream.Collectors;

/*
 * Formats bytes and texts for the debug and error messages.
 */
final class HexFormatter {
    private static final String INDENT = "  ";

    private HexFormatter() {
    }

    static String format(byte[] data) {
        // Upper-case byte pairs separated by spaces, so {0x0A, (byte) 0xFF} gives "0A FF".
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data);
    }

    static String indent(String text) {
        // Prefixes every line with two spaces and joins with "\n", dropping any trailing line
        // break.
        return text.lines().map(line -> INDENT + line).collect(Collectors.joining("\n"));
    }
}
