/*
 * Keeps a running hash of handshake messages, with bytes either queued for later or fed straight
 * into a hash engine. It starts with a DeferredDigest that only stores raw bytes. selectEngine
 * then swaps in one of four engines chosen by protocol version and replays the stored bytes into
 * it. Each engine clones cloneable digests so it can read intermediate results without ending the
 * running hash, and wraps non-cloneable ones in BufferingDigest, which stores every byte and
 * rehashes them on demand. The finishing methods cast the engine to one concrete type, so they
 * only work with the matching selected engine.
 */
package com.ibm.jsse2;

import com.ibm.security.util.MessageDigestSpi2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedList;

import javax.crypto.SecretKey;

final class HandshakeHash {

    /**
     * Shared by every engine: update appends bytes, digest returns the hash so far, and snapshot
     * returns the raw bytes hashed so far; some engines throw from digest or from snapshot.
     */
    interface HashEngine {
        void update(byte[] data, int offset, int length);
        byte[] digest();
        byte[] snapshot();
    }

    /**
     * Wraps a MessageDigest whose state can be cloned, so the running hash can be read without
     * finishing it.
     */
    static final class CloneableDigest implements HashEngine {
        private final MessageDigest delegate;

        CloneableDigest(MessageDigest messageDigest) {
            this.delegate = messageDigest;
        }

        public void update(byte[] data, int offset, int length) {
            this.delegate.update(data, offset, length);
        }

        public byte[] digest() {
            try {
                // Digesting a clone leaves the delegate's state intact, so more bytes can follow
                // and digest can be called again; if cloning fails, an empty array comes back
                // instead.
                return ((MessageDigest) this.delegate.clone()).digest();
            } catch (CloneNotSupportedException e) {
                return new byte[0];
            }
        }

        public byte[] snapshot() {
            // This engine keeps no raw bytes, so it has nothing to return.
            throw new UnsupportedOperationException("");
        }
    }

    // Collects handshake bytes until the protocol version decides which engine to use.
    private static final class DeferredDigest implements HashEngine {
        /**
         * Holds every byte written before selectEngine, which reads this stream directly to replay
         * it into the new engine.
         */
        private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        DeferredDigest() {
        }

        public void update(byte[] data, int offset, int length) {
            this.bos.write(data, offset, length);
        }

        public byte[] digest() {
            // No algorithm is chosen yet, so no hash can be produced before selectEngine.
            throw new IllegalStateException("");
        }

        public byte[] snapshot() {
            return this.bos.toByteArray();
        }

        /**
         * Used by HandshakeHash.copy; the new instance gets its own stream with the same bytes, so
         * later updates to one do not reach the other.
         */
        DeferredDigest copy() {
            DeferredDigest result = new DeferredDigest();
            try {
                this.bos.writeTo(result.bos);
                return result;
            } catch (IOException e) {
                throw new RuntimeException("");
            }
        }
    }

    /**
     * Hashes with the single algorithm named in params and also keeps the raw bytes, so snapshot
     * works.
     */
    static final class ReplayingDigest implements HashEngine {
        private final HashEngine delegate;
        private final ByteArrayOutputStream history;

        ReplayingDigest(ProtocolParameters params) {
            MessageDigest messageDigest = DigestFactory.getDigest(params.hashAlg.name);
            // A cloneable digest stores no bytes itself, so a separate history records them;
            // otherwise BufferingDigest already records them, and history stays null so the bytes
            // are not stored twice.
            if (messageDigest instanceof Cloneable) {
                this.delegate = new CloneableDigest(messageDigest);
                this.history = new ByteArrayOutputStream();
                return;
            }
            this.delegate = new BufferingDigest(messageDigest);
            this.history = null;
        }

        public void update(byte[] data, int offset, int length) {
            this.delegate.update(data, offset, length);
            if (this.history != null) {
                this.history.write(data, offset, length);
            }
        }

        public byte[] digest() {
            return this.delegate.digest();
        }

        public byte[] snapshot() {
            if (this.history != null) {
                return this.history.toByteArray();
            }
            return this.delegate.snapshot();
        }
    }

    /**
     * One-algorithm engine without snapshot support; it picks CloneableDigest or BufferingDigest
     * the same way ReplayingDigest does.
     */
    static final class SingleDigest implements HashEngine {
        private final HashEngine delegate;

