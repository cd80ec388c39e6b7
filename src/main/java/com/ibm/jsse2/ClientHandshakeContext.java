package com.ibm.jsse2;

/*
 * The handshake state of the client side of a connection.
 */
final class ClientHandshakeContext extends ConnectionContext {
    /**
     * Consumers cast the context to this type to act as the client.
     */
    ClientHandshakeContext(SSLConfiguration sslConfig, TransportContext conContext) {
        super(sslConfig, conContext);
    }
}
