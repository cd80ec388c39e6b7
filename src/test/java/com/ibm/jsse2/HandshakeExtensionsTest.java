/*
 * Checks the extension block of hello messages through each stage: produced from a context,
 * written to bytes, parsed back against the extensions a message may carry, consumed into a
 * context, reproduced after the configuration changes, and turned into text. Each test builds its
 * contexts and raw blocks with the Hellos helpers. The expected bytes come from block, so both
 * sides use the same length-prefixed layout. The tests change static switches on SSLConfiguration
 * and the static SSLLogger.isOn flag, and these are put back after every test so the tests do not
 * depend on their order.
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
import static com.ibm.jsse2.Hellos.parse;
import static com.ibm.jsse2.Hellos.produced;
import static com.ibm.jsse2.Hellos.server;
import static com.ibm.jsse2.Hellos.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.net.ssl.SNIHostName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HandshakeExtensionsTest {
    // The server_name data that names www.example.com.
    private static final byte[] NAME_LIST = bytes(0, 18, 0, 0, 15,
            'w', 'w', 'w', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'c', 'o', 'm');

    @AfterEach
    void restore() {
        // Restores the SSLConfiguration switches that tests such as the consuming one turn off.
        Hellos.resetSwitches();
        // Logging goes back on exactly when the javax.net.debug system property is set, undoing
        // the loop that forces it both ways.
        SSLLogger.isOn = System.getProperty("javax.net.debug") != null;
    }

    @Test
    void producedExtensionsAreWrittenAndParsedBack() throws Exception {
        ClientHandshakeContext client = client(ProtocolVersion.TLS12, "www.example.com", ProtocolVersion.TLS12);
        // These are given in the opposite order to the expected output, so the test shows that the
        // written order does not follow this array.
        SSLExtension[] reversed = {SSLExtension.CH_EXTENDED_MASTER_SECRET, SSLExtension.CH_SERVER_NAME};
        HandshakeExtensions block = produced(client, HandshakeType.CLIENT_HELLO, reversed);
        byte[] written = write(block);
        // The expected total is 30 bytes: a two-byte outer length, then id 0 with its two-byte
        // length and 20 bytes of data (24), then id 23 with an empty body (4).
        assertArrayEquals(block(0, NAME_LIST, 23, new byte[0]), written);
        // The reported length includes the two-byte outer length prefix, since it equals the whole
        // written array.
        assertEquals(written.length, block.getExtensionsLength());

        HandshakeExtensions parsed = parse(server(ProtocolVersion.TLS12, null), HandshakeType.CLIENT_HELLO, CH, written);
        assertArrayEquals(NAME_LIST, parsed.getExtensionData(SSLExtension.CH_SERVER_NAME));
        // An extension with no body parses to an empty array, not null.
        assertArrayEquals(new byte[0], parsed.getExtensionData(SSLExtension.CH_EXTENDED_MASTER_SECRET));
        assertEquals(written.length, parsed.getExtensionsLength());

        ClientHandshakeContext ssl30 = client(ProtocolVersion.SSL30, "www.example.com", ProtocolVersion.SSL30);
        // With only SSL 3.0 enabled nothing is produced, not even the two-byte outer length, so
        // the length is 0.
        assertEquals(0, produced(ssl30, HandshakeType.CLIENT_HELLO, CH).getExtensionsLength());
    }

    @Test
    void parsingSkipsUnknownAndIgnoredExtensions() throws Exception {
        // An extension whose id is none of CH's, three bytes long, comes before the server_name
        // one and must be stepped over.
        byte[] clientHello = block(0x1234, bytes(1, 2, 3), 0, NAME_LIST);
        // Parsing runs once with debug logging off and once with it on, and both passes must give
        // the same result.
        for (boolean debug : new boolean[] {false, true}) {
            SSLLogger.isOn = debug;
            HandshakeExtensions parsed =
                    parse(server(ProtocolVersion.TLS12, null), HandshakeType.CLIENT_HELLO, CH, clientHello);
            assertArrayEquals(NAME_LIST, parsed.getExtensionData(SSLExtension.CH_SERVER_NAME));
            assertTrue(parsed.toString().contains("www.example.com"), parsed.toString());
        }

        ClientHandshakeContext client = client(ProtocolVersion.TLS12, "a.example", ProtocolVersion.TLS12);
        // The id 10 extension is not among SH's, so it is skipped with its four data bytes, while
        // the empty server_name after it still parses.
        HandshakeExtensions serverHello =
                parse(client, HandshakeType.SERVER_HELLO, SH, block(10, bytes(0, 2, 0, 23), 0, new byte[0]));
        assertArrayEquals(new byte[0], serverHello.getExtensionData(SSLExtension.SH_SERVER_NAME));
        HandshakeExtensions encrypted =
                parse(client, HandshakeType.ENCRYPTED_EXTENSIONS, EE, block(23, new byte[0], 0, new byte[0]));
        assertArrayEquals(new byte[0], encrypted.getExtensionData(SSLExtension.EE_SERVER_NAME));
    }

    @Test
    void parsingRefusesBadLengthsAndExtensionsOfAnotherMessage() {
        ClientHandshakeContext client = client(ProtocolVersion.TLS12, "a.example", ProtocolVersion.TLS12);
        // The outer length of 4 covers only an id and a data length of 9, with no data after it,
        // so the declared data runs past the block.
        assertAlert(AlertType.ILLEGAL_PARAMETER,
                () -> parse(client, HandshakeType.SERVER_HELLO, SH, bytes(0, 4, 0, 0, 0, 9)));
        SSLExtension[] clientHelloOnes = {SSLExtension.CH_SERVER_NAME};
        // Here server_name appears in a SERVER_HELLO, but only its CLIENT_HELLO form is allowed;
        // unlike the unlisted ids above, this is refused rather than skipped.
        assertAlert(AlertType.UNSUPPORTED_EXTENSION,
                () -> parse(client, HandshakeType.SERVER_HELLO, clientHelloOnes, block(0, new byte[0])));
    }

    @Test
    void consumingCallsConsumersAndAbsenceHandlersOfTheNegotiatedVersion() throws Exception {
        ServerHandshakeContext server = server(ProtocolVersion.TLS12, null);
        // Only server_name is present, so its consumer stores the host as the requested names.
        HandshakeExtensions clientHello = consume(server, HandshakeType.CLIENT_HELLO, CH, block(0, NAME_LIST));
        assertEquals(List.of(new SNIHostName("www.example.com")), server.requestedServerNames);
        // The absent extended_master_secret adds no entry; the map holds server_name alone.
        assertEquals(1, server.handshakeExtensions.size());
        // The second consuming stage adds no further entries for this block.
        clientHello.consumeOnTradeExtensions(server, CH);
        assertEquals(1, server.handshakeExtensions.size());

        // With legacy master secrets disallowed, the absence of extended_master_secret under TLS
        // 1.2 is refused.
        SSLConfiguration.allowLegacyMasterSecret = false;
        assertAlert(AlertType.HANDSHAKE_FAILURE, () -> clientHello.consumeOnLoadExtensions(server, CH));
        // Under TLS 1.3 the same absence is accepted, so the outcome depends on the negotiated
        // version.
        server.negotiatedProtocol = ProtocolVersion.TLS13;
        assertDoesNotThrow(() -> clientHello.consumeOnLoadExtensions(server, CH));
    }

    @Test
    void reproducingReplacesTheDataAndCorrectsTheLength() throws Exception {
        ClientHandshakeContext client = client(ProtocolVersion.TLS12, "a.example", ProtocolVersion.TLS12);
        // The initial length is 24: two bytes of outer length, 18 for server_name with "a.example"
        // (4 + 2 + 1 + 2 + 9), and 4 for extended_master_secret.
        HandshakeExtensions block = produced(client, HandshakeType.CLIENT_HELLO, CH);
        int length = block.getExtensionsLength();
        client.sslConfig.serverNames = List.of(new SNIHostName("www.example.com"));
        // Only server_name is rebuilt from the changed names; extended_master_secret stays as
        // produced.
        block.reproduceExtensions(client, new SSLExtension[] {SSLExtension.CH_SERVER_NAME});
        assertArrayEquals(NAME_LIST, block.getExtensionData(SSLExtension.CH_SERVER_NAME));
        assertEquals(length + "www.example.com".length() - "a.example".length(), block.getExtensionsLength());
        assertArrayEquals(block(0, NAME_LIST, 23, new byte[0]), write(block));
    }

    @Test
    void describesEachExtensionThroughItsStringifier() throws Exception {
        ClientHandshakeContext client = client(ProtocolVersion.TLS12, "www.example.com", ProtocolVersion.TLS12);
        String text = produced(client, HandshakeType.CLIENT_HELLO, CH).toString();
        // Each extension is shown through its own formatter, so the host name appears decoded
        // rather than as bytes.
        assertTrue(text.contains("server_name: type=host_name (0), value=www.example.com"), text);
        assertTrue(text.contains("extended_master_secret"), text);
    }
}
