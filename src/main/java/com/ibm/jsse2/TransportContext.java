package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/*
 * The transport of a connection: the record protocol version in use, and the fatal alerts it ends with.
 */
final class TransportContext {
    ProtocolVersion protocolVersion;

    TransportContext(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Builds the exception but does not throw it; the caller must throw it.
     */
    SSLException fatal(AlertType alert, String diagnostic) {
        return new SSLException("(" + alert.description + ") " + diagnostic);
    }

    SSLException fatal(AlertType alert, Throwable cause) {
        // cause must be non-null; its message follows the alert description.
        return new SSLException("(" + alert.description + ") " + cause.getMessage(), cause);
    }
}
