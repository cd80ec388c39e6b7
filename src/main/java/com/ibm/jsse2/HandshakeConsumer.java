package com.ibm.jsse2;

import java.io.IOException;

/*
 * Acts on a handshake message, such as on the absence of one of its extensions.
 */
interface HandshakeConsumer {
    /**
     * Here, typically the absence of one of its extensions.
     */
    void consume(ConnectionContext context, HandshakeType.HandshakeContext message) throws IOException;
}
