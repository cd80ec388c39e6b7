/*
 * Carries the hash algorithm of the negotiated cipher suite; each constant holds its JCA
 * MessageDigest name.
 */
package com.ibm.jsse2;

/*
 * The parameters of the negotiated cipher suite.
 */
final class ProtocolParameters {
    enum HashAlg {
        SHA256("SHA-256"),
        SHA384("SHA-384");

        final String name;

        HashAlg(String name) {
            this.name = name;
        }
    }

    final HashAlg hashAlg;

    ProtocolParameters(HashAlg hashAlg) {
        this.hashAlg = hashAlg;
    }
}
