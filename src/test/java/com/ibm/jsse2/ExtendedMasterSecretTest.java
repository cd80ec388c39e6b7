/*
 * Tests the extended_master_secret extension between client and server contexts built by the
 * Hellos helpers. The cases cover a full offer and acceptance, and clients that must offer
 * nothing. They also cover the server's rules for a ClientHello without the extension under the
 * legacy switches, resumptions the server drops, the client's rules for the ServerHello, and
 * refusal of extension data. The switches are static fields of SSLConfiguration, so tests change
 * them freely and the after-each hook restores them.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.Hellos.CH;
import static com.ibm.jsse2.Hellos.SH;
import static com.ibm.jsse2.Hellos.assertAlert;
import static com.ibm.jsse2.Hellos.block;
import static com.ibm.jsse2.Hellos.bytes;
import static com.ibm.jsse2.Hellos.client;
import static com.ibm.jsse2.Hellos.consume;
import static com.ibm.jsse2.Hellos.parse;
import static com.ibm.jsse2.Hellos.produce;
import static com.ibm.jsse2.Hellos.resuming;
import static com.ibm.jsse2.Hellos.server;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ExtendedMasterSecretTest {
    /**
     * An empty extensions block: only the two-byte total length, zero.
     */
    private static final byte[] NO_EXTENSIONS = bytes(0, 0);

    /**
     * Tests assign the static SSLConfiguration switches directly; without this reset, a change
     * would carry into whatever test runs next in the same JVM.
     */
    @AfterEach
    void restoreSwitches() {
        Hellos.resetSwitches();
    }

    @Test
    void clientOffersServerRecordsAndAnswersClientAccepts() throws Exception {
        ClientHandshakeContext client = client(ProtocolVersion.TLS12, "www.example.com", ProtocolVersion.TLS12);
        ServerHandshakeContext server = server(ProtocolVersion.TLS12, null);
        byte[] clientHello = produce(client, HandshakeType.CLIENT_HELLO, CH);
        // The extension is present with no data: the parsed ClientHello holds an empty array for
        // it, where absence gives null.
        assertArrayEquals(new byte[0], parse(server, HandshakeType.CLIENT_HELLO, CH, clientHello)
                .getExtensionData(SSLExtension.CH_EXTENDED_MASTER_SECRET));
        consume(server, HandshakeType.CLIENT_HELLO, CH, clientHello);
        assertTrue(server.handshakeExtensions.containsKey(SSLExtension.CH_EXTENDED_MASTER_SECRET));

        // As in the example program, the server session's flag is copied from what the ClientHello
        // consumption recorded, before the ServerHello is produced.
        server.handshakeSession.useExtendedMasterSecret =
                server.handshakeExtensions.containsKey(SSLExtension.CH_EXTENDED_MASTER_SECRET);
        byte[] serverHello = produce(server, HandshakeType.SERVER_HELLO, SH);
        // Worked bytes: 00 04 is the block length, 00 17 is type 23, the extended_master_secret id
        // 0x0017, and 00 00 is the length of its empty data.
        assertArrayEquals(bytes(0, 4, 0, 23, 0, 0), serverHello);
        consume(client, HandshakeType.SERVER_HELLO, SH, serverHello);
        assertTrue(client.handshakeExtensions.containsKey(SSLExtension.SH_EXTENDED_MASTER_SECRET));
    }

    @Test
    void clientOffersNoneWithoutASessionOrVersionForIt() throws Exception {
        // Three clients that must each leave the extension out: one given a handshake session, one
        // with only TLS 1.3 enabled, where the extension is unavailable, and one built after the
        // useExtendedMasterSecret switch is turned off.
        ClientHandshakeContext withoutSession = client(ProtocolVersion.TLS12, "a.example", ProtocolVersion.TLS12);
        withoutSession.handshakeSession = new Session(null, List.of());
        ClientHandshakeContext tls13Only = client(ProtocolVersion.TLS13, "a.example", ProtocolVersion.TLS13);
        SSLConfiguration.useExtendedMasterSecret = false;
        ClientHandshakeContext switchedOff = client(ProtocolVersion.TLS12, "a.example", ProtocolVersion.TLS12);
        for (ClientHandshakeContext client : new ClientHandshakeContext[] {withoutSession, tls13Only, switchedOff}) {
            byte[] clientHello = produce(client, HandshakeType.CLIENT_HELLO, CH);
            // Each ClientHello is parsed by a new TLS 1.2 server, and a null result means the
            // extension is absent.
            assertNull(parse(server(ProtocolVersion.TLS12, null), HandshakeType.CLIENT_HELLO, CH, clientHello)
                    .getExtensionData(SSLExtension.CH_EXTENDED_MASTER_SECRET));
        }
    }

    @Test
    void serverRulesForAClientHelloWithoutIt() throws Exception {
        // With legacy master secrets disallowed, a ClientHello without the extension ends in
        // handshake_failure.
        SSLConfiguration.allowLegacyMasterSecret = false;
        assertAlert(AlertType.HANDSHAKE_FAILURE,
                () -> consume(server(ProtocolVersion.TLS12, null), HandshakeType.CLIENT_HELLO, CH, NO_EXTENSIONS));

        SSLConfiguration.allowLegacyMasterSecret = true;
        assertDoesNotThrow(
                () -> consume(server(ProtocolVersion.TLS12, null), HandshakeType.CLIENT_HELLO, CH, NO_EXTENSIONS));
        // With legacy master secrets allowed, a server resuming a session that did not use the
        // extension accepts the hello but abandons the resumption: isResumption turns false and
        // resumingSession null.
        ServerHandshakeContext legacy = resumingServer(false);
        consume(legacy, HandshakeType.CLIENT_HELLO, CH, NO_EXTENSIONS);
        assertFalse(legacy.isResumption);
        assertNull(legacy.resumingSession);

        // Resuming a session that did use the extension with a hello that lacks it fails. Once
        // allowLegacyResumption is off, resuming a session that did not use it fails too, even
        // with legacy master secrets still allowed.
        assertAlert(AlertType.HANDSHAKE_FAILURE,
                () -> consume(resumingServer(true), HandshakeType.CLIENT_HELLO, CH, NO_EXTENSIONS));
        SSLConfiguration.allowLegacyResumption = false;
        assertAlert(AlertType.HANDSHAKE_FAILURE,
                () -> consume(resumingServer(false), HandshakeType.CLIENT_HELLO, CH, NO_EXTENSIONS));
    }

    @Test
    void serverDropsAResumptionWhoseSessionDidNotUseIt() throws Exception {
        // A ClientHello carrying extension 23 with no data.
        byte[] clientHello = block(23, new byte[0]);
        ServerHandshakeContext legacy = resumingServer(false);
        consume(legacy, HandshakeType.CLIENT_HELLO, CH, clientHello);
        // The extension is offered now, yet a resumption of a session that did not use it is still
        // dropped; with a session that used it, the resumption holds.
        assertFalse(legacy.isResumption);
        ServerHandshakeContext extended = resumingServer(true);
        consume(extended, HandshakeType.CLIENT_HELLO, CH, clientHello);
        assertTrue(extended.isResumption);
    }

    private static ServerHandshakeContext resumingServer(boolean sessionUsedIt) {
        return resuming(server(ProtocolVersion.TLS12, null), null, sessionUsedIt);
    }

    @Test
    void clientRulesForTheServerHello() throws Exception {
        // A client that produced no ClientHello refuses a ServerHello carrying the extension with
        // unsupported_extension. A client that offered it but resumes a session that did not use
        // it refuses the same way.
        ClientHandshakeContext unoffered = client(ProtocolVersion.TLS12, "a.example", ProtocolVersion.TLS12);
        assertAlert(AlertType.UNSUPPORTED_EXTENSION,
                () -> consume(unoffered, HandshakeType.SERVER_HELLO, SH, block(23, new byte[0])));

        ClientHandshakeContext resumingLegacy = offeringClient(false);
        assertAlert(AlertType.UNSUPPORTED_EXTENSION,
                () -> consume(resumingLegacy, HandshakeType.SERVER_HELLO, SH, block(23, new byte[0])));

        // A ServerHello without the extension is accepted when the resumed session did not use it.
        // It fails with handshake_failure when the session did, and also for a fresh client once
        // legacy master secrets are disallowed.
        assertDoesNotThrow(() -> consume(offeringClient(false), HandshakeType.SERVER_HELLO, SH, NO_EXTENSIONS));
        assertAlert(AlertType.HANDSHAKE_FAILURE,
                () -> consume(offeringClient(true), HandshakeType.SERVER_HELLO, SH, NO_EXTENSIONS));
        SSLConfiguration.allowLegacyMasterSecret = false;
        assertAlert(AlertType.HANDSHAKE_FAILURE,
                () -> consume(client(ProtocolVersion.TLS12, "a.example", ProtocolVersion.TLS12),
                        HandshakeType.SERVER_HELLO, SH, NO_EXTENSIONS));
    }

    // A client that offered the extension while resuming a session that used it or not.
    private static ClientHandshakeContext offeringClient(boolean sessionUsedIt) throws Exception {
        // Producing the ClientHello first is what separates this client from the unoffered one
        // above.
        ClientHandshakeContext client = client(ProtocolVersion.TLS12, "a.example", ProtocolVersion.TLS12);
        produce(client, HandshakeType.CLIENT_HELLO, CH);
        return resuming(client, null, sessionUsedIt);
    }

    @Test
    void extensionDataIsRefused() throws Exception {
        // The extension must be empty: a single zero byte of data gets unexpected_message from the
        // server and from a client that offered it.
        byte[] withData = block(23, bytes(0));
        assertAlert(AlertType.UNEXPECTED_MESSAGE,
                () -> consume(server(ProtocolVersion.TLS12, null), HandshakeType.CLIENT_HELLO, CH, withData));
        ClientHandshakeContext client = client(ProtocolVersion.TLS12, "a.example", ProtocolVersion.TLS12);
        produce(client, HandshakeType.CLIENT_HELLO, CH);
        assertAlert(AlertType.UNEXPECTED_MESSAGE, () -> consume(client, HandshakeType.SERVER_HELLO, SH, withData));
    }
}
