/*
 * Thin lookups of JCA digests and signatures, by standard algorithm name, from the installed
 * providers.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Signature;

/*
 * Looks up the signatures and message digests of the installed JCA providers.
 */
final class DigestFactory {
    private DigestFactory() {
    }

    static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
        return Signature.getInstance(algorithm);
    }

    static MessageDigest getMD5() {
        return getDigest("MD5");
    }

    static MessageDigest getSHA() {
        return getDigest("SHA-1");
    }

    /**
     * A missing digest becomes an unchecked ProviderException, so getMD5 and getSHA need no throws
     * clause, while getSignature lets NoSuchAlgorithmException reach its caller.
     */
    static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }
}
