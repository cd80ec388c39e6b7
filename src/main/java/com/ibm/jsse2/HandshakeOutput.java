package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/*
 * The bytes of a handshake message being written; the caller reads them with toByteArray().
 */
final class HandshakeOutput extends ByteArrayOutputStream {
    void putInt16(int value) {
        // write keeps the low 8 bits, so 0x1234 goes out as 12 34.
        write(value >> 8);
        write(value);
    }

    void putBytes16(byte[] data) {
        putInt16(data.length);
        writeBytes(data);
    }
}
