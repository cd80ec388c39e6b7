/*
 * Runs server_name end to end between a client and a server context. The client writes its host
 * name into a CLIENT_HELLO, and the server parses and consumes it and matches the name with its
 * SNI matchers. When it has chosen a name, the server answers with an empty server_name, which the
 * client then consumes. Under TLS 1.2 that answer rides in SERVER_HELLO, and under TLS 1.3 in
 * ENCRYPTED_EXTENSIONS. Other tests cover a name no matcher accepts, a server without matchers,
 * resumption of sessions made for a given name, malformed name lists, answers the client did not
 * ask for, and a client whose only version lacks the extension.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.Hellos.CH;
import static com.ibm.jsse2.Hellos.EE;
import static com.ibm.jsse2.Hellos.SH;
import static com.ibm.jsse2.Hellos.assertAlert;
import static com.ibm.jsse2.Hellos.block;
import static com.ibm.jsse2.Hellos.bytes;
import static com.ibm.jsse2.Hellos.client;
import static com.ibm.jsse2.Hellos.consume;
import static com.ibm.jsse2.Hellos.produce;
import static com.ibm.jsse2.Hellos.resuming;
import static com.ibm.jsse2.Hellos.server;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.net.ssl.SNIHostName;

import org.junit.jupiter.api.Test;

class ServerNameExtensionsTest {
    private static final SNIHostName HOST = new SNIHostName("www.example.com");

    @Test
    void serverMatchesTheNameAndTheClientRecordsTheAcknowledgement() throws Exception {
        acknowledged(ProtocolVersion.TLS12, HandshakeType.SERVER_HELLO, SH, SSLExtension.SH_SERVER_NAME);
    }

    @Test
    void tls13CarriesTheAcknowledgementInEncryptedExtensions() throws Exception {
        acknowledged(ProtocolVersion.TLS13, HandshakeType.ENCRYPTED_EXTENSIONS, EE, SSLExtension.EE_SERVER_NAME);
    }

    /**
     * Shared by the two versions, which differ only in the message that carries the server's
     * answer and in its extension.
     */
    private static void acknowledged(ProtocolVersion version, HandshakeType type, SSLExtension[] extensions,
            SSLExtension acknowledgement) throws Exception {
        ClientHandshakeContext client = client(version, "www.example.com", version);
        // The pattern is a regular expression, so the dots are escaped to match only themselves.
        ServerHandshakeContext server = server(version, "www\\.example\\.com");
        // The client's written CLIENT_HELLO is fed straight to the server.
        consume(server, HandshakeType.CLIENT_HELLO, CH, produce(client, HandshakeType.CLIENT_HELLO, CH));
        // The server chose the name because its matcher accepted it.
        assertEquals(HOST, server.requestedServerName);

        byte[] answer = produce(server, type, extensions);
        // A two-byte total length of 4, then id 0 and a data length of 0: an empty server_name.
        assertArrayEquals(bytes(0, 4, 0, 0, 0, 0), answer);
        // The client accepts this empty answer because it produced a server_name earlier, which
        // the refusal tests below show by contrast.
        consume(client, type, extensions, answer);
        assertTrue(client.handshakeExtensions.containsKey(acknowledgement));
        // The client takes the acknowledged name as the requested one.
        assertEquals(HOST, client.requestedServerName);
    }

    @Test
    void theServersMatchersDecideWhatIsAcknowledged() throws Exception {
        // One CLIENT_HELLO is reused for both servers.
        byte[] clientHello = produce(client(ProtocolVersion.TLS12, "www.example.com", ProtocolVersion.TLS12),
                HandshakeType.CLIENT_HELLO, CH);
        ServerHandshakeContext refusing = server(ProtocolVersion.TLS12, "other\\.example\\.com");
        // A matcher that rejects the only name sent makes the server refuse the hello.
        assertAlert(AlertType.UNRECOGNIZED_NAME, () -> consume(refusing, HandshakeType.CLIENT_HELLO, CH, clientHello));

        ServerHandshakeContext unmatched = server(ProtocolVersion.TLS12, null);
        consume(unmatched, HandshakeType.CLIENT_HELLO, CH, clientHello);
        // Without matchers, the server still records the names offered.
        assertEquals(List.of(HOST), unmatched.requestedServerNames);
        assertNull(unmatched.requestedServerName);
        // With no chosen name, the SERVER_HELLO carries no extensions at all, not even the outer
        // length.
        assertEquals(0, produce(unmatched, HandshakeType.SERVER_HELLO, SH).length);
    }

    @Test
    void resumptionKeepsToTheNameTheSessionWasMadeFor() throws Exception {
        byte[] clientHello = produce(client(ProtocolVersion.TLS12, "www.example.com", ProtocolVersion.TLS12),
                HandshakeType.CLIENT_HELLO, CH);
        // The resumable session was made for a different name than the one the client now sends.
        ServerHandshakeContext other = resumingServer(new SNIHostName("other.example.com"));
        consume(other, HandshakeType.CLIENT_HELLO, CH, clientHello);
        // The name mismatch drops both the resumption and the session.
        assertFalse(other.isResumption);
        assertNull(other.resumingSession);

        ServerHandshakeContext same = resumingServer(HOST);
        consume(same, HandshakeType.CLIENT_HELLO, CH, clientHello);
        assertTrue(same.isResumption);
        // On a resumption the server sends no server_name answer, so nothing is written.
        assertEquals(0, produce(same, HandshakeType.SERVER_HELLO, SH).length);

        ClientHandshakeContext client = client(ProtocolVersion.TLS12, "www.example.com", ProtocolVersion.TLS12);
        resuming(client, new SNIHostName("old.example.com"), true);
        ServerHandshakeContext server = server(ProtocolVersion.TLS12, null);
        consume(server, HandshakeType.CLIENT_HELLO, CH, produce(client, HandshakeType.CLIENT_HELLO, CH));
        // When resuming, the client sends the session's name instead of its configured one.
        assertEquals(List.of(new SNIHostName("old.example.com")), server.requestedServerNames);
    }

    private static ServerHandshakeContext resumingServer(SNIHostName sessionName) {
        return resuming(server(ProtocolVersion.TLS12, "www\\.example\\.com"), sessionName, true);
    }

    @Test
    void malformedNameListsAreRefused() {
        // Each list becomes, through block(0, list), the server_name data of an otherwise valid
        // CLIENT_HELLO.
        byte[][] lists = {
            bytes(0, 3, 0, 0, 0),                            // an empty host name
            bytes(0, 10, 0, 0, 2, 'a', 'b', 0, 0, 2, 'c', 'd'), // two host names
            bytes(0, 5, 0, 0, 1, 'a'),                       // a list length past the data
            bytes(0, 4, 0, 0, 5, 'a'),                       // a name length past the data
            bytes(0),                                        // no list length
        };
        for (byte[] list : lists) {
            // Each case gets a new server, so no case sees names recorded by an earlier one.
            ServerHandshakeContext server = server(ProtocolVersion.TLS12, null);
            assertAlert(AlertType.UNEXPECTED_MESSAGE,
                    () -> consume(server, HandshakeType.CLIENT_HELLO, CH, block(0, list)));
        }
    }

    @Test
    void clientRefusesAnAcknowledgementItDidNotAskForOrThatCarriesData() throws Exception {
        ClientHandshakeContext unasked = client(ProtocolVersion.TLS12, "www.example.com", ProtocolVersion.TLS12);
        // This client produced no CLIENT_HELLO, so it never asked for a name, and even an empty
        // answer is refused.
        assertAlert(AlertType.UNEXPECTED_MESSAGE,
                () -> consume(unasked, HandshakeType.SERVER_HELLO, SH, block(0, new byte[0])));

        ClientHandshakeContext asked = client(ProtocolVersion.TLS12, "www.example.com", ProtocolVersion.TLS12);
        // Producing the CLIENT_HELLO makes this client one that asked for a name.
        produce(asked, HandshakeType.CLIENT_HELLO, CH);
        // The answer must be empty; a single data byte is refused.
        assertAlert(AlertType.UNEXPECTED_MESSAGE,
                () -> consume(asked, HandshakeType.SERVER_HELLO, SH, block(0, bytes(0))));
        ClientHandshakeContext asked13 = client(ProtocolVersion.TLS13, "www.example.com", ProtocolVersion.TLS13);
        produce(asked13, HandshakeType.CLIENT_HELLO, CH);
        // The same rule holds for the TLS 1.3 answer in ENCRYPTED_EXTENSIONS.
        assertAlert(AlertType.UNEXPECTED_MESSAGE,
                () -> consume(asked13, HandshakeType.ENCRYPTED_EXTENSIONS, EE, block(0, bytes(0))));
    }

    @Test
    void noNameIsSentWhereNoEnabledVersionHasTheExtension() throws Exception {
        ClientHandshakeContext client = client(ProtocolVersion.SSL30, "www.example.com", ProtocolVersion.SSL30);
        // Neither the name nor the outer length is written, leaving zero bytes.
        assertEquals(0, produce(client, HandshakeType.CLIENT_HELLO, CH).length);
    }
}
