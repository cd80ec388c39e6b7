/*
 * Handles the TLS server_name (SNI) extension on both ends of a handshake. On the client,
 * ChServerNameProducer encodes the names to request and records a ServerNameSpec under
 * CH_SERVER_NAME. On the server, ChServerNameConsumer parses that list, picks a name with the
 * configured SNIMatchers, and may cancel a resumption whose session was made for another name. The
 * server-hello and encrypted-extensions producers then answer with an empty body only for a
 * matched name on a full handshake, and the matching client consumers accept that answer only if
 * CH_SERVER_NAME was recorded first. Handlers share state only through the context's
 * handshakeExtensions map and its requestedServerName(s) fields.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.StandardConstants;

final class ServerNameExtensions {
    /**
     * These singletons have no instance fields, so one object of each can serve every connection;
     * all per-handshake state lives in the context passed to each call.
     */
    static final HandshakeProducer clientHelloProducer = new ChServerNameProducer();
    static final SSLExtension.ExtensionConsumer clientHelloConsumer = new ChServerNameConsumer();
    static final ErrorStringifier clientHelloStringifier = new ChServerNameStringifier();
    static final HandshakeProducer serverHelloProducer = new ShServerNameProducer();
    static final SSLExtension.ExtensionConsumer serverHelloConsumer = new ShServerNameConsumer();
    static final ErrorStringifier encryptedExtensionsStringifier = new EeServerNameStringifier();
    static final HandshakeProducer encryptedExtensionsProducer = new EeServerNameProducer();
    static final SSLExtension.ExtensionConsumer encryptedExtensionsConsumer = new EeServerNameConsumer();

    /**
     * Runs on the client when the server's encrypted extensions carry server_name, and
     * acknowledges the name the client sent.
     */
    private static final class EeServerNameConsumer implements SSLExtension.ExtensionConsumer {
        /**
         * Slot 0 is the alert text for a reply the client never asked for, and slot 1 is the alert
         * text for a reply with a non-empty body.
         */
        private static final String[] decodedStrings;

        // Decodes the message table.
        static {
            String[] table = new String[2];
            int index = 0;
            String encoded = "";
            int nextState = -1;
            decode:
            while (true) {
                int state = nextState;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                boolean scanned = length <= 1;
                while (true) {
                    if (!scanned) {
                        int at = pos;
                        while (true) {
                            char ch = chars[at];
                            int key;
                            switch (pos % 5) {
                                case 0:
                                    key = 42;
                                    break;
                                case 1:
                                    key = 110;
                                    break;
                                case 2:
                                    key = 39;
                                    break;
                                case 3:
                                    key = 24;
                                    break;
                                default:
                                    key = 121;
                                    break;
                            }
                            // Each character is changed in place, one per pass, with the key
                            // picked by pos % 5, so the key pattern repeats every five characters.
                            chars[at] = (char) (ch ^ key);
                            pos++;
                            if (length != 0) {
                                break;
                            }
                            at = length;
                        }
                        scanned = true;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        // State -1 fills slot 0 and state 0 fills slot 1, and only then is the
                        // array published to decodedStrings, so the field is never seen half
                        // filled.
                        switch (state) {
                            case 0:
                                table[index] = value;
                                decodedStrings = table;
                                break decode;
                            default:
                                table[index] = value;
                                index = 1;
                                encoded = "";
                                nextState = 0;
                                continue decode;
                        }
                    }
                    scanned = false;
                }
            }
        }

        @Override
        public void consume(final ConnectionContext handshakeContext, final HandshakeType.HandshakeContext handshakeMessage, final ByteBuffer buffer) throws IOException {
            final ClientHandshakeContext clientHandshakeContext = (ClientHandshakeContext) handshakeContext;
            // The spec exists only if ChServerNameProducer sent the extension on this connection;
            // without it, the server's reply is unsolicited and the handshake is ended with
            // UNEXPECTED_MESSAGE.
            final ServerNameSpec serverNameSpec = (ServerNameSpec) clientHandshakeContext.handshakeExtensions.get(SSLExtension.CH_SERVER_NAME);
            if (serverNameSpec == null) {
                throw clientHandshakeContext.conContext.fatal(AlertType.UNEXPECTED_MESSAGE, decodedStrings[0]);
            }
            // The server's acknowledgement carries no data, so any remaining byte is a malformed
            // reply.
            if (buffer.remaining() != 0) {
                throw clientHandshakeContext.conContext.fatal(AlertType.UNEXPECTED_MESSAGE, decodedStrings[1]);
            }
            // Marks the acknowledgement as received, using the shared empty spec because there is
            // nothing to store.
            clientHandshakeContext.handshakeExtensions.put(SSLExtension.EE_SERVER_NAME, EmptyServerNameSpec.INSTANCE);
            // The reply does not say which name was accepted, so the first requested name is
            // taken. ChServerNameProducer stores a spec only for a non-empty list, so index 0
            // exists on that path.
            clientHandshakeContext.requestedServerName = serverNameSpec.serverNames.get(0);
        }
    }

    /**
     * Runs on the server to decide whether its encrypted extensions acknowledge the client's
     * server_name. A null result leaves the extension out, and an empty array sends it with an
     * empty body.
     */
    private static final class EeServerNameProducer implements HandshakeProducer {
        private static final String[] decodedStrings;

        // Decodes the message table.
        static {
            // Four slots: entries 3 and 2 are passed to SSLLogger.isOn as log selectors, and
            // entries 1 and 0 are the matching messages.
            String[] table = new String[4];
            int index = 0;
            String encoded = "";
            int nextState = -1;
            decode:
            while (true) {
                int state = nextState;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                boolean scanned = length <= 1;
                while (true) {
                    if (!scanned) {
                        int at = pos;
                        while (true) {
                            char ch = chars[at];
                            int key;
                            switch (pos % 5) {
                                case 0:
                                    key = 26;
                                    break;
                                case 1:
                                    key = 126;
                                    break;
                                case 2:
                                    key = 51;
                                    break;
                                case 3:
                                    key = 92;
                                    break;
                                default:
                                    key = 50;
                                    break;
                            }
                            chars[at] = (char) (ch ^ key);
                            pos++;
                            if (length != 0) {
                                break;
                            }
                            at = length;
                        }
                        scanned = true;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        // States -1, 0, 1 and 2 fill slots 0 to 3 in turn, and the table is
                        // assigned to decodedStrings only after slot 3 is set.
                        switch (state) {
                            case 0:
                                table[index] = value;
                                index = 2;
                                encoded = "";
                                nextState = 1;
                                continue decode;
                            case 1:
                                table[index] = value;
                                index = 3;
                                encoded = "";
                                nextState = 2;
                                continue decode;
                            case 2:
                                table[index] = value;
                                decodedStrings = table;
                                break decode;
                            default:
                                table[index] = value;
                                index = 1;
                                encoded = "";
                                nextState = 0;
                                continue decode;
                        }
                    }
                    scanned = false;
                }
            }
        }

        @Override
        public byte[] produce(final ConnectionContext handshakeContext, final HandshakeType.HandshakeContext handshakeMessage) throws IOException {
            final ServerHandshakeContext serverHandshakeContext = (ServerHandshakeContext) handshakeContext;
            // ChServerNameConsumer stores this spec only when the extension was enabled and
            // parsed, so null means there is nothing to acknowledge.
            final ServerNameSpec serverNameSpec = (ServerNameSpec) serverHandshakeContext.handshakeExtensions.get(SSLExtension.CH_SERVER_NAME);
            if (serverNameSpec == null) {
                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[3])) {
                    SSLLogger.finest(decodedStrings[1] + SSLExtension.EE_SERVER_NAME.name);
                }
                return null;
            }
            // An acknowledgement goes out only on a full handshake where a matcher chose a name.
            // When no matchers are configured, requestedServerName stays null and nothing is sent.
            // A resumed handshake sends nothing either, because the name was settled with the
            // earlier session.
            if (!serverHandshakeContext.isResumption && serverHandshakeContext.requestedServerName != null) {
                // The record under EE_SERVER_NAME shows later steps that the extension went out,
                // and the empty array becomes its zero-length body.
                serverHandshakeContext.handshakeExtensions.put(SSLExtension.EE_SERVER_NAME, EmptyServerNameSpec.INSTANCE);
                return new byte[0];
            }
            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[2])) {
                SSLLogger.finest(decodedStrings[0]);
            }
            return null;
        }
    }

    /**
     * Runs on the client when the server hello carries server_name, with the same checks as the
     * encrypted-extensions consumer but recording under SH_SERVER_NAME.
     */
    private static final class ShServerNameConsumer implements SSLExtension.ExtensionConsumer {
        private static final String[] decodedStrings;

        // Decodes the message table.
        static {
            String[] table = new String[2];
            int index = 0;
            String encoded = "";
            int nextState = -1;
            decode:
            while (true) {
                int state = nextState;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                // A string of at most one character is marked as already scanned, so the character
                // loop below runs only for longer strings.
                boolean scanned = length <= 1;
                while (true) {
                    if (!scanned) {
                        int at = pos;
                        while (true) {
                            char ch = chars[at];
                            int key;
                            switch (pos % 5) {
                                case 0:
                                    key = 34;
                                    break;
                                case 1:
                                    key = 48;
                                    break;
                                case 2:
                                    key = 29;
                                    break;
                                case 3:
                                    key = 7;
                                    break;
                                default:
                                    key = 36;
                                    break;
                            }
                            chars[at] = (char) (ch ^ key);
                            pos++;
                            if (length != 0) {
                                break;
                            }
                            at = length;
                        }
                        scanned = true;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        // The default branch handles the first pass (state -1) and fills slot 0,
                        // and state 0 fills slot 1 and publishes the table.
                        switch (state) {
                            case 0:
                                table[index] = value;
                                decodedStrings = table;
                                break decode;
                            default:
                                table[index] = value;
                                index = 1;
                                encoded = "";
                                nextState = 0;
                                continue decode;
                        }
                    }
                    scanned = false;
                }
            }
        }

        @Override
        public void consume(final ConnectionContext handshakeContext, final HandshakeType.HandshakeContext handshakeMessage, final ByteBuffer buffer) throws IOException {
            final ClientHandshakeContext clientHandshakeContext = (ClientHandshakeContext) handshakeContext;
            // A server_name reply is allowed only if this client put the extension in its own
            // hello, as seen from the CH_SERVER_NAME entry.
            final ServerNameSpec serverNameSpec = (ServerNameSpec) clientHandshakeContext.handshakeExtensions.get(SSLExtension.CH_SERVER_NAME);
            if (serverNameSpec == null) {
                throw clientHandshakeContext.conContext.fatal(AlertType.UNEXPECTED_MESSAGE, decodedStrings[0]);
            }
            // The server's acknowledgement is defined as empty, so any leftover byte ends the
            // handshake.
            if (buffer.remaining() != 0) {
                throw clientHandshakeContext.conContext.fatal(AlertType.UNEXPECTED_MESSAGE, decodedStrings[1]);
            }
            clientHandshakeContext.handshakeExtensions.put(SSLExtension.SH_SERVER_NAME, EmptyServerNameSpec.INSTANCE);
            // The server confirms without naming a name, so the client takes the first name it
            // requested as the one in use.
            clientHandshakeContext.requestedServerName = serverNameSpec.serverNames.get(0);
        }
    }

    /**
     * Runs on the server to decide whether the server hello acknowledges the client's server_name;
     * the result follows the same null and empty-array contract as the encrypted-extensions
     * producer.
     */
    private static final class ShServerNameProducer implements HandshakeProducer {
        private static final String[] decodedStrings;

        // Decodes the message table.
        static {
            // Here entries 0 and 1 are the log selectors, and entries 3 and 2 are the matching
            // messages.
            String[] table = new String[4];
            int index = 0;
            String encoded = "";
            int nextState = -1;
            decode:
            while (true) {
                int state = nextState;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                boolean scanned = length <= 1;
                while (true) {
                    if (!scanned) {
                        int at = pos;
                        while (true) {
                            char ch = chars[at];
                            int key;
                            switch (pos % 5) {
                                case 0:
                                    key = 16;
                                    break;
                                case 1:
                                    key = 42;
                                    break;
                                case 2:
                                    key = 104;
                                    break;
                                case 3:
                                    key = 3;
                                    break;
                                default:
                                    key = 45;
                                    break;
                            }
                            chars[at] = (char) (ch ^ key);
                            pos++;
                            if (length != 0) {
                                break;
                            }
                            at = length;
                        }
                        scanned = true;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        // The slots fill in order 0 to 3 as the state moves from -1 up to 2, and
                        // the array is published only in the final state.
                        switch (state) {
                            case 0:
                                table[index] = value;
                                index = 2;
                                encoded = "";
                                nextState = 1;
                                continue decode;
                            case 1:
                                table[index] = value;
                                index = 3;
                                encoded = "";
                                nextState = 2;
                                continue decode;
                            case 2:
                                table[index] = value;
                                decodedStrings = table;
                                break decode;
                            default:
                                table[index] = value;
                                index = 1;
                                encoded = "";
                                nextState = 0;
                                continue decode;
                        }
                    }
                    scanned = false;
                }
            }
        }

        @Override
        public byte[] produce(final ConnectionContext handshakeContext, final HandshakeType.HandshakeContext handshakeMessage) throws IOException {
            final ServerHandshakeContext serverHandshakeContext = (ServerHandshakeContext) handshakeContext;
            // A missing CH_SERVER_NAME entry means the client did not send the extension, or the
            // server did not process it, so there is nothing to echo.
            final ServerNameSpec serverNameSpec = (ServerNameSpec) serverHandshakeContext.handshakeExtensions.get(SSLExtension.CH_SERVER_NAME);
            if (serverNameSpec == null) {
                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[0])) {
                    SSLLogger.finest(decodedStrings[3] + SSLExtension.SH_SERVER_NAME.name);
                }
                return null;
            }
            // Only a fresh handshake with a name chosen by a matcher is acknowledged. Resumptions,
            // and servers with no matchers, leave the extension out.
            if (!serverHandshakeContext.isResumption && serverHandshakeContext.requestedServerName != null) {
                // Records the sent acknowledgement under SH_SERVER_NAME, and returns an empty
                // array so the extension goes out with no body.
                serverHandshakeContext.handshakeExtensions.put(SSLExtension.SH_SERVER_NAME, EmptyServerNameSpec.INSTANCE);
                return new byte[0];
            }
            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[1])) {
                SSLLogger.finest(decodedStrings[2]);
            }
            return null;
        }
    }

    /**
     * Turns the raw body of an encrypted-extensions server_name into text for error output. A
     * parse failure yields the exception's message instead of propagating.
     */
    private static final class EeServerNameStringifier implements ErrorStringifier {
        @Override
        public String toString(final ByteBuffer buffer) {
            try {
                return new EmptyServerNameSpec(buffer).toString();
            }
            catch (IOException ex) {
                return ex.getMessage();
            }
        }
    }

    /**
     * Spec for the empty server_name acknowledgement. Handlers share INSTANCE because the body
     * holds no data, and the parsing constructor is used only to check raw bytes for the
     * stringifier.
     */
    static final class EmptyServerNameSpec implements SSLExtension.SSLExtensionSpec {
        static final EmptyServerNameSpec INSTANCE;
        private static final String[] decodedStrings;

        // Decodes the message table, then creates the shared instance.
        static {
            // Slot 0 is the error text for a non-empty body, and slot 1 is the fixed text returned
            // by toString.
            String[] table = new String[2];
            int index = 0;
            String encoded = "";
            int nextState = -1;
            decode:
            while (true) {
                int state = nextState;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                boolean scanned = length <= 1;
                while (true) {
                    if (!scanned) {
                        int at = pos;
                        while (true) {
                            char ch = chars[at];
                            int key;
                            switch (pos % 5) {
                                case 0:
                                    key = 15;
                                    break;
                                case 1:
                                    key = 19;
                                    break;
                                case 2:
                                    key = 22;
                                    break;
                                case 3:
                                    key = 125;
                                    break;
                                default:
                                    key = 83;
                                    break;
                            }
                            chars[at] = (char) (ch ^ key);
                            pos++;
                            if (length != 0) {
                                break;
                            }
                            at = length;
                        }
                        scanned = true;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        // After slot 1 is filled in state 0, the table is published and INSTANCE
                        // is created, so the singleton exists only once toString has its text.
                        switch (state) {
                            case 0:
                                table[index] = value;
                                decodedStrings = table;
                                INSTANCE = new EmptyServerNameSpec();
                                break decode;
                            default:
                                table[index] = value;
                                index = 1;
                                encoded = "";
                                nextState = 0;
                                continue decode;
                        }
                    }
                    scanned = false;
                }
            }
        }

        private EmptyServerNameSpec() {}

        /**
         * Accepts only a buffer with nothing left in it. Any byte at all raises
         * SSLProtocolException, which the stringifier shows as text.
         */
        private EmptyServerNameSpec(final ByteBuffer buffer) throws IOException {
            if (buffer.remaining() != 0) {
                throw new SSLProtocolException(decodedStrings[0]);
            }
        }

        @Override
        public String toString() {
            // Every instance prints the same text because the extension carries no content.
            return decodedStrings[1];
        }
    }

    /**
     * Runs on the server for the client's server_name extension. It parses the list, picks a name
     * with the configured matchers, and saves the result for the server-hello and
     * encrypted-extensions producers.
     */
    private static final class ChServerNameConsumer implements SSLExtension.ExtensionConsumer {
        private static final String[] decodedStrings;

        // Decodes the message table.
        static {
            // Ten slots. Entries 1, 3, 8 and 9 are passed to SSLLogger.isOn as log selectors,
            // entry 6 is the UNRECOGNIZED_NAME alert text, and the rest are log messages.
            String[] table = new String[10];
            int index = 0;
            String encoded = "";
            int nextState = -1;
            decode:
            while (true) {
                int state = nextState;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                boolean scanned = length <= 1;
                while (true) {
                    if (!scanned) {
                        int at = pos;
                        while (true) {
                            char ch = chars[at];
                            int key;
                            switch (pos % 5) {
                                case 0:
                                    key = 60;
                                    break;
                                case 1:
                                    key = 17;
                                    break;
                                case 2:
                                    key = 68;
                                    break;
                                case 3:
                                    key = 4;
                                    break;
                                default:
                                    key = 66;
                                    break;
                            }
                            chars[at] = (char) (ch ^ key);
                            pos++;
                            if (length != 0) {
                                break;
                            }
                            at = length;
                        }
                        scanned = true;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        // The default branch fills slot 0 on the first pass, then states 0 to 8
                        // fill slots 1 to 9 one at a time, and only state 8 assigns the complete
                        // array.
                        switch (state) {
                            case 0:
                                table[index] = value;
                                index = 2;
                                encoded = "";
                                nextState = 1;
                                continue decode;
                            case 1:
                                table[index] = value;
                                index = 3;
                                encoded = "";
                                nextState = 2;
                                continue decode;
                            case 2:
                                table[index] = value;
                                index = 4;
                                encoded = "";
                                nextState = 3;
                                continue decode;
                            case 3:
                                table[index] = value;
                                index = 5;
                                encoded = "";
                                nextState = 4;
                                continue decode;
                            case 4:
                                table[index] = value;
                                index = 6;
                                encoded = "";
                                nextState = 5;
                                continue decode;
                            case 5:
                                table[index] = value;
                                index = 7;
                                encoded = "";
                                nextState = 6;
                                continue decode;
                            case 6:
                                table[index] = value;
                                index = 8;
                                encoded = "";
                                nextState = 7;
                                continue decode;
                            case 7:
                                table[index] = value;
                                index = 9;
                                encoded = "";
                                nextState = 8;
                                continue decode;
                            case 8:
                                table[index] = value;
                                decodedStrings = table;
                                break decode;
                            default:
                                table[index] = value;
                                index = 1;
                                encoded = "";
                                nextState = 0;
                                continue decode;
                        }
                    }
                    scanned = false;
                }
            }
        }

        @Override
        public void consume(final ConnectionContext handshakeContext, final HandshakeType.HandshakeContext handshakeMessage, final ByteBuffer buffer) throws IOException {
            final ServerHandshakeContext serverHandshakeContext = (ServerHandshakeContext) handshakeContext;
            // When the extension is disabled, it is ignored with only a log line. Nothing is
            // stored under CH_SERVER_NAME, so neither server producer will acknowledge it later.
            if (!serverHandshakeContext.sslConfig.isAvailable(SSLExtension.CH_SERVER_NAME)) {
                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[1])) {
                    SSLLogger.fine(decodedStrings[7] + SSLExtension.CH_SERVER_NAME.name);
                }
                return;
            }
            ServerNameSpec serverNameSpec;
            try {
                // Any parse failure, such as a bad length, an empty or invalid host name, or a
                // repeated type, becomes a fatal UNEXPECTED_MESSAGE alert carrying the original
                // exception.
                serverNameSpec = new ServerNameSpec(buffer);
            }
            catch (IOException ex) {
                throw serverHandshakeContext.conContext.fatal(AlertType.UNEXPECTED_MESSAGE, ex);
            }
            // The parsed spec is stored before matching. This entry is what lets the server-hello
            // and encrypted-extensions producers see that the client asked for a name.
            serverHandshakeContext.handshakeExtensions.put(SSLExtension.CH_SERVER_NAME, serverNameSpec);
            SNIServerName matchedServerName = null;
            // With matchers configured, a name must be accepted or the handshake fails with
            // UNRECOGNIZED_NAME. With none configured, any list is accepted but matchedServerName
            // stays null, so no acknowledgement is sent later.
            if (!serverHandshakeContext.sslConfig.sniMatchers.isEmpty()) {
                matchedServerName = findMatchingServerName(serverHandshakeContext.sslConfig.sniMatchers, serverNameSpec.serverNames);
                if (matchedServerName == null) {
                    throw serverHandshakeContext.conContext.fatal(AlertType.UNRECOGNIZED_NAME, decodedStrings[6]);
                }
                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[8])) {
                    SSLLogger.fine(decodedStrings[0] + matchedServerName + decodedStrings[2]);
                }
            }
            else if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[3])) {
                SSLLogger.fine(decodedStrings[4]);
            }
            // A resumed session is only kept if it was made for the same server name.
            if (serverHandshakeContext.isResumption && serverHandshakeContext.resumingSession != null
                    && !Objects.equals(matchedServerName, serverHandshakeContext.resumingSession.serverName)) {
                serverHandshakeContext.isResumption = false;
                serverHandshakeContext.resumingSession = null;
                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[9])) {
                    SSLLogger.fine(decodedStrings[5]);
                }
            }
            // The full list the client sent is kept separately from the single matched name, which
            // may be null.
            serverHandshakeContext.requestedServerNames = serverNameSpec.serverNames;
            serverHandshakeContext.requestedServerName = matchedServerName;
        }

        /**
         * Returns the first name accepted by a matcher, trying matchers in collection order. For
         * example, with names [host "a"] and matchers [A, B] both of the host type, where A
         * rejects "a" and B accepts it, A stops after its one try and B returns "a". A null or
         * empty list, or no match at all, yields null.
         */
        private static SNIServerName findMatchingServerName(final Collection<SNIMatcher> matchers, final List<SNIServerName> list) {
            if (list != null && !list.isEmpty()) {
                for (final SNIMatcher sniMatcher : matchers) {
                    final int type = sniMatcher.getType();
                    for (final SNIServerName sniServerName : list) {
                        // Only the first name of the matcher's type is checked.
                        if (sniServerName.getType() == type) {
                            if (sniMatcher.matches(sniServerName)) {
                                return sniServerName;
                            }
                            // Once a matcher has tried the name of its type, no later name is
                            // checked. The parser keeps one name per type, so nothing further of
                            // that type is in the list.
                            break;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs on the client to build the server_name body for its hello, choosing names from the
     * resumed session or from the configuration.
     */
    private static final class ChServerNameProducer implements HandshakeProducer {
        private static final String[] decodedStrings;

        // Decodes the message table.
        static {
            // Entries 3 and 2 are the log selectors for the two warnings, and entries 1 and 0 are
            // the warning texts.
            String[] table = new String[4];
            int index = 0;
            String encoded = "";
            int nextState = -1;
            decode:
            while (true) {
                int state = nextState;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                boolean scanned = length <= 1;
                while (true) {
                    if (!scanned) {
                        int at = pos;
                        while (true) {
                            char ch = chars[at];
                            int key;
                            switch (pos % 5) {
                                case 0:
                                    key = 26;
                                    break;
                                case 1:
                                    key = 95;
                                    break;
                                case 2:
                                    key = 45;
                                    break;
                                case 3:
                                    key = 85;
                                    break;
                                default:
                                    key = 9;
                                    break;
                            }
                            chars[at] = (char) (ch ^ key);
                            pos++;
                            if (length != 0) {
                                break;
                            }
                            at = length;
                        }
                        scanned = true;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        // The four slots fill from 0 to 3 as the state moves from -1 to 2, and the
                        // array is published only when the last slot is written.
                        switch (state) {
                            case 0:
                                table[index] = value;
                                index = 2;
                                encoded = "";
                                nextState = 1;
                                continue decode;
                            case 1:
                                table[index] = value;
                                index = 3;
                                encoded = "";
                                nextState = 2;
                                continue decode;
                            case 2:
                                table[index] = value;
                                decodedStrings = table;
                                break decode;
                            default:
                                table[index] = value;
                                index = 1;
                                encoded = "";
                                nextState = 0;
                                continue decode;
                        }
                    }
                    scanned = false;
                }
            }
        }

        @Override
        public byte[] produce(final ConnectionContext handshakeContext, final HandshakeType.HandshakeContext handshakeMessage) throws IOException {
            final ClientHandshakeContext clientHandshakeContext = (ClientHandshakeContext) handshakeContext;
            // When the extension is disabled, null keeps it out of the hello and nothing goes
            // under CH_SERVER_NAME. The server-hello and encrypted-extensions consumers will then
            // reject any server_name reply.
            if (!clientHandshakeContext.sslConfig.isAvailable(SSLExtension.CH_SERVER_NAME)) {
                if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[3])) {
                    SSLLogger.warning(decodedStrings[1]);
                }
                return null;
            }
            List<SNIServerName> requestedServerNames;
            // A resumption offers the names stored with the session, so the server's check against
            // the session's name (in ChServerNameConsumer) can let the resumption go ahead.
            if (clientHandshakeContext.isResumption && clientHandshakeContext.resumingSession != null) {
                requestedServerNames = clientHandshakeContext.resumingSession.getRequestedServerNames();
            }
            else {
                requestedServerNames = clientHandshakeContext.sslConfig.serverNames;
            }
            if (requestedServerNames != null && !requestedServerNames.isEmpty()) {
                // Each entry takes ENTRY_HEADER_LENGTH bytes (one type byte and a two-byte length)
                // plus the name bytes. For one host name "a.com", listLength is 3 + 5 = 8.
                int listLength = 0;
                for (final SNIServerName sniServerName : requestedServerNames) {
                    listLength += ServerNameSpec.ENTRY_HEADER_LENGTH;
                    listLength += sniServerName.getEncoded().length;
                }
                // The two extra bytes hold the list length. For "a.com" the body is 10 bytes: 00
                // 08, then type 00, then 00 05, then the five name bytes.
                final byte[] extData = new byte[listLength + 2];
                final ByteBuffer output = ByteBuffer.wrap(extData);
                ExtensionCodec.putInt16(output, listLength);
                // Entries are written in the same order and with the same encoded bytes as were
                // counted, so the buffer is filled exactly.
                for (final SNIServerName sniServerName : requestedServerNames) {
                    ExtensionCodec.putInt8(output, sniServerName.getType());
                    ExtensionCodec.putBytes16(output, sniServerName.getEncoded());
                }
                // These records let the server-hello and encrypted-extensions consumers check that
                // the client asked for SNI, and take the first name as the one in use.
                clientHandshakeContext.requestedServerNames = requestedServerNames;
                clientHandshakeContext.handshakeExtensions.put(SSLExtension.CH_SERVER_NAME, new ServerNameSpec(requestedServerNames));
                return extData;
            }
            // With no names to send, the extension is left out and a warning is logged.
            if (SSLLogger.isOn && SSLLogger.isOn(decodedStrings[2])) {
                SSLLogger.warning(decodedStrings[0]);
            }
            return null;
        }
    }

    /**
     * Turns the raw client server_name body into one line per name for error output, or into the
     * parse error's message if the bytes are malformed.
     */
    private static final class ChServerNameStringifier implements ErrorStringifier {
        @Override
        public String toString(final ByteBuffer buffer) {
            try {
                return new ServerNameSpec(buffer).toString();
            }
            catch (IOException ex) {
                return ex.getMessage();
            }
        }
    }

    /**
     * Holds the ordered list of server names from a client hello, either built from the names the
     * client sends or parsed from the bytes a server receives.
     */
    static final class ServerNameSpec implements SSLExtension.SSLExtensionSpec {
        /**
         * One type byte plus a two-byte name length, counted per entry both when sizing the
         * client's body and in the wire layout.
         */
        static final int ENTRY_HEADER_LENGTH = 3;
        /**
         * At most one name per name type when parsed from bytes. When built from a list, it is an
         * unmodifiable copy.
         */
        final List<SNIServerName> serverNames;
        private static final String[] decodedStrings;

        // Decodes the message table.
        static {
            // Ten slots for error and display text. Slot 0 is the text for an empty list, and the
            // others are the parts of the parse errors below.
            String[] table = new String[10];
            int index = 0;
            String encoded = "";
            int nextState = -1;
            decode:
            while (true) {
                int state = nextState;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                boolean scanned = length <= 1;
                while (true) {
                    if (!scanned) {
                        int at = pos;
                        while (true) {
                            char ch = chars[at];
                            int key;
                            switch (pos % 5) {
                                case 0:
                                    key = 121;
                                    break;
                                case 1:
                                    key = 116;
                                    break;
                                case 2:
                                    key = 35;
                                    break;
                                case 3:
                                    key = 121;
                                    break;
                                default:
                                    key = 78;
                                    break;
                            }
                            chars[at] = (char) (ch ^ key);
                            pos++;
                            if (length != 0) {
                                break;
                            }
                            at = length;
                        }
                        scanned = true;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        // Slot 0 comes from the first pass and slots 1 to 9 from states 0 to 8.
                        // Publishing waits for state 8, so readers never see a partly filled
                        // table.
                        switch (state) {
                            case 0:
                                table[index] = value;
                                index = 2;
                                encoded = "";
                                nextState = 1;
                                continue decode;
                            case 1:
                                table[index] = value;
                                index = 3;
                                encoded = "";
                                nextState = 2;
                                continue decode;
                            case 2:
                                table[index] = value;
                                index = 4;
                                encoded = "";
                                nextState = 3;
                                continue decode;
                            case 3:
                                table[index] = value;
                                index = 5;
                                encoded = "";
                                nextState = 4;
                                continue decode;
                            case 4:
                                table[index] = value;
                                index = 6;
                                encoded = "";
                                nextState = 5;
                                continue decode;
                            case 5:
                                table[index] = value;
                                index = 7;
                                encoded = "";
                                nextState = 6;
                                continue decode;
                            case 6:
                                table[index] = value;
                                index = 8;
                                encoded = "";
                                nextState = 7;
                                continue decode;
                            case 7:
                                table[index] = value;
                                index = 9;
                                encoded = "";
                                nextState = 8;
                                continue decode;
                            case 8:
                                table[index] = value;
                                decodedStrings = table;
                                break decode;
                            default:
                                table[index] = value;
                                index = 1;
                                encoded = "";
                                nextState = 0;
                                continue decode;
                        }
                    }
                    scanned = false;
                }
            }
        }

        private ServerNameSpec(final List<SNIServerName> list) {
            // The list is copied, so later changes to the caller's list, such as the configured
            // server names, do not change what was sent.
            this.serverNames = Collections.unmodifiableList(new ArrayList<>(list));
        }

        private ServerNameSpec(final ByteBuffer buffer) throws IOException {
            // At least the two-byte list length must be present before anything else is read.
            if (buffer.remaining() < 2) {
                throw new SSLProtocolException(decodedStrings[4]);
            }
            final int listLength = ExtensionCodec.getInt16(buffer);
            // The declared length must be non-zero and must cover exactly the rest of the buffer.
            // Given 00 08, eight more bytes pass, while seven or nine fail. A non-zero length also
            // guarantees the loop adds at least one name.
            if (listLength == 0 || listLength != buffer.remaining()) {
                throw new SSLProtocolException(decodedStrings[3]);
            }
            // Keeps one name per name type, in the order received.
            final Map<Integer, SNIServerName> namesByType = new LinkedHashMap<>();
            while (buffer.hasRemaining()) {
                // Each entry is read as a one-byte type followed by a name with a two-byte length
                // prefix, matching how ChServerNameProducer writes entries.
                final int nameType = ExtensionCodec.getInt8(buffer);
                final byte[] encoded = ExtensionCodec.getBytes16(buffer);
                SNIServerName sniServerName;
                if (nameType == StandardConstants.SNI_HOST_NAME) {
                    // An empty host name is rejected before SNIHostName is built, with its own
                    // message.
                    if (encoded.length == 0) {
                        throw new SSLProtocolException(decodedStrings[7]);
                    }
                    try {
                        sniServerName = new SNIHostName(encoded);
                    }
                    catch (IllegalArgumentException ex) {
                        // An invalid host name is reported with its type, its text read as UTF-8,
                        // and a hex dump of the raw bytes, and the original exception is kept as
                        // the cause.
                        throw (SSLProtocolException) new SSLProtocolException(decodedStrings[5] + nameType + decodedStrings[1] + new String(encoded, StandardCharsets.UTF_8) + decodedStrings[6] + HexFormatter.format(encoded) + "").initCause(ex);
                    }
                }
                else {
                    try {
                        // Names of types other than host_name are kept as opaque bytes, so a
                        // matcher registered for that type can still inspect them.
                        sniServerName = new UnknownServerName(nameType, encoded);
                    }
                    catch (IllegalArgumentException ex) {
                        throw (SSLProtocolException) new SSLProtocolException(decodedStrings[2] + nameType + decodedStrings[8] + HexFormatter.format(encoded) + "").initCause(ex);
                    }
                }
                // A second name of a type already seen fails the parse. For example, two host_name
                // entries make put return the first one, and the error names type 0.
                if (namesByType.put(sniServerName.getType(), sniServerName) != null) {
                    throw new SSLProtocolException(decodedStrings[9] + sniServerName.getType());
                }
            }
            // LinkedHashMap keeps the order received, so the first name sent stays first in the
            // list.
            this.serverNames = new ArrayList<>(namesByType.values());
        }

        @Override
        public String toString() {
            // Covers a spec with no names, printing the fixed text instead of an empty string.
            if (this.serverNames == null || this.serverNames.isEmpty()) {
                return decodedStrings[0];
            }
            final StringBuilder sb = new StringBuilder(512);
            // Each name is printed on its own line, with a newline after the last one too.
            for (final SNIServerName sniServerName : this.serverNames) {
                sb.append(sniServerName.toString());
                sb.append("\n");
            }
            return sb.toString();
        }

        /**
         * Gives names of unrecognised types a concrete SNIServerName, which is abstract. Its
         * constructor throws IllegalArgumentException for arguments it does not accept, and the
         * parser wraps that in SSLProtocolException.
         */
        private static class UnknownServerName extends SNIServerName {
            UnknownServerName(final int type, final byte[] encoded) {
                super(type, encoded);
            }
        }
    }
}