        SingleDigest(ProtocolParameters params) {
            MessageDigest messageDigest = DigestFactory.getDigest(params.hashAlg.name);
            if (messageDigest instanceof Cloneable) {
                this.delegate = new CloneableDigest(messageDigest);
            } else {
                this.delegate = new BufferingDigest(messageDigest);
            }
        }

        public void update(byte[] data, int offset, int length) {
            this.delegate.update(data, offset, length);
        }

        public byte[] digest() {
            return this.delegate.digest();
        }

        public byte[] snapshot() {
            throw new UnsupportedOperationException("");
        }
    }

    static final class CombinedDigest implements HashEngine {
        private final HashEngine md5;
        private final ByteArrayOutputStream history;
        private final HashEngine sha1;

        CombinedDigest(ProtocolParameters params) {
            MessageDigest md5Digest = DigestFactory.getDigest("");
            MessageDigest sha1Digest = DigestFactory.getDigest("");
            // Set when either digest is not cloneable; then at least one BufferingDigest already
            // stores the bytes, so history is left null.
            boolean requiresBuffering = false;
            if (md5Digest instanceof Cloneable) {
                this.md5 = new CloneableDigest(md5Digest);
            } else {
                requiresBuffering = true;
                this.md5 = new BufferingDigest(md5Digest);
            }
            if (sha1Digest instanceof Cloneable) {
                this.sha1 = new CloneableDigest(sha1Digest);
            } else {
                requiresBuffering = true;
                this.sha1 = new BufferingDigest(sha1Digest);
            }
            if (requiresBuffering) {
                this.history = null;
            } else {
                this.history = new ByteArrayOutputStream();
            }
        }

        public void update(byte[] data, int offset, int length) {
            this.md5.update(data, offset, length);
            this.sha1.update(data, offset, length);
            if (this.history != null) {
                this.history.write(data, offset, length);
            }
        }

        public byte[] digest() {
            // The result is 36 bytes: bytes 0–15 come from md5's digest and bytes 16–35 from
            // sha1's, so each must return at least that many bytes.
            byte[] result = new byte[36];
            System.arraycopy(this.md5.digest(), 0, result, 0, 16);
            System.arraycopy(this.sha1.digest(), 0, result, 16, 20);
            return result;
        }

        byte[] digestNamed(String label) {
            // A label matching the constant returns both hashes concatenated; any other label
            // returns only sha1's digest.
            if ("".equalsIgnoreCase(label)) {
                return digest();
            }
            return this.sha1.digest();
        }

        public byte[] snapshot() {
            if (this.history != null) {
                return this.history.toByteArray();
            }
            // When history is null, one of the engines is buffering; md5 is checked first,
            // otherwise sha1 must hold the bytes.
            if (this.md5 instanceof BufferingDigest) {
                return this.md5.snapshot();
            }
            return this.sha1.snapshot();
        }
    }

    /**
     * Stores all input and hashes it in one pass on each digest call, for digests that cannot be
     * cloned.
     */
    static final class BufferingDigest implements HashEngine {
        private final MessageDigest digest;
        private final ByteArrayOutputStream history = new ByteArrayOutputStream();

        BufferingDigest(MessageDigest messageDigest) {
            this.digest = messageDigest;
        }

        public void update(byte[] data, int offset, int length) {
            // The MessageDigest is not touched here; every byte waits in history until digest is
            // called.
            this.history.write(data, offset, length);
        }

        public byte[] digest() {
            byte[] input = this.history.toByteArray();
            // reset discards earlier state so each call hashes exactly the stored bytes; repeated
            // calls give the same result until more bytes arrive.
            this.digest.reset();
            return this.digest.digest(input);
        }

        public byte[] snapshot() {
            return this.history.toByteArray();
        }
    }

    /**
     * Keeps two running hashes like CombinedDigest, and also derives keyed finish values by mixing
     * a secret and fixed pads into copies of both digests.
     */
    static final class SSL30Digest implements HashEngine {
        private static final byte[] clientSender;
        private static final byte[] serverSender;
        static final byte[] md5InnerPad;
        static final byte[] md5OuterPad;
        static final byte[] sha1InnerPad;
        static final byte[] sha1OuterPad;
        /**
         * Kept apart from the engines so md5Copy and sha1Copy can clone the live state when the
         * digest is cloneable.
         */
        private final MessageDigest md5Base;
        private final MessageDigest sha1Base;
        private final HashEngine md5Engine;
        private final HashEngine sha1Engine;
        private final ByteArrayOutputStream transcript;

