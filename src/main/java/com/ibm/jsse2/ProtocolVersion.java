/*
 * Lists the versions in ascending order of wire id. SSLExtension compares versions by this
 * declaration order, so the order must stay ascending.
 */
package com.ibm.jsse2;

/*
 * The protocol versions, in order, with their wire ids.
 */
enum ProtocolVersion {
    SSL30(0x0300),
    TLS10(0x0301),
    TLS11(0x0302),
    TLS12(0x0303),
    TLS13(0x0304);

    final int id;

    ProtocolVersion(int id) {
        this.id = id;
    }

    boolean useTLS10PlusSpec() {
        return id >= TLS10.id;
    }

    boolean usesSingleHash() {
        return this == TLS13;
    }

    boolean usesReplayableHash() {
        return this == TLS12;
    }

    boolean usesMd5Sha1Hash() {
        return this == TLS10 || this == TLS11;
    }
}
