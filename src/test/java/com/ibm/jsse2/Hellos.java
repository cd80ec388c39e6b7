/*
 * Helpers shared by the extension tests. They build client and server contexts with a negotiated
 * version, run an extension block through produce, write, parse and consume, build raw blocks from
 * ids and data, and check alerts by the text of the thrown exception. Each helper wraps its
 * context with a message type in a HandshakeType.HandshakeContext. The CH, SH and EE arrays are
 * what the tests pass as the extensions a message may carry. resetSwitches puts back the static
 * SSLConfiguration switches that tests change.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.function.Executable;

/*
 * Plays the provider around the extension pieces: contexts, and hello messages written and read.
 */
final class Hellos {
    /**
     * Extensions allowed in a CLIENT_HELLO; of these, the tests write server_name and
     * extended_master_secret.
     */
    static final SSLExtension[] CH = {
        SSLExtension.CH_SERVER_NAME, SSLExtension.CH_SUPPORTED_GROUPS, SSLExtension.CH_EXTENDED_MASTER_SECRET};
    /**
     * Extensions allowed in a SERVER_HELLO.
     */
    static final SSLExtension[] SH = {SSLExtension.SH_SERVER_NAME, SSLExtension.SH_EXTENDED_MASTER_SECRET};
    /**
     * The only extension allowed in ENCRYPTED_EXTENSIONS.
     */
    static final SSLExtension[] EE = {SSLExtension.EE_SERVER_NAME};

    private Hellos() {
    }

    static ClientHandshakeContext client(ProtocolVersion version, String host, ProtocolVersion... enabled) {
        // The varargs versions are the enabled ones, which may differ from the negotiated version
        // passed first.
        SSLConfiguration config = new SSLConfiguration(enabled);
        // The client is given one host name, the host passed in.
        config.serverNames = List.of(new SNIHostName(host));
        ClientHandshakeContext client = new ClientHandshakeContext(config, new TransportContext(version));
        // Set directly, as though negotiation had already picked this version.
        client.negotiatedProtocol = version;
        return client;
    }

    static ServerHandshakeContext server(ProtocolVersion version, String pattern) {
        SSLConfiguration config = new SSLConfiguration(version);
        // A null pattern leaves the server without matchers, so names are recorded but none is
        // chosen, as the server-name tests show.
        if (pattern != null) {
            config.sniMatchers = List.of(SNIHostName.createSNIMatcher(pattern));
        }
        ServerHandshakeContext server = new ServerHandshakeContext(config, new TransportContext(version));
        server.negotiatedProtocol = version;
        // The server gets a handshake session with a null name and an empty name list.
        server.handshakeSession = new Session(null, List.of());
        return server;
    }

    // Marks the context as resuming a session made for the name, which used extended_master_secret or not.
    static <T extends ConnectionContext> T resuming(T context, SNIHostName name, boolean usedExtendedMasterSecret) {
        context.isResumption = true;
        // A null name gives the session an empty list of names.
        context.resumingSession = new Session(name, name == null ? List.of() : List.of(name));
        context.resumingSession.useExtendedMasterSecret = usedExtendedMasterSecret;
        return context;
    }

    static HandshakeExtensions produced(ConnectionContext context, HandshakeType type, SSLExtension[] extensions)
            throws Exception {
        // The block is tied to the context and to the message type it belongs to.
        HandshakeExtensions block = new HandshakeExtensions(new HandshakeType.HandshakeContext(context, type));
        block.produceExtensions(context, extensions);
        return block;
    }

    static byte[] write(HandshakeExtensions block) throws Exception {
        HandshakeOutput output = new HandshakeOutput();
        block.writeExtensions(output);
        return output.toByteArray();
    }

    static byte[] produce(ConnectionContext context, HandshakeType type, SSLExtension[] extensions)
            throws Exception {
        // Produces and writes in one step, giving bytes that another context can parse.
        return write(produced(context, type, extensions));
    }

    static HandshakeExtensions parse(ConnectionContext context, HandshakeType type, SSLExtension[] extensions,
            byte[] bytes) throws Exception {
        // The extensions array limits what the parsed block accepts for this message type.
        return new HandshakeExtensions(new HandshakeType.HandshakeContext(context, type),
                ByteBuffer.wrap(bytes), extensions);
    }

    static HandshakeExtensions consume(ConnectionContext context, HandshakeType type, SSLExtension[] extensions,
            byte[] bytes) throws Exception {
        HandshakeExtensions block = parse(context, type, extensions, bytes);
        // Consumes with the same extensions array that was used for parsing.
        block.consumeOnLoadExtensions(context, extensions);
        return block;
    }

    // An extension block holding one extension each of the given ids and data, in turn.
    static byte[] block(Object... idsAndData) {
        HandshakeOutput body = new HandshakeOutput();
        // Arguments come in id-and-data pairs; each id must be an Integer and must be followed by
        // a byte array.
        for (int i = 0; i < idsAndData.length; i += 2) {
            body.putInt16((Integer) idsAndData[i]);
            // Each extension is written as its two-byte id, then a two-byte data length and the
            // data.
            body.putBytes16((byte[]) idsAndData[i + 1]);
        }
        HandshakeOutput output = new HandshakeOutput();
        // The whole body gets one more two-byte length; block(0, new byte[0]) gives 0, 4, 0, 0, 0,
        // 0.
        output.putBytes16(body.toByteArray());
        return output.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Keeps the low eight bits, so values above 127 wrap; for example, 255 becomes -1.
            result[i] = (byte) values[i];
        }
        return result;
    }

    static void assertAlert(AlertType alert, Executable step) {
        SSLException e = assertThrows(SSLException.class, step);
        // An alert is recognised by a message that begins with the alert description in
        // parentheses.
        assertTrue(e.getMessage().startsWith("(" + alert.description + ")"), e.getMessage());
    }

    static void resetSwitches() {
        // The defaults the tests start from: all three switches are turned back on.
        SSLConfiguration.useExtendedMasterSecret = true;
        SSLConfiguration.allowLegacyMasterSecret = true;
        SSLConfiguration.allowLegacyResumption = true;
    }
}