        SSL30Digest(ProtocolParameters params) {
            this.md5Base = DigestFactory.getDigest("");
            this.sha1Base = DigestFactory.getDigest("");
            boolean requiresBuffering = false;
            if (this.md5Base instanceof Cloneable) {
                this.md5Engine = new CloneableDigest(this.md5Base);
            } else {
                requiresBuffering = true;
                this.md5Engine = new BufferingDigest(this.md5Base);
            }
            if (this.sha1Base instanceof Cloneable) {
                this.sha1Engine = new CloneableDigest(this.sha1Base);
            } else {
                requiresBuffering = true;
                this.sha1Engine = new BufferingDigest(this.sha1Base);
            }
            if (requiresBuffering) {
                this.transcript = null;
            } else {
                this.transcript = new ByteArrayOutputStream();
            }
        }

        public void update(byte[] data, int offset, int length) {
            this.md5Engine.update(data, offset, length);
            this.sha1Engine.update(data, offset, length);
            if (this.transcript != null) {
                this.transcript.write(data, offset, length);
            }
        }

        public byte[] digest() {
            byte[] result = new byte[36];
            System.arraycopy(this.md5Engine.digest(), 0, result, 0, 16);
            System.arraycopy(this.sha1Engine.digest(), 0, result, 16, 20);
            return result;
        }

        public byte[] snapshot() {
            if (this.transcript != null) {
                return this.transcript.toByteArray();
            }
            if (this.md5Engine instanceof BufferingDigest) {
                return this.md5Engine.snapshot();
            }
            return this.sha1Engine.snapshot();
        }

        /**
         * Works on copies so the running hashes stay usable; isClient picks the sender bytes,
         * which go in before the keyed step, and the 36-byte output is laid out as in digest.
         */
        byte[] finishSender(boolean isClient, SecretKey secret) {
            MessageDigest md5Copy = md5Copy();
            MessageDigest sha1Copy = sha1Copy();
            if (isClient) {
                md5Copy.update(clientSender);
                sha1Copy.update(clientSender);
            } else {
                md5Copy.update(serverSender);
                sha1Copy.update(serverSender);
            }
            hmacUpdate(md5Copy, md5InnerPad, md5OuterPad, secret);
            hmacUpdate(sha1Copy, sha1InnerPad, sha1OuterPad, secret);
            byte[] result = new byte[36];
            System.arraycopy(md5Copy.digest(), 0, result, 0, 16);
            System.arraycopy(sha1Copy.digest(), 0, result, 16, 20);
            return result;
        }

        byte[] finishLabel(String label, SecretKey secret) {
            // The matching label gives both keyed values concatenated; any other label gives only
            // the keyed sha1 value; no sender bytes are added in either case.
            if ("".equalsIgnoreCase(label)) {
                MessageDigest md5Copy = md5Copy();
                MessageDigest sha1Copy = sha1Copy();
                hmacUpdate(md5Copy, md5InnerPad, md5OuterPad, secret);
                hmacUpdate(sha1Copy, sha1InnerPad, sha1OuterPad, secret);
                byte[] result = new byte[36];
                System.arraycopy(md5Copy.digest(), 0, result, 0, 16);
                System.arraycopy(sha1Copy.digest(), 0, result, 16, 20);
                return result;
            }
            MessageDigest sha1Copy = sha1Copy();
            hmacUpdate(sha1Copy, sha1InnerPad, sha1OuterPad, secret);
            return sha1Copy.digest();
        }

        /**
         * For example, pad(54, 48) returns 48 bytes, each set to 54.
         */
        private static byte[] pad(int fill, int size) {
            byte[] result = new byte[size];
            Arrays.fill(result, (byte) fill);
            return result;
        }

        private MessageDigest md5Copy() {
            // When cloneable, md5Base is the same object md5Engine updates, so its clone carries
            // every byte hashed so far.
            if (this.md5Base instanceof Cloneable) {
                try {
                    return (MessageDigest) this.md5Base.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException("");
                }
            }
            // Non-cloneable digest: rebuild the state from the recorded transcript
            MessageDigest result = DigestFactory.getDigest("");
            // A fresh digest fed the bytes that BufferingDigest stored reaches the same state as
            // the running hash.
            result.update(this.md5Engine.snapshot());
            return result;
        }

