package com.ibm.jsse2;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;

/*
 * The configuration of one side of a connection: its enabled protocol versions,
 * the server names a client asks for and the matchers a server accepts names with.
 */
final class SSLConfiguration {
    /**
     * Read once at class load; later changes to the properties have no effect.
     */
    static boolean useExtendedMasterSecret = isEnabled("jdk.tls.useExtendedMasterSecret");
    static boolean allowLegacyMasterSecret = isEnabled("jdk.tls.allowLegacyMasterSecret");
    static boolean allowLegacyResumption = isEnabled("jdk.tls.allowLegacyResumption");

    private final List<ProtocolVersion> enabledProtocols;
    List<SNIServerName> serverNames = Collections.emptyList();
    Collection<SNIMatcher> sniMatchers = Collections.emptyList();

    SSLConfiguration(ProtocolVersion... enabledProtocols) {
        this.enabledProtocols = List.of(enabledProtocols);
    }

    /**
     * True when any enabled version supports the extension; an empty version list makes every
     * extension unavailable.
     */
    boolean isAvailable(SSLExtension extension) {
        for (ProtocolVersion version : enabledProtocols) {
            if (extension.isAvailable(version)) {
                return true;
            }
        }
        return false;
    }

    // True unless the system property is set to false.
    private static boolean isEnabled(String property) {
        // Only "false" in any letter case disables; an unset property or any other value leaves
        // the feature enabled.
        return !"false".equalsIgnoreCase(System.getProperty(property));
    }
}
