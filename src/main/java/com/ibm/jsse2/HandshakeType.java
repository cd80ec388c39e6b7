package com.ibm.jsse2;

/*
 * The handshake message types whose extensions this package handles.
 */
enum HandshakeType {
    /**
     * The ids are the TLS handshake message type codes.
     */
    HELLO_REQUEST((byte) 0, "hello_request"),
    CLIENT_HELLO((byte) 1, "client_hello"),
    SERVER_HELLO((byte) 2, "server_hello"),
    ENCRYPTED_EXTENSIONS((byte) 8, "encrypted_extensions");

    final byte id;
    final String name;

    HandshakeType(byte id, String name) {
        this.id = id;
        this.name = name;
    }

    /*
     * One handshake message of a connection, being read or built.
     */
    static class HandshakeContext {
        /**
         * The connection whose state the handshake pieces read and update for this message.
         */
        final ConnectionContext owner;
        private final HandshakeType handshakeType;

        HandshakeContext(ConnectionContext owner, HandshakeType handshakeType) {
            this.owner = owner;
            this.handshakeType = handshakeType;
        }

        HandshakeType handshakeType() {
            return handshakeType;
        }
    }
}