        private MessageDigest sha1Copy() {
            if (this.sha1Base instanceof Cloneable) {
                try {
                    return (MessageDigest) this.sha1Base.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException("");
                }
            }
            // Same rebuild path as md5Copy, for the sha1 pair.
            MessageDigest result = DigestFactory.getDigest("");
            result.update(this.sha1Engine.snapshot());
            return result;
        }

        private static void hmacUpdate(MessageDigest digest, byte[] inner, byte[] outer, SecretKey secret) {
            // A key in the matching format exposes its bytes, which are hashed directly; any other
            // key goes through updateWithKey.
            byte[] keyBytes = "".equals(secret.getFormat()) ? secret.getEncoded() : null;
            if (keyBytes != null) {
                digest.update(keyBytes);
            } else {
                updateWithKey(digest, secret);
            }
            digest.update(inner);
            // digest() finishes the inner round and resets the MessageDigest, so the second round
            // starts fresh with key, outer pad, then the inner result; the caller takes the final
            // digest.
            byte[] intermediate = digest.digest();
            if (keyBytes != null) {
                digest.update(keyBytes);
            } else {
                updateWithKey(digest, secret);
            }
            digest.update(outer);
            digest.update(intermediate);
        }

        private static void updateWithKey(MessageDigest digest, SecretKey key) {
            try {
                // Only a MessageDigestSpi2 can take a key object without its bytes; any other
                // digest, or a failure inside engineUpdate, ends in a RuntimeException.
                if (digest instanceof MessageDigestSpi2) {
                    ((MessageDigestSpi2) digest).engineUpdate(key);
                } else {
                    throw new Exception("");
                }
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
        }

        static {
            // The md5 pads are 48 bytes and the sha1 pads 40; inner pads are filled with 54 and
            // outer pads with 92.
            md5InnerPad = pad(54, 48);
            md5OuterPad = pad(92, 48);
            sha1InnerPad = pad(54, 40);
            sha1OuterPad = pad(92, 40);
            clientSender = new byte[0];
            serverSender = new byte[0];
        }
    }

    /**
     * Starts deferred and returns to that state on reset; copy only works in this state.
     */
    private HashEngine engine = new DeferredDigest();
    /**
     * Copies of messages not yet hashed; they reach the engine only through the flush methods or
     * the updateFlushed methods.
     */
    private LinkedList<byte[]> pending = new LinkedList<>();
    /**
     * Set by flushOne; it turns later flushOne calls into no-ops and makes the next
     * clearFlagOrFlushOne only clear it.
     */
    private boolean flushed = false;

    void selectEngine(ProtocolVersion version, ProtocolParameters params) {
        // An engine can be chosen only once per reset; a second call throws.
        if (!(this.engine instanceof DeferredDigest)) {
            throw new IllegalStateException("");
        }
        DeferredDigest pendingDigest = (DeferredDigest) this.engine;
        // The version checks run in this order, and SSL30Digest is used when none match; the
        // pending queue is left untouched.
        if (version.usesSingleHash()) {
            this.engine = new SingleDigest(params);
        } else if (version.usesReplayableHash()) {
            this.engine = new ReplayingDigest(params);
        } else if (version.usesMd5Sha1Hash()) {
            this.engine = new CombinedDigest(params);
        } else {
            this.engine = new SSL30Digest(params);
        }
        // Replay everything collected before the engine was chosen
        byte[] buffered = pendingDigest.bos.toByteArray();
        if (buffered.length != 0) {
            this.engine.update(buffered, 0, buffered.length);
        }
    }

    HandshakeHash copy() {
        // Any other engine cannot be copied and throws; the copy gets its own stream and list,
        // though the list holds the same queued arrays.
        if (this.engine instanceof DeferredDigest) {
            HandshakeHash clone = new HandshakeHash();
            clone.engine = ((DeferredDigest) this.engine).copy();
            clone.pending = new LinkedList<>(this.pending);
            clone.flushed = this.flushed;
            return clone;
        }
        throw new IllegalStateException("");
    }

