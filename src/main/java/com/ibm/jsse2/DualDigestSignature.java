/*
 * Wraps a java.security.Signature so callers can sign or verify either by feeding data straight to
 * it or, in dual-digest mode, by hashing the data through two MessageDigests and handing the
 * Signature only their concatenated 36-byte result. The constructor picks the mode by comparing
 * the algorithm name with one entry of the strings table, which the static initializer builds by
 * running each literal through decode. Each init method resets the digests when needed before
 * initializing the Signature. Update calls then feed data, and sign or verify finishes the
 * exchange, with digestReset tracking whether the digests hold unfinished input.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import jdk.internal.access.SharedSecrets;

final class DualDigestSignature {
    /**
     * Message and name fragments looked up by index, filled once by the static initializer and
     * read by the constructor, the logging and the exception messages.
     */
    private static final String[] strings;

    private Signature signature;
    /**
     * Set only by the constructor; when true, update never touches signature and the two digests
     * carry the data instead.
     */
    boolean dualDigest = false;
    private MessageDigest firstDigest;
    private MessageDigest secondDigest;
    /**
     * True while both digests are known to hold no data; update clears it, while resetDigests and
     * computeDualDigest set it again.
     */
    private boolean digestReset;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles by position; for example index 6 gives 6 % 5 = 1 and uses 92.
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded values share one String instance.
        return new String(chars).intern();
    }

    DualDigestSignature(String algorithm)
            throws NoSuchAlgorithmException {
        // The Signature is fetched in both modes; in dual-digest mode it signs the digest output
        // instead of the raw data.
        signature = DigestFactory.getSignature(algorithm);
        if (algorithm.equals(strings[17])) {
            dualDigest = true;
            firstDigest = DigestFactory.getMD5();
            secondDigest = DigestFactory.getSHA();
            // Freshly obtained digests hold no data, so they start marked as reset.
            digestReset = true;
        }
    }

    /**
     * Swaps in caller-supplied digests; digestReset is left as it was.
     */
    void setDigests(MessageDigest firstDigest, MessageDigest secondDigest) {
        this.firstDigest = firstDigest;
        this.secondDigest = secondDigest;
    }

    private void resetDigests() {
        // Skips the work when nothing was fed since the last reset or digest computation.
        if (!digestReset) {
            firstDigest.reset();
            secondDigest.reset();
            digestReset = true;
        }
    }

    void initVerify(PublicKey publicKey)
            throws InvalidKeyException {
        if (dualDigest) {
            // Clears data left from an earlier unfinished exchange so it cannot leak into this
            // verification.
            resetDigests();
        }
        try {
            signature.initVerify(publicKey);
            if (SSLLogger.isOn
                    && SSLLogger.isOn(strings[16])) {
                SSLLogger.finest(strings[14]
                        + publicKey.getAlgorithm() + strings[15]
                        + signature.getProvider());
            }
        } catch (InvalidKeyException e) {
            throw e;
        }
    }

    void initVerifyWithSpec(PublicKey publicKey,
                                   AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (dualDigest) {
            resetDigests();
        }
        // The internal shared-secrets access applies the parameter spec as part of initialization,
        // which the public Signature API offers in no single call.
        SharedSecrets.getJavaSecuritySignatureAccess()
                .initVerify(signature, publicKey, params);
    }

    void initSign(PrivateKey privateKey)
            throws InvalidKeyException {
        // A null key is rejected before any digest reset or Signature change.
        if (privateKey == null) {
            throw new InvalidKeyException(strings[11]);

        }

        if (dualDigest) {
            resetDigests();
        }

        try {
            signature.initSign(privateKey);
            if (SSLLogger.isOn
                    && SSLLogger.isOn(strings[10])) {
                SSLLogger.finest(strings[13]
                        + privateKey.getAlgorithm() + strings[12]
                        + signature.getProvider());
            }
        } catch (ProviderException pe_doh) {
            // Rewraps a provider failure with the algorithm and provider name in the message,
            // keeping the original as cause.
            throw new ProviderException(strings[8]
                    + signature.getAlgorithm() + strings[7] +
                    signature.getProvider().getName() +
                    strings[9], pe_doh);
        }
    }

    void initSignWithRandom(PrivateKey privateKey, SecureRandom random)
            throws InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(strings[1]);
        }
        if (dualDigest) {
            resetDigests();
        }
        try {
            // Same as initSign, but the supplied SecureRandom goes to the Signature.
            signature.initSign(privateKey, random);
            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(strings[3])) {
                    SSLLogger.finest(strings[6]
                            + privateKey.getAlgorithm()
                            + strings[0]
                            + signature.getProvider());
                }
            }
        } catch (ProviderException pe_doh) {
            throw new ProviderException(strings[4]
                    + signature.getAlgorithm() + strings[5] +
                    signature.getProvider().getName() +
                    strings[2], pe_doh);
        }
    }

    void initSignWithSpec(PrivateKey privateKey,
                                 AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (privateKey == null) {
            // As in the other sign paths, a null key fails before any state changes.
            throw new InvalidKeyException(strings[18]);
        }
        if (dualDigest) {
            resetDigests();
        }
        SharedSecrets.getJavaSecuritySignatureAccess()
                .initSign(signature, privateKey, params, random);
    }

    void update(byte b) throws SignatureException {
        if (dualDigest) {
            // Marking the digests dirty makes the next init call reset them.
            digestReset = false;
            firstDigest.update(b);
            secondDigest.update(b);
        } else {
            signature.update(b);
        }
    }

    void update(byte[] data) throws SignatureException {
        // Covers the whole array; a null array throws NullPointerException at data.length.
        update(data, 0, data.length);
    }

    void update(byte[] data, int ofs, int len) throws SignatureException {
        if (dualDigest) {
            digestReset = false;
            firstDigest.update(data, ofs, len);
            secondDigest.update(data, ofs, len);
        } else {
            signature.update(data, ofs, len);
        }
    }

    private byte[] computeDualDigest() throws DigestException {
        if (dualDigest) {
            // The first digest fills bytes 0 to 15 and the second bytes 16 to 35; digest(buf, ofs,
            // len) throws DigestException if a result is longer than its slot.
            byte[] digest = new byte[36];
            firstDigest.digest(digest, 0, 16);
            secondDigest.digest(digest, 16, 20);
            // digest(byte[], int, int) also resets each MessageDigest, so the flag matches their
            // real state.
            digestReset = true;
            return digest;
        } else {
            return null;
        }
    }

    byte[] sign() throws SignatureException {
        if (dualDigest) {
            try {
                // In this mode the 36-byte concatenation is the only data the Signature ever sees.
                signature.update(computeDualDigest());
            } catch (GeneralSecurityException e) {
                // The DigestException is wrapped so callers only have to handle
                // SignatureException.
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        return this.signature.sign();
    }

    boolean verify(byte[] signature) throws SignatureException {
        if (dualDigest) {
            try {
                this.signature.update(computeDualDigest());
            } catch (GeneralSecurityException e) {
                throw (SignatureException) new SignatureException().initCause(e);
            }
        }
        return this.signature.verify(signature, 0, signature.length);
    }


    boolean verify(byte[] signature, int offset, int length)
            throws SignatureException {
        if (dualDigest) {
            // The slice is copied, for example offset 4 and length 128 gives bytes 4 to 131, so
            // the single-array verify can add the dual digest first.
            return verify(Arrays.copyOfRange(signature, offset, offset + length));
        }
        return this.signature.verify(signature, offset, length);
    }

    /**
     * Returns the wrapped Signature itself, so calls made on it change this wrapper's state too.
     */
    Signature getSignature() {
        return signature;
    }

    Provider getProvider() {
        return signature.getProvider();
    }

    void setParameter(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        // Parameters go straight to the Signature; the digests are untouched.
        signature.setParameter(params);
    }

}
