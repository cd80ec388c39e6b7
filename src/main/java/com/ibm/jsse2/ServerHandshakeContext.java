package com.ibm.jsse2;

/*
 * The handshake state of the server side of a connection.
 */
final class ServerHandshakeContext extends ConnectionContext {
    /**
     * Adds no state; everything lives in ConnectionContext.
     */
    ServerHandshakeContext(SSLConfiguration sslConfig, TransportContext conContext) {
        super(sslConfig, conContext);
    }
}
