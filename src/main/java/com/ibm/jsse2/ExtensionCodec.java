/*
 * Reads and writes unsigned big-endian integers and 16-bit length-prefixed byte vectors on a
 * ByteBuffer, checking before each read that enough bytes remain.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

/*
 * Reads and writes the big-endian integers and length-prefixed vectors of TLS extension data.
 */
final class ExtensionCodec {
    private ExtensionCodec() {
    }

    static int getInt8(ByteBuffer buffer) throws SSLProtocolException {
        require(buffer, 1);
        // Masking makes the byte unsigned, so 0xFF reads as 255 rather than -1.
        return buffer.get() & 0xFF;
    }

    static int getInt16(ByteBuffer buffer) throws SSLProtocolException {
        require(buffer, 2);
        // Masking gives a range of 0 to 65535: bytes FF FE read as 65534, not -2.
        return buffer.getShort() & 0xFFFF;
    }

    static byte[] getBytes16(ByteBuffer buffer) throws SSLProtocolException {
        int length = getInt16(buffer);
        // A declared length larger than what remains throws, and the two length bytes have already
        // been consumed by then.
        require(buffer, length);
        byte[] data = new byte[length];
        buffer.get(data);
        return data;
    }

    static void putInt8(ByteBuffer buffer, int value) {
        buffer.put((byte) value);
    }

    static void putInt16(ByteBuffer buffer, int value) {
        // Only the low 16 bits are written, so 65536 is written as zero.
        buffer.putShort((short) value);
    }

    static void putBytes16(ByteBuffer buffer, byte[] data) {
        putInt16(buffer, data.length);
        buffer.put(data);
    }

    private static void require(ByteBuffer buffer, int length) throws SSLProtocolException {
        if (buffer.remaining() < length) {
            throw new SSLProtocolException("Insufficient data: " + length + " bytes needed, "
                    + buffer.remaining() + " remaining");
        }
    }
}
