/*
 * Holds one side's handshake state, which the extension producers and consumers read and fill in;
 * the two subclasses add nothing but their type.
 */
package com.ibm.jsse2;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SNIServerName;

/*
 * The handshake state of one connection, shared by the producers and consumers of its extensions.
 */
abstract class ConnectionContext {
    final SSLConfiguration sslConfig;
    final TransportContext conContext;
    /**
     * Keyed by the extension constant, so ClientHello and ServerHello entries with the same wire
     * id stay separate.
     */
    final Map<SSLExtension, SSLExtension.SSLExtensionSpec> handshakeExtensions = new EnumMap<>(SSLExtension.class);
    ProtocolVersion negotiatedProtocol;
    boolean isResumption;
    Session resumingSession;
    Session handshakeSession;
    List<SNIServerName> requestedServerNames;
    SNIServerName requestedServerName;

    ConnectionContext(SSLConfiguration sslConfig, TransportContext conContext) {
        this.sslConfig = sslConfig;
        this.conContext = conContext;
    }
}
