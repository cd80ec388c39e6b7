/*
 * Tests DualDigestSignature as a caller would use it: a signer and a verifier of the same
 * algorithm are initialized with the two halves of a key pair, fed the same bytes, and checked
 * through sign and verify. The cases cover split updates, a tampered input, signing with a
 * supplied SecureRandom for RSA and ECDSA, and RSASSA-PSS with explicit parameters. They also
 * cover the MD5 plus SHA-1 mode over NONEwithRSA, signatures read from an offset inside a larger
 * array, and refusal of null keys and unknown algorithms.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.jupiter.api.Test;

class DualDigestSignatureTest {
    private static final byte[] HANDSHAKE = "client hello, server hello".getBytes();
    /**
     * Key pairs are generated once per class, with the providers' default sizes, and shared by all
     * tests.
     */
    private static final KeyPair RSA = generate("RSA");
    private static final KeyPair EC = generate("EC");

    /**
     * Turns the checked lookup failure into an AssertionError so it can be called from the static
     * field initializers.
     */
    private static KeyPair generate(String algorithm) {
        try {
            return KeyPairGenerator.getInstance(algorithm).generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static DualDigestSignature verifier(String algorithm, KeyPair keys, byte[] data) throws Exception {
        DualDigestSignature verifier = new DualDigestSignature(algorithm);
        verifier.initVerify(keys.getPublic());
        verifier.update(data);
        return verifier;
    }

    /**
     * Sets the dual-digest flag and supplies MD5 and SHA-1 digests on a NONEwithRSA instance; the
     * test builds both its signer and its verifier this way.
     */
    private static DualDigestSignature dualDigestRsa() throws Exception {
        DualDigestSignature instance = new DualDigestSignature("NONEwithRSA");
        instance.dualDigest = true;
        instance.setDigests(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
        return instance;
    }

    @Test
    void signedDataVerifies() throws Exception {
        DualDigestSignature signer = new DualDigestSignature("SHA256withRSA");
        signer.initSign(RSA.getPrivate());
        // The input is fed as bytes 0 to 5, then byte 6 alone, then the rest, while the verifier
        // gets it in one update. Passing shows that the three update forms add up to the same
        // input.
        signer.update(HANDSHAKE, 0, 6);
        signer.update(HANDSHAKE[6]);
        signer.update(HANDSHAKE, 7, HANDSHAKE.length - 7);
        byte[] signature = signer.sign();
        assertTrue(verifier("SHA256withRSA", RSA, HANDSHAKE).verify(signature));
        byte[] tampered = HANDSHAKE.clone();
        // Flipping the lowest bit of the first byte must make the same signature fail.
        tampered[0] ^= 1;
        assertFalse(verifier("SHA256withRSA", RSA, tampered).verify(signature));
    }

    @Test
    void signingWithARandomVerifiesForRsaAndEcdsa() throws Exception {
        for (String algorithm : new String[] {"SHA256withRSA", "SHA256withECDSA"}) {
            // Each algorithm gets the key type it needs, and the algorithm name is the assertion
            // message, telling which one failed.
            KeyPair keys = algorithm.endsWith("RSA") ? RSA : EC;
            DualDigestSignature signer = new DualDigestSignature(algorithm);
            signer.initSignWithRandom(keys.getPrivate(), new SecureRandom());
            signer.update(HANDSHAKE);
            assertTrue(verifier(algorithm, keys, HANDSHAKE).verify(signer.sign()), algorithm);
        }
    }

    @Test
    void pssParametersGoThroughTheSignatureAccess() throws Exception {
        // PSS with SHA-256, MGF1 over SHA-256, a 32-byte salt and trailer field 1; the same spec
        // goes to signer and verifier.
        PSSParameterSpec spec = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        DualDigestSignature signer = new DualDigestSignature("RSASSA-PSS");
        signer.initSignWithSpec(RSA.getPrivate(), spec, new SecureRandom());
        signer.update(HANDSHAKE);
        byte[] signature = signer.sign();

        // The signature is copied to offset 3 of an array five bytes longer, leaving two bytes
        // after it, so verify must read from offset 3 for exactly the signature's length.
        byte[] framed = new byte[signature.length + 5];
        System.arraycopy(signature, 0, framed, 3, signature.length);
        DualDigestSignature verifier = new DualDigestSignature("RSASSA-PSS");
        verifier.initVerifyWithSpec(RSA.getPublic(), spec);
        verifier.update(HANDSHAKE);
        assertTrue(verifier.verify(framed, 3, signature.length));
    }

    @Test
    void dualDigestSignatureVerifiesThroughTheOffsetOverload() throws Exception {
        DualDigestSignature signer = dualDigestRsa();
        signer.initSign(RSA.getPrivate());
        signer.update(HANDSHAKE);
        byte[] signature = signer.sign();

        // Here the signature sits at offset 2 with nothing after it.
        byte[] framed = new byte[signature.length + 2];
        System.arraycopy(signature, 0, framed, 2, signature.length);
        DualDigestSignature verifier = dualDigestRsa();
        verifier.initVerify(RSA.getPublic());
        verifier.update(HANDSHAKE);
        assertTrue(verifier.verify(framed, 2, signature.length));
    }

    @Test
    void nullKeysAndUnknownAlgorithmsAreRefused() throws Exception {
        DualDigestSignature signer = new DualDigestSignature("SHA256withRSA");
        // Each of the three sign initializers must reject a null key with InvalidKeyException, and
        // an unknown algorithm must fail already in the constructor.
        assertThrows(InvalidKeyException.class, () -> signer.initSign(null));
        assertThrows(InvalidKeyException.class, () -> signer.initSignWithRandom(null, new SecureRandom()));
        assertThrows(InvalidKeyException.class, () -> signer.initSignWithSpec(null, null, new SecureRandom()));
        assertThrows(NoSuchAlgorithmException.class, () -> new DualDigestSignature("SHA256withNothing"));
    }
}
