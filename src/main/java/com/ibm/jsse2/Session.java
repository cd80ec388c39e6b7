package com.ibm.jsse2;

import java.util.List;

import javax.net.ssl.SNIServerName;

/*
 * A TLS session, as negotiated or as resumed: the server name it was made for,
 * the names the client asked for, and whether it uses the extended master secret.
 */
final class Session {
    final SNIServerName serverName;
    private final List<SNIServerName> requestedServerNames;
    /**
     * Not final: set once the hello exchange shows whether the extension was agreed. Resumption
     * checks it.
     */
    boolean useExtendedMasterSecret;

    Session(SNIServerName serverName, List<SNIServerName> requestedServerNames) {
        this.serverName = serverName;
        this.requestedServerNames = requestedServerNames;
    }

    /**
     * Returns the stored list itself.
     */
    List<SNIServerName> getRequestedServerNames() {
        return requestedServerNames;
    }
}
