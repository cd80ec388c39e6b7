package com.ibm.jsse2;

import java.io.IOException;

/*
 * Produces the data of one extension of a handshake message, or null for none.
 */
interface HandshakeProducer {
    /**
     * Null leaves the extension out; an empty array sends it without data.
     */
    byte[] produce(ConnectionContext context, HandshakeType.HandshakeContext message) throws IOException;
}
