/*
 * Checks the handshake transcript hash, which gathers message bytes before the protocol version is
 * known and digests them once selectEngine picks an engine for a version and hash algorithm. Bytes
 * come in two ways: queued, waiting to be flushed in order, or given through an updateFlushed
 * call, which in these tests always lands after the bytes already queued. The TLS 1.2 engine also
 * keeps the raw messages for snapshot, while the TLS 1.3 engine refuses it. Expected digests are
 * computed separately with MessageDigest over the same messages joined in order.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.Hellos.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HandshakeHashTest {
    private static final ProtocolParameters SHA256 = new ProtocolParameters(ProtocolParameters.HashAlg.SHA256);
    private static final ProtocolParameters SHA384 = new ProtocolParameters(ProtocolParameters.HashAlg.SHA384);
    /**
     * Each message is a type byte and a three-byte body length, followed by the body; HELLO has
     * type 1 and a two-byte body.
     */
    private static final byte[] HELLO = bytes(1, 0, 0, 2, 3, 3);
    private static final byte[] ANSWER = bytes(2, 0, 0, 1, 4);
    private static final byte[] FINISHED = bytes(20, 0, 0, 0);

    /**
     * Reference digest: the standard digest of the messages fed one after another.
     */
    private static byte[] digestOf(String algorithm, byte[]... messages) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        for (byte[] message : messages) {
            digest.update(message);
        }
        return digest.digest();
    }

    @Test
    void transcriptCollectedBeforeTheVersionIsDigestedByItsEngine() throws Exception {
        HandshakeHash hash = new HandshakeHash();
        // Queued bytes still come before the flushed ANSWER in the digest, as the expected value
        // shows.
        hash.queueData(HELLO);
        hash.updateFlushed(ANSWER);
        // Selecting the engine digests everything gathered so far.
        hash.selectEngine(ProtocolVersion.TLS13, SHA256);
        assertArrayEquals(digestOf("SHA-256", HELLO, ANSWER), hash.digest());
        hash.updateFlushed(FINISHED);
        assertArrayEquals(digestOf("SHA-256", HELLO, ANSWER, FINISHED), hash.digest());
        // The TLS 1.3 engine keeps no copy of the messages.
        assertThrows(UnsupportedOperationException.class, hash::snapshot);
    }

    @Test
    void tls12EngineDigestsAndKeepsTheMessages() throws Exception {
        HandshakeHash hash = new HandshakeHash();
        hash.updateFlushed(HELLO);
        hash.selectEngine(ProtocolVersion.TLS12, SHA384);
        hash.queueBuffer(ByteBuffer.wrap(ANSWER));
        // Offset 1 and length 4 pick out 20, 0, 0, 0, the FINISHED message, dropping the 9 on each
        // side.
        hash.updateFlushedRange(bytes(9, 20, 0, 0, 0, 9), 1, 4);
        assertArrayEquals(digestOf("SHA-384", HELLO, ANSWER, FINISHED), hash.digest());
        assertArrayEquals(concat(HELLO, ANSWER, FINISHED), hash.snapshot());
    }

    @Test
    void buffersAreReadFromTheirPositionAndLeftWhereTheyWere() {
        HandshakeHash hash = new HandshakeHash();
        // Positioned at 2 so that the two leading bytes of 7 are not read.
        ByteBuffer heap = ByteBuffer.wrap(concat(bytes(7, 7), HELLO)).position(2);
        // After flip, the direct buffer holds ANSWER plus a trailing 9, with position 0 and limit
        // 6.
        ByteBuffer direct = ByteBuffer.allocateDirect(ANSWER.length + 1).put(ANSWER).put((byte) 9).flip();
        // queueSlice takes only the given count from the position, so the trailing 9 of the direct
        // buffer is left out of its slice.
        hash.queueSlice(heap, HELLO.length);
        hash.queueSlice(direct, ANSWER.length);
        // updateFlushedBuffer reads from position to limit, so the 9 does get in this time, after
        // both queued slices.
        hash.updateFlushedBuffer(heap);
        hash.updateFlushedBuffer(direct);
        // Positions are unchanged after reading, so the caller can read the same bytes again.
        assertEquals(2, heap.position());
        assertEquals(0, direct.position());
        assertArrayEquals(concat(HELLO, ANSWER, HELLO, ANSWER, bytes(9)), hash.snapshot());
    }

    @Test
    void copyResetAndSelectingTwice() throws Exception {
        HandshakeHash hash = new HandshakeHash();
        hash.updateFlushed(HELLO);
        hash.queueData(ANSWER);
        // The copy carries both the flushed HELLO and the still-queued ANSWER.
        HandshakeHash copy = hash.copy();
        // Later input to the original does not reach the copy.
        hash.updateFlushed(FINISHED);
        copy.flushAll();
        assertArrayEquals(concat(HELLO, ANSWER), copy.snapshot());

        hash.selectEngine(ProtocolVersion.TLS12, SHA256);
        // Once an engine is chosen, neither copying nor choosing again is allowed.
        assertThrows(IllegalStateException.class, hash::copy);
        assertThrows(IllegalStateException.class, () -> hash.selectEngine(ProtocolVersion.TLS12, SHA256));
        // reset drops all earlier data, so the next digest covers FINISHED only.
        hash.reset();
        hash.queueData(FINISHED);
        hash.selectEngine(ProtocolVersion.TLS13, SHA256);
        hash.flushAll();
        assertArrayEquals(digestOf("SHA-256", FINISHED), hash.digest());
    }

    @Test
    void queueOrderRules() {
        HandshakeHash hash = new HandshakeHash();
        hash.queueData(HELLO);
        hash.queueData(ANSWER);
        hash.flushOne();
        // This second flushOne adds nothing; only HELLO has been flushed.
        hash.flushOne();
        assertArrayEquals(HELLO, hash.snapshot());
        // The first clearFlagOrFlushOne after the flushOne calls flushes nothing; the next one
        // flushes ANSWER.
        hash.clearFlagOrFlushOne();
        assertArrayEquals(HELLO, hash.snapshot());
        hash.clearFlagOrFlushOne();
        assertArrayEquals(concat(HELLO, ANSWER), hash.snapshot());

        hash.queueData(ANSWER);
        hash.queueData(FINISHED);
        // pushData puts HELLO ahead of the queued ANSWER and FINISHED.
        hash.pushData(HELLO);
        // popData takes the last queued message, so FINISHED never reaches the transcript.
        assertArrayEquals(FINISHED, hash.popData());
        hash.flushAll();
        assertArrayEquals(concat(HELLO, ANSWER, HELLO, ANSWER), hash.snapshot());
    }

    @Test
    void onlyHelloRequestIsAHelloRequest() {
        HandshakeHash hash = new HandshakeHash();
        // The check is made on the message type id.
        assertFalse(hash.isNotHelloRequest(HandshakeType.HELLO_REQUEST.id));
        assertTrue(hash.isNotHelloRequest(HandshakeType.CLIENT_HELLO.id));
    }

    /**
     * Grows the result once per part and copies that part onto its end.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] result = new byte[0];
        for (byte[] part : parts) {
            int at = result.length;
            result = Arrays.copyOf(result, at + part.length);
            System.arraycopy(part, 0, result, at, part.length);
        }
        return result;
    }
}
