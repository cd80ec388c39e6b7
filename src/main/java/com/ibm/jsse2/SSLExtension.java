/*
 * Maps each hello extension, per message type, to its wire id, the version range it may appear in,
 * and the handlers that produce, consume and describe it. Callers look a constant up by message
 * type and id and check its availability for a version. They then call the delegating methods,
 * each of which forwards to its stored handler.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * The extensions of the hello messages, each joined to its producer, consumers and stringifier.
 */
enum SSLExtension {
    /**
     * The three server_name constants share wire id 0 and differ in message type and version
     * range. The ServerHello form stops at TLS 1.2, and the EncryptedExtensions form exists only
     * in TLS 1.3.
     */
    CH_SERVER_NAME(0x0000, "server_name", HandshakeType.CLIENT_HELLO,
            ProtocolVersion.TLS10, ProtocolVersion.TLS13,
            ServerNameExtensions.clientHelloProducer, ServerNameExtensions.clientHelloConsumer, null,
            ServerNameExtensions.clientHelloStringifier),
    SH_SERVER_NAME(0x0000, "server_name", HandshakeType.SERVER_HELLO,
            ProtocolVersion.TLS10, ProtocolVersion.TLS12,
            ServerNameExtensions.serverHelloProducer, ServerNameExtensions.serverHelloConsumer, null,
            ServerNameExtensions.encryptedExtensionsStringifier),
    EE_SERVER_NAME(0x0000, "server_name", HandshakeType.ENCRYPTED_EXTENSIONS,
            ProtocolVersion.TLS13, ProtocolVersion.TLS13,
            ServerNameExtensions.encryptedExtensionsProducer, ServerNameExtensions.encryptedExtensionsConsumer, null,
            ServerNameExtensions.encryptedExtensionsStringifier),
    /**
     * supported_groups is listed with no producer, consumers or stringifier, so toString falls
     * back to hex for it.
     */
    CH_SUPPORTED_GROUPS(0x000A, "supported_groups", HandshakeType.CLIENT_HELLO,
            ProtocolVersion.TLS10, ProtocolVersion.TLS13,
            null, null, null,
            null),
    /**
     * extended_master_secret ends at TLS 1.2, so a configuration enabling only TLS 1.3 reports it
     * unavailable. Unlike server_name, it has an absence handler.
     */
    CH_EXTENDED_MASTER_SECRET(0x0017, "extended_master_secret", HandshakeType.CLIENT_HELLO,
            ProtocolVersion.TLS10, ProtocolVersion.TLS12,
            ExtendedMasterSecretExtensions.clientEmsProducer, ExtendedMasterSecretExtensions.clientEmsConsumer,
            ExtendedMasterSecretExtensions.clientEmsAbsence,
            ExtendedMasterSecretExtensions.emsStringifier),
    SH_EXTENDED_MASTER_SECRET(0x0017, "extended_master_secret", HandshakeType.SERVER_HELLO,
            ProtocolVersion.TLS10, ProtocolVersion.TLS12,
            ExtendedMasterSecretExtensions.serverEmsProducer, ExtendedMasterSecretExtensions.serverEmsConsumer,
            ExtendedMasterSecretExtensions.serverEmsAbsence,
            ExtendedMasterSecretExtensions.emsStringifier);

    /*
     * Consumes the data of one extension when its message is loaded.
     */
    interface ExtensionConsumer {
        void consume(ConnectionContext context, HandshakeType.HandshakeContext message,
                ByteBuffer buffer) throws IOException;
    }

    /*
     * Marks the parsed value of an extension.
     */
    interface SSLExtensionSpec {
    }

    /**
     * The two-byte extension type written on the wire; the same value appears in several
     * constants.
     */
    final int id;
    final String name;
    final HandshakeType handshakeType;
    final HandshakeProducer networkProducer;
    final ExtensionConsumer onLoadConsumer;
    final HandshakeConsumer onLoadAbsence;
    final HandshakeConsumer onTradeConsumer = null;
    final HandshakeConsumer onTradeAbsence = null;
    private final ProtocolVersion earliestVersion;
    private final ProtocolVersion latestVersion;
    private final ErrorStringifier stringifier;

    SSLExtension(int id, String name, HandshakeType handshakeType,
            ProtocolVersion earliestVersion, ProtocolVersion latestVersion,
            HandshakeProducer networkProducer, ExtensionConsumer onLoadConsumer,
            HandshakeConsumer onLoadAbsence, ErrorStringifier stringifier) {
        this.id = id;
        this.name = name;
        this.handshakeType = handshakeType;
        this.earliestVersion = earliestVersion;
        this.latestVersion = latestVersion;
        this.networkProducer = networkProducer;
        this.onLoadConsumer = onLoadConsumer;
        this.onLoadAbsence = onLoadAbsence;
        this.stringifier = stringifier;
    }

    /**
     * Matches on the id alone, so id 0 counts as known whatever message it arrived in.
     */
    static boolean isKnown(int id) {
        for (SSLExtension ext : values()) {
            if (ext.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both the message type and the id. For example, ENCRYPTED_EXTENSIONS with 0x0017
     * returns null, since no extended_master_secret constant has that message type.
     */
    static SSLExtension find(HandshakeType handshakeType, int id) {
        for (SSLExtension ext : values()) {
            if (ext.id == id && ext.handshakeType == handshakeType) {
                return ext;
            }
        }
        return null;
    }

    /**
     * Returns the name of the first constant with the id; the constants sharing an id here also
     * share their name.
     */
    static String nameOf(int id) {
        for (SSLExtension ext : values()) {
            if (ext.id == id) {
                return ext.name;
            }
        }
        return "unknown extension";
    }

    /**
     * An inclusive range by declaration order. SH_SERVER_NAME with TLS13 compares above its latest
     * version, TLS12, and is unavailable, while TLS10 equals its earliest and is available.
     */
    boolean isAvailable(ProtocolVersion version) {
        return version.compareTo(earliestVersion) >= 0 && version.compareTo(latestVersion) <= 0;
    }

    /**
     * Forwards to the producer, whose null result means the extension is left out.
     */
    byte[] produce(ConnectionContext context, HandshakeType.HandshakeContext message) throws IOException {
        return networkProducer.produce(context, message);
    }

    void consumeOnLoad(ConnectionContext context, HandshakeType.HandshakeContext message,
            ByteBuffer buffer) throws IOException {
        onLoadConsumer.consume(context, message, buffer);
    }

    /**
     * Runs the absence handler, for a loaded message that lacks this extension.
     */
    void absentOnLoad(ConnectionContext context, HandshakeType.HandshakeContext message) throws IOException {
        onLoadAbsence.consume(context, message);
    }

    void consumeOnTrade(ConnectionContext context, HandshakeType.HandshakeContext message) throws IOException {
        onTradeConsumer.consume(context, message);
    }

    void absentOnTrade(ConnectionContext context, HandshakeType.HandshakeContext message) throws IOException {
        onTradeAbsence.consume(context, message);
    }

    String toString(ByteBuffer buffer) {
        // Without a stringifier, the data is shown as spaced uppercase hex of the buffer's whole
        // backing array, after the extension name as in the stringified case.
        String data = stringifier == null ? HexFormatter.format(buffer.array()) : stringifier.toString(buffer);
        return name + ": " + data;
    }
}
