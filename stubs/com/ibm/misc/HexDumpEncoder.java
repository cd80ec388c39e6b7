/*
 * Stand-in for the provider maker's HexDumpEncoder, which is not served by any
 * package registry. Only the member that the library calls is written here.
 */
package com.ibm.misc;

public class HexDumpEncoder {
    private static final int BYTES_PER_LINE = 16;

    /** Gives a hex dump of the data: per line, the offset, the bytes in hex and their printable characters. */
    public String encodeBuffer(byte[] data) {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, data.length);
            StringBuilder text = new StringBuilder();
            dump.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                if (i < end) {
                    int b = data[i] & 0xFF;
                    dump.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    dump.append("   ");
                }
            }
            dump.append(' ').append(text).append('\n');
        }
        return dump.toString();
    }
}
