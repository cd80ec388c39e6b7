/*
 * Handles the TLS extended master secret extension on both sides of a handshake. The client
 * producer adds a zero-length extension to its hello and the server consumer validates it; the
 * server producer answers, and the client consumer validates that answer. The absence handlers
 * decide, from the SSLConfiguration flags and any session being resumed, whether a missing
 * extension is fatal, is tolerated, or makes the server fall back from resumption to a full
 * handshake. The handlers share state only through the handshake context: each records
 * ExtendedMasterSecretExtension.INSTANCE in handshakeExtensions, and the client's check of the
 * server reply depends on the client producer having recorded its entry earlier in the same
 * handshake.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

final class ExtendedMasterSecretExtensions {
    /**
     * Shared handler objects with no instance fields, so one object serves every connection and
     * all per-handshake state lives in the context passed to each call.
     */
    static final HandshakeProducer clientEmsProducer = new ClientExtendedMasterSecretProducer();
    static final SSLExtension.ExtensionConsumer clientEmsConsumer = new ClientExtendedMasterSecretConsumer();
    /**
     * Despite its name, this handler casts its context to ServerHandshakeContext, so it runs on
     * the side that received a ClientHello without the extension.
     */
    static final HandshakeConsumer clientEmsAbsence = new ClientExtendedMasterSecretAbsence();
    static final HandshakeProducer serverEmsProducer = new ServerExtendedMasterSecretProducer();
    static final SSLExtension.ExtensionConsumer serverEmsConsumer = new ServerExtendedMasterSecretConsumer();
    /**
     * Casts its context to ClientHandshakeContext, so it runs on the side that received a
     * ServerHello without the extension.
     */
    static final HandshakeConsumer serverEmsAbsence = new ServerExtendedMasterSecretAbsence();
    /**
     * Renders a raw extension body for error output, falling back to the parse failure message
     * when the body is malformed.
     */
    static final ErrorStringifier emsStringifier = new ExtendedMasterSecretStringifier();

    private static final class ClientExtendedMasterSecretProducer implements HandshakeProducer {
        /**
         * Log category and message used when produce declines to add the extension; strings[0] is
         * passed to SSLLogger.isOn and strings[1] is the message text.
         */
        private static final String[] strings;

        // Decodes the obfuscated message strings.
        static {
            String[] encoded = { "", "" };
            String[] values = new String[encoded.length];
            // Each character is XORed with one of five masks chosen by its position modulo 5, so
            // position 7 uses the mask from case 2; each result is interned and the array is
            // published once the class is initialized.
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 42;
                            break;
                        case 1:
                            mask = 119;
                            break;
                        case 2:
                            mask = 39;
                            break;
                        case 3:
                            mask = 9;
                            break;
                        default:
                            mask = 65;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                }
                values[index] = new String(chars).intern();
            }
            strings = values;
        }

        @Override
        public byte[] produce(ConnectionContext context,
                HandshakeType.HandshakeContext message) throws IOException {
            // The cast is a precondition: passing anything other than a ClientHandshakeContext
            // fails with ClassCastException before any check runs.
            ClientHandshakeContext chc = (ClientHandshakeContext)context;

            // The producing happens in client side only.
            if (!chc.sslConfig.isAvailable(SSLExtension.CH_EXTENDED_MASTER_SECRET) ||
                    (!SSLConfiguration.useExtendedMasterSecret) ||
                    !chc.conContext.protocolVersion.useTLS10PlusSpec()) {
                // SSLLogger.isOn is tested before the category lookup, so the common case with
                // logging off costs a single field read.
                if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                    SSLLogger.fine(strings[1]);
                }
                // Unlike the empty array returned below, null leaves the extension unproduced, and
                // nothing is recorded in handshakeExtensions for this handshake.
                return null;
            }

            // A session already attached to the handshake decides: if it was set up without
            // extended master secret, the extension is left out. With a null session, only the
            // checks above decide.
            if (chc.handshakeSession != null) {
                if (!chc.handshakeSession.useExtendedMasterSecret) {
                    return null;
                }
            }

            // Produce the extension.
            byte[] extData = new byte[0];

            // Update the context.
            chc.handshakeExtensions.put(
                    SSLExtension.CH_EXTENDED_MASTER_SECRET,
                    ExtendedMasterSecretExtension.INSTANCE);

            // The zero-length array is the whole extension body, which is the only body the
            // parsing constructor accepts. The map entry recorded just above is what
            // ServerExtendedMasterSecretConsumer looks up; without it, a server reply carrying the
            // extension is rejected.
            return extData;
        }
    }

    private static final class ClientExtendedMasterSecretConsumer
                                        implements SSLExtension.ExtensionConsumer {
        /**
         * Log categories and messages for this consumer, indexed directly by the branches below.
         */
        private static final String[] strings;

        // Decodes the obfuscated message strings.
        static {
            String[] encoded = { "", "", "", "" };
            String[] values = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 119;
                            break;
                        case 1:
                            mask = 61;
                            break;
                        case 2:
                            mask = 109;
                            break;
                        case 3:
                            mask = 49;
                            break;
                        default:
                            mask = 82;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                }
                values[index] = new String(chars).intern();
            }
            strings = values;
        }

        @Override
        public void consume(ConnectionContext context,
                HandshakeType.HandshakeContext message,
                ByteBuffer buffer) throws IOException {
            // Receives the client's extension on the server side; the cast fails if a client
            // context is passed.
            ServerHandshakeContext shc = (ServerHandshakeContext)context;

            // When the feature is unavailable, disabled, or the negotiated protocol is older than
            // TLS 1.0, the received extension is ignored. The buffer is left unread and nothing is
            // recorded, so later steps behave as if it never arrived.
            if (!shc.sslConfig.isAvailable(SSLExtension.CH_EXTENDED_MASTER_SECRET) ||
                    (!SSLConfiguration.useExtendedMasterSecret) ||
                    !shc.negotiatedProtocol.useTLS10PlusSpec()) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[3])) {
                    SSLLogger.fine(
                        strings[1] +
                        SSLExtension.CH_EXTENDED_MASTER_SECRET.name);
                }
                return;
            }

            // Parse the extension.
            try {
                // Parsing only validates the body; the new object is discarded and the shared
                // INSTANCE is recorded instead. A non-empty body raises SSLProtocolException,
                // which is an IOException and so becomes an UNEXPECTED_MESSAGE alert.
                new ExtendedMasterSecretExtension(buffer);
            } catch (IOException ioe) {
                // conContext.fatal returns the exception to throw, which ends the handshake with
                // the given alert.
                throw shc.conContext.fatal(
                        AlertType.UNEXPECTED_MESSAGE, ioe);
            }

            // Update the context.
            if (shc.isResumption) {
                // A session set up without the extension is not resumed once the client offers it;
                // the server falls back to a full handshake. Sessions that used the extension, or
                // a null resumingSession, leave resumption as it was.
                if (shc.resumingSession != null) {
                    if (!shc.resumingSession.useExtendedMasterSecret) {
                        // The resumed session does not use the extension,
                        // so resumption is dropped for a full handshake.
                        shc.isResumption = false;
                        shc.resumingSession = null;

                        if (SSLLogger.isOn &&
                                SSLLogger.isOn(strings[2])) {
                            SSLLogger.fine(
                                strings[0]);
                        }
                    }
                }
            }

            // Recorded after any resumption change, whether or not resumption survived, so later
            // steps see that the client offered the extension.
            shc.handshakeExtensions.put(
                    SSLExtension.CH_EXTENDED_MASTER_SECRET,
                    ExtendedMasterSecretExtension.INSTANCE);

        }
    }

    private static final class ServerExtendedMasterSecretProducer
                                            implements HandshakeProducer {
        /**
         * handshakeSession is used without a null check, so this producer must run only after the
         * server has set up the handshake session. That session's flag alone decides whether the
         * ServerHello carries the extension.
         */
        @Override
        public byte[] produce(ConnectionContext context,
                HandshakeType.HandshakeContext message) throws IOException {
            // The producing happens in server side only.
            ServerHandshakeContext shc = (ServerHandshakeContext)context;

            if (!shc.handshakeSession.useExtendedMasterSecret) {
                return null;
            }

            // Produce the extension.
            byte[] extData = new byte[0];

            // Update the context.
            shc.handshakeExtensions.put(
                    SSLExtension.SH_EXTENDED_MASTER_SECRET,
                    ExtendedMasterSecretExtension.INSTANCE);

            // Zero-length body, mirroring the client producer.
            return extData;
        }
    }

    private static final class ServerExtendedMasterSecretConsumer
                                        implements SSLExtension.ExtensionConsumer {
        /**
         * Fatal alert messages: strings[0] for an unrequested extension, strings[1] for a
         * resumption mismatch.
         */
        private static final String[] strings;

        // Decodes the obfuscated message strings.
        static {
            String[] encoded = { "", "" };
            String[] values = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 106;
                            break;
                        case 1:
                            mask = 2;
                            break;
                        case 2:
                            mask = 18;
                            break;
                        case 3:
                            mask = 47;
                            break;
                        default:
                            mask = 121;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                }
                values[index] = new String(chars).intern();
            }
            strings = values;
        }

        @Override
        public void consume(ConnectionContext context,
                HandshakeType.HandshakeContext message,
                ByteBuffer buffer) throws IOException {
            // Runs on the client when the ServerHello carries the extension.
            ClientHandshakeContext chc = (ClientHandshakeContext)context;

            ExtendedMasterSecretExtension spec =
                (ExtendedMasterSecretExtension)chc.handshakeExtensions.get(
                        SSLExtension.CH_EXTENDED_MASTER_SECRET);
            // The entry exists only if the client producer added the extension to the ClientHello.
            // A server echoing an extension the client never sent gets UNSUPPORTED_EXTENSION.
            if (spec == null) {
                throw chc.conContext.fatal(
                        AlertType.UNSUPPORTED_EXTENSION,
                        strings[0]);
            }

            // Parse the extension.
            try {
                // Same validation as on the server: any remaining byte in the body becomes an
                // UNEXPECTED_MESSAGE alert.
                new ExtendedMasterSecretExtension(buffer);
            } catch (IOException ioe) {
                throw chc.conContext.fatal(
                        AlertType.UNEXPECTED_MESSAGE, ioe);
            }

            // Update the context.
            if (chc.isResumption) {
                // Resuming a session set up without extended master secret while the server now
                // confirms it is a mismatch, and it is fatal. When the resumed session used the
                // extension, the handshake proceeds.
                if (chc.resumingSession != null) {
                    if (!chc.resumingSession.useExtendedMasterSecret) {
                        throw chc.conContext.fatal(
                                AlertType.UNSUPPORTED_EXTENSION,
                                strings[1]);
                    }
                }
            }

            // Records the server's confirmation under the ServerHello key, separate from the
            // client's own entry.
            chc.handshakeExtensions.put(
                    SSLExtension.SH_EXTENDED_MASTER_SECRET,
                    ExtendedMasterSecretExtension.INSTANCE);

        }
    }

    private static final class ClientExtendedMasterSecretAbsence
                                        implements HandshakeConsumer {
        /**
         * Seven log and alert strings, indexed directly by the branches below.
         */
        private static final String[] strings;

        // Decodes the obfuscated message strings.
        static {
            String[] encoded = { "", "", "", "", "", "", "" };
            String[] values = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 124;
                            break;
                        case 1:
                            mask = 2;
                            break;
                        case 2:
                            mask = 122;
                            break;
                        case 3:
                            mask = 7;
                            break;
                        default:
                            mask = 14;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                }
                values[index] = new String(chars).intern();
            }
            strings = values;
        }

        @Override
        public void consume(ConnectionContext context,
                HandshakeType.HandshakeContext message) throws IOException {
            // Server side, entered when the ClientHello lacks the extension.
            ServerHandshakeContext shc = (ServerHandshakeContext)context;

            // If the feature is unavailable or disabled, a missing extension is expected, so only
            // a log line is written and resumption state is untouched.
            if (!shc.sslConfig.isAvailable(SSLExtension.CH_EXTENDED_MASTER_SECRET) ||
                    !SSLConfiguration.useExtendedMasterSecret) {
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(strings[5])) {
                        SSLLogger.fine(
                            strings[4] +
                            SSLExtension.CH_EXTENDED_MASTER_SECRET.name);
                    }
                }
                return;
            }

            // Legacy master secrets are refused for TLS 1.0 and later unless
            // allowLegacyMasterSecret is set; older protocols skip this check.
            if (shc.negotiatedProtocol.useTLS10PlusSpec() &&
                    !SSLConfiguration.allowLegacyMasterSecret) {
                throw shc.conContext.fatal(
                        AlertType.HANDSHAKE_FAILURE, strings[2]);
            }

            // A session set up with the extension cannot be resumed by a hello that omits it. A
            // session set up without it may be resumed only if allowLegacyResumption is set, and
            // even then the server falls back to a full handshake. For example, with both legacy
            // flags true and a resumed session lacking the extension, control reaches the lines
            // below and isResumption becomes false.
            if (shc.isResumption && shc.resumingSession != null) {
                if (shc.resumingSession.useExtendedMasterSecret) {
                    throw shc.conContext.fatal(
                            AlertType.HANDSHAKE_FAILURE, strings[3]);
                }

                if (!SSLConfiguration.allowLegacyResumption) {
                    throw shc.conContext.fatal(
                            AlertType.HANDSHAKE_FAILURE, strings[0]);
                }

                // Resumption is dropped for a full handshake.
                shc.isResumption = false;
                // Clearing resumingSession along with isResumption keeps later steps from treating
                // the old session as still being resumed.
                shc.resumingSession = null;

                if (SSLLogger.isOn &&
                        SSLLogger.isOn(strings[6])) {
                    SSLLogger.fine(
                        strings[1]);
                }
            }
        }
    }

    private static final class ServerExtendedMasterSecretAbsence implements HandshakeConsumer {
        private static final String[] strings;

        // Decodes the obfuscated message strings.
        static {
            String[] encoded = { "", "", "" };
            String[] values = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 35;
                            break;
                        case 1:
                            mask = 18;
                            break;
                        case 2:
                            mask = 77;
                            break;
                        case 3:
                            mask = 2;
                            break;
                        default:
                            mask = 118;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                }
                values[index] = new String(chars).intern();
            }
            strings = values;
        }

        @Override
        public void consume(ConnectionContext context,
                HandshakeType.HandshakeContext message) throws IOException {
            // Client side, entered when the ServerHello lacks the extension. Unlike the
            // server-side handler, it does not check isAvailable or the protocol version before
            // the first rule.
            ClientHandshakeContext chc = (ClientHandshakeContext)context;

            // With the feature enabled and legacy master secrets disallowed, any ServerHello
            // without the extension is fatal, whatever the protocol version.
            if (SSLConfiguration.useExtendedMasterSecret &&
                    !SSLConfiguration.allowLegacyMasterSecret) {
                throw chc.conContext.fatal(
                    AlertType.HANDSHAKE_FAILURE, strings[0]);
            }

            // A resumed session that used the extension must keep it, so its absence is fatal. For
            // a session without it, failure needs all three conditions: the feature enabled,
            // legacy resumption off, and TLS 1.0 or later. Otherwise resumption continues, because
            // this handler never clears isResumption.
            if (chc.isResumption &&
                    chc.resumingSession != null) {
                if (chc.resumingSession.useExtendedMasterSecret) {
                    throw chc.conContext.fatal(
                        AlertType.HANDSHAKE_FAILURE, strings[1]);
                }

                if (SSLConfiguration.useExtendedMasterSecret &&
                        !SSLConfiguration.allowLegacyResumption &&
                        chc.negotiatedProtocol.useTLS10PlusSpec()) {
                    throw chc.conContext.fatal(
                        AlertType.HANDSHAKE_FAILURE, strings[2]);
                }
            }
        }
    }

    /*
     * The "extended master secret" extension.
     */
    static final class ExtendedMasterSecretExtension
                                implements SSLExtension.SSLExtensionSpec {
        /**
         * One immutable spec object, recorded in handshakeExtensions by every handler, since the
         * extension carries no data to distinguish instances.
         */
        static final ExtendedMasterSecretExtension INSTANCE;
        private static final String[] strings;

        // Decodes the obfuscated message strings, then creates the shared instance.
        static {
            String[] encoded = { "", "" };
            String[] values = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 98;
                            break;
                        case 1:
                            mask = 53;
                            break;
                        case 2:
                            mask = 56;
                            break;
                        case 3:
                            mask = 97;
                            break;
                        default:
                            mask = 32;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                }
                values[index] = new String(chars).intern();
            }
            strings = values;
            // Created after strings is assigned, so toString on the shared instance reads a filled
            // array.
            INSTANCE = new ExtendedMasterSecretExtension();
        }

        // Constructor used to initialize the MSE extension
        private ExtendedMasterSecretExtension() {
        }

        /**
         * Accepts only an empty buffer. The buffer's position is not advanced, so a caller sees
         * the same remaining bytes afterwards.
         */
        private ExtendedMasterSecretExtension(ByteBuffer buffer)
                throws IOException {
            // The extension carries no data.
            if (buffer.hasRemaining()) {
                throw new SSLProtocolException(strings[1]);
            }
        }

        @Override
        public String toString() {
            // Returns the same fixed text for every instance, since there is no per-instance data
            // to show.
            return strings[0];
        }
    }

    private static final class ExtendedMasterSecretStringifier implements ErrorStringifier {
        @Override
        public String toString(ByteBuffer byteBuffer) {
            try {
                // An empty buffer yields the instance's fixed text, while a non-empty one yields
                // the SSLProtocolException message. In both cases the buffer's position is
                // unchanged.
                return new ExtendedMasterSecretExtension(byteBuffer).toString();
            } catch (IOException ioe) {
                return ioe.getMessage();
            }
        }
    }
}