    void queueData(byte[] input) {
        // A copy is queued, so later changes to the caller's array do not change what is hashed.
        this.pending.add(Arrays.copyOf(input, input.length));
    }

    void queueSlice(ByteBuffer buffer, int length) {
        if (buffer.hasArray()) {
            // Either path leaves the caller's position unchanged; e.g. position 5, arrayOffset 3,
            // length 10 copies backing-array indices 8 through 17.
            int start = buffer.position() + buffer.arrayOffset();
            this.pending.add(Arrays.copyOfRange(buffer.array(), start, start + length));
            return;
        }
        int saved = buffer.position();
        byte[] scratch = new byte[length];
        buffer.get(scratch);
        buffer.position(saved);
        this.pending.add(scratch);
    }

    void queueBuffer(ByteBuffer buffer) {
        queueSlice(buffer, buffer.remaining());
    }

    void pushData(byte[] input) {
        // push adds at the head, so this message is hashed before everything already queued.
        this.pending.push(Arrays.copyOf(input, input.length));
    }

    byte[] popData() {
        // Removes from the tail, the most recently queued message, and throws
        // NoSuchElementException when the queue is empty.
        return this.pending.removeLast();
    }

    void updateFlushed(byte[] input) {
        // Everything queued is hashed before the new bytes, so the hashed order matches the queued
        // order.
        flushAll();
        this.engine.update(input, 0, input.length);
    }

    void updateFlushedRange(byte[] input, int offset, int length) {
        flushAll();
        this.engine.update(input, offset, length);
    }

    void updateFlushedBuffer(ByteBuffer buffer) {
        flushAll();
        if (buffer.hasArray()) {
            // Reads the remaining bytes straight from the backing array; the buffer's position is
            // not advanced, as in the copy path below.
            this.engine.update(buffer.array(), buffer.position() + buffer.arrayOffset(), buffer.remaining());
            return;
        }
        int saved = buffer.position();
        byte[] scratch = new byte[buffer.remaining()];
        buffer.get(scratch);
        buffer.position(saved);
        this.engine.update(scratch, 0, scratch.length);
    }

    // Feeds the oldest queued message once; later calls do nothing until the flag is cleared.
    void flushOne() {
        // E.g. with queue [A, B]: flushOne hashes A and sets the flag, clearFlagOrFlushOne then
        // only clears it, and a second clearFlagOrFlushOne hashes B.
        if (!this.flushed && this.pending.size() != 0) {
            byte[] next = this.pending.remove();
            this.engine.update(next, 0, next.length);
            this.flushed = true;
        }
    }

    void clearFlagOrFlushOne() {
        // A set flag means flushOne already hashed a message, so this call only clears the flag.
        if (this.flushed) {
            this.flushed = false;
        } else if (this.pending.size() != 0) {
            byte[] next = this.pending.remove();
            this.engine.update(next, 0, next.length);
        }
    }

    void flushAll() {
        while (this.pending.size() != 0) {
            byte[] next = this.pending.remove();
            this.engine.update(next, 0, next.length);
        }
        // The flag is cleared even when the queue was already empty.
        this.flushed = false;
    }

    byte[] digest() {
        // Throws IllegalStateException from DeferredDigest if no engine has been selected.
        return this.engine.digest();
    }

    void reset() {
        this.engine = new DeferredDigest();
        this.pending = new LinkedList<>();
        this.flushed = false;
    }

    byte[] snapshot() {
        // For DeferredDigest this returns the buffered bytes; SingleDigest and CloneableDigest
        // throw.
        return this.engine.snapshot();
    }

    byte[] finishNamed(String label) {
        // Throws ClassCastException unless the selected engine is a CombinedDigest; the next two
        // methods need an SSL30Digest.
        return ((CombinedDigest) this.engine).digestNamed(label);
    }

    byte[] finishPrf(String label, SecretKey secret) {
        return ((SSL30Digest) this.engine).finishLabel(label, secret);
    }

    byte[] finishVerify(boolean isClient, SecretKey secret) {
        return ((SSL30Digest) this.engine).finishSender(isClient, secret);
    }

    public boolean isNotHelloRequest(byte msgType) {
        // Returns true for every message type except HELLO_REQUEST.
        return msgType != HandshakeType.HELLO_REQUEST.id;
    }
}
