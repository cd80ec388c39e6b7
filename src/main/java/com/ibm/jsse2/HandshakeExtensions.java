/*
 * Holds the extensions block of one handshake message, either parsed from an incoming buffer or
 * built up for an outgoing one. The parsing constructor splits the wire block into per-extension
 * byte arrays and keeps those that the given SSLExtension list can load. The empty constructor
 * starts a block that produceExtensions or reproduceExtensions then fill. The consume methods hand
 * each extension its stored data, or report that it is absent, and writeExtensions serializes the
 * block. A running byte count, kept in step with extensionData, sets both the length prefix and
 * whether anything is written at all.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

final class HandshakeExtensions {
    private final Map<Integer, byte[]> rawExtensionData;
    /**
     * Insertion-ordered map from extension to its body bytes, without the id and length header;
     * only these entries are consumed or written.
     */
    private Map<SSLExtension, byte[]> extensionData;
    private final HandshakeType.HandshakeContext context;
    /**
     * Total encoded size of the block, including its own two-byte list-length prefix and a
     * four-byte header per stored extension.
     */
    private int extensionsLength;
    private static final String[] strings;

    static {
        // Each entry of this table is decoded once, at class load, by the loop below. The results
        // fill strings, whose entries are picked by index throughout the class as logger topics
        // and message text.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            // each char is XOR-masked with a key cycling over five values
            while (pos < chars.length) {
                int key;
                // The key depends only on pos % 5. For example, pos 7 gives 7 % 5 = 2, so that
                // char uses the third key.
                switch (pos % 5) {
                    case 0:
                        key = 103;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 45;
                        break;
                    default:
                        key = 123;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    HandshakeExtensions(HandshakeType.HandshakeContext context) {
        this.extensionData = new LinkedHashMap<>();
        // This map is only allocated while logging is on. It records every received extension by
        // numeric id, including ignored ones, so that toString can show them.
        this.rawExtensionData = SSLLogger.isOn ? new LinkedHashMap<>() : null;
        this.context = context;
        // Starts at 2 so the list-length prefix is counted before any extension is added.
        this.extensionsLength = 2;
    }

    HandshakeExtensions(HandshakeType.HandshakeContext context, ByteBuffer buffer, SSLExtension[] extensions) throws IOException {
        this.extensionData = new LinkedHashMap<>();
        this.rawExtensionData = SSLLogger.isOn ? new LinkedHashMap<>() : null;
        this.context = context;
        int extsLen = ExtensionCodec.getInt16(buffer);
        // Adding 2 keeps the same convention as the empty constructor, so the count includes the
        // prefix.
        this.extensionsLength = extsLen + 2;

        while(extsLen > 0) {
            int extId = ExtensionCodec.getInt16(buffer);
            int extLen = ExtensionCodec.getInt16(buffer);
            // A declared body longer than the bytes left is rejected with a fatal alert before
            // anything is read.
            if (extLen > buffer.remaining()) {
                throw context.owner.conContext.fatal(AlertType.ILLEGAL_PARAMETER, strings[27] + extId + strings[25]);
            }

            boolean isSupported = true;
            HandshakeType handshakeType = context.handshakeType();
            // The id is recognized but has no definition for the current handshake type.
            if (SSLExtension.isKnown(extId) && SSLExtension.find(handshakeType, extId) == null) {
                // supported_groups in a ServerHello is tolerated: it is dropped with a warning
                // instead of aborting the handshake.
                if (extId == SSLExtension.CH_SUPPORTED_GROUPS.id && handshakeType == HandshakeType.SERVER_HELLO) {
                    isSupported = false;
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[26])) {
                        SSLLogger.warning(strings[22]);
                    }
                } else {
                    // Any other misplaced known id is fatal only in a ServerHello; for other
                    // handshake types it is silently skipped.
                    if (handshakeType == HandshakeType.SERVER_HELLO) {
                        throw context.owner.conContext.fatal(AlertType.UNSUPPORTED_EXTENSION, strings[28] + extId + strings[29] + handshakeType.name);
                    }

                    isSupported = false;
                }
            }

            if (isSupported) {
                isSupported = false;
                int index = 0;

                // The body runs at most once. It either stores the data under the first matching
                // entry or falls through to the skip handling and breaks.
                while(true) {
                    if (index < extensions.length) {
                        SSLExtension ext = extensions[index];
                        // An entry whose id matches but has no onLoadConsumer is passed over, so
                        // its data is never stored in extensionData.
                        if (ext.id != extId || ext.onLoadConsumer == null) {
                            ++index;
                            continue;
                        }

                        if (ext.handshakeType != handshakeType) {
                            throw context.owner.conContext.fatal(AlertType.UNSUPPORTED_EXTENSION, strings[24] + extId + strings[20] + handshakeType.name);
                        }

                        byte[] extData = new byte[extLen];
                        buffer.get(extData);
                        this.extensionData.put(ext, extData);
                        if (this.rawExtensionData != null) {
                            this.rawExtensionData.put(extId, extData);
                        }

                        isSupported = true;
                    }

                    if (isSupported) {
                        break;
                    }

                    // No usable entry matched. The bytes are copied only if logging is on;
                    // otherwise they are skipped.
                    if (this.rawExtensionData != null) {
                        byte[] extData = new byte[extLen];
                        buffer.get(extData);
                        this.rawExtensionData.put(extId, extData);
                        if (SSLLogger.isOn && SSLLogger.isOn(strings[23])) {
                            SSLLogger.fine(strings[21], formatExtensionData(extId, extData));
                        }
                    } else {
                        // Moving the position skips the body without copying it, which keeps the
                        // buffer aligned on the next extension header.
                        buffer.position(buffer.position() + extLen);
                    }
                    break;
                }
            } else if (this.rawExtensionData != null) {
                byte[] extData = new byte[extLen];
                buffer.get(extData);
                this.rawExtensionData.put(extId, extData);
                if (SSLLogger.isOn && SSLLogger.isOn(strings[23])) {
                    SSLLogger.fine(strings[21], formatExtensionData(extId, extData));
                }
            } else {
                buffer.position(buffer.position() + extLen);
            }

            // Each extension consumes its four header bytes plus its body. For example, extsLen 10
            // with one 6-byte body gives 10 - (4 + 6) = 0 and ends the loop.
            extsLen -= 4 + extLen;
        }

    }

    byte[] getExtensionData(SSLExtension extension) {
        // Returns null when the extension was not received or produced.
        return this.extensionData.get(extension);
    }

    void consumeOnLoadExtensions(ConnectionContext connection, SSLExtension[] extensions) throws IOException {
        for (SSLExtension ext : extensions) {
            // When no protocol has been negotiated yet, no extension is filtered out here.
            if (connection.negotiatedProtocol != null && !ext.isAvailable(connection.negotiatedProtocol)) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[32])) {
                    SSLLogger.fine(strings[36] + ext.name);
                }
            } else if (this.extensionData.containsKey(ext)) {
                if (ext.onLoadConsumer == null) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[35])) {
                        SSLLogger.warning(strings[33] + ext.name);
                    }
                } else {
                    // The wrapper starts at position 0 on every call and shares the stored array.
                    ByteBuffer buffer = ByteBuffer.wrap(this.extensionData.get(ext));
                    ext.consumeOnLoad(connection, this.context, buffer);
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[37])) {
                        SSLLogger.fine(strings[31] + ext.name);
                    }
                }
            } else if (ext.onLoadAbsence != null) {
                // An absent extension with an absence handler still gets a callback, so it can
                // apply a default.
                ext.absentOnLoad(connection, this.context);
            } else if (SSLLogger.isOn && SSLLogger.isOn(strings[30])) {
                SSLLogger.fine(strings[34] + ext.name);
            }
        }

    }

    void consumeOnTradeExtensions(ConnectionContext connection, SSLExtension[] extensions) throws IOException {
        for (SSLExtension ext : extensions) {
            // The trade phase passes no bytes, only the connection and the handshake context.
            if (this.extensionData.containsKey(ext)) {
                if (ext.onTradeConsumer == null) {
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                        SSLLogger.warning(strings[5] + ext.name);
                    }
                } else {
                    ext.consumeOnTrade(connection, this.context);
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[4])) {
                        SSLLogger.fine(strings[2] + ext.name);
                    }
                }
            } else if (ext.onTradeAbsence != null) {
                ext.absentOnTrade(connection, this.context);
            } else if (SSLLogger.isOn && SSLLogger.isOn(strings[1])) {
                SSLLogger.fine(strings[3] + ext.name);
            }
        }

    }

    void produceExtensions(ConnectionContext connection, SSLExtension[] extensions) throws IOException {
        for (SSLExtension ext : extensions) {
            // An entry that is already present is never produced again; reproduceExtensions is the
            // path that replaces one.
            if (this.extensionData.containsKey(ext)) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[7])) {
                    SSLLogger.fine(strings[11] + ext.name);
                }
            } else if (ext.networkProducer == null) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[10])) {
                    SSLLogger.warning(strings[12] + ext.name);
                }
            } else {
                // A null result means the extension produced nothing, so it is neither stored nor
                // counted.
                byte[] encoded = ext.produce(connection, this.context);
                if (encoded != null) {
                    this.extensionData.put(ext, encoded);
                    // The four bytes are the two-byte id plus the two-byte body length written by
                    // writeExtensions.
                    this.extensionsLength += 4 + encoded.length;
                } else if (SSLLogger.isOn && SSLLogger.isOn(strings[8])) {
                    SSLLogger.fine(strings[9] + ext.name);
                }
            }
        }

    }

    /**
     * Unlike produceExtensions, this method overwrites existing entries and corrects the count.
     * For example, replacing a 5-byte body with an 8-byte one changes extensionsLength by -(4+5) +
     * (4+8) = +3.
     */
    void reproduceExtensions(ConnectionContext connection, SSLExtension[] extensions) throws IOException {
        for (SSLExtension ext : extensions) {
            if (ext.networkProducer == null) {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[19])) {
                    SSLLogger.warning(strings[18] + ext.name);
                }
            } else {
                byte[] encoded = ext.produce(connection, this.context);
                byte[] previous;
                if (encoded != null) {
                    if (this.extensionData.containsKey(ext)) {
                        previous = this.extensionData.replace(ext, encoded);
                        if (previous != null) {
                            this.extensionsLength -= 4 + previous.length;
                        }

                        this.extensionsLength += 4 + encoded.length;
                    } else {
                        this.extensionData.put(ext, encoded);
                        this.extensionsLength += 4 + encoded.length;
                    }
                } else if (SSLLogger.isOn && SSLLogger.isOn(strings[16])) {
                    SSLLogger.fine(strings[17] + ext.name);
                }
            }
        }

    }

    int getExtensionsLength() {
        // An empty map reports 0, not the initial 2, so writeExtensions then omits the block
        // entirely, prefix included.
        return this.extensionData.isEmpty() ? 0 : this.extensionsLength;
    }

    void writeExtensions(HandshakeOutput output) throws IOException {
        int extListLen = this.getExtensionsLength();
        if (extListLen != 0) {
            // The prefix excludes its own two bytes. For example, one 3-byte body gives a count of
            // 2 + 4 + 3 = 9, so 7 is written, followed by the 2-byte id, the 2-byte length and the
            // 3 body bytes.
            output.putInt16(extListLen - 2);
            // Output order follows SSLExtension.values(), not the insertion order of
            // extensionData.
            for (SSLExtension ext : SSLExtension.values()) {
                byte[] extData = this.extensionData.get(ext);
                if (extData != null) {
                    output.putInt16(ext.id);
                    output.putBytes16(extData);
                }
            }
        }

    }

    @Override
    public String toString() {
        if (this.extensionData.isEmpty() && (this.rawExtensionData == null || this.rawExtensionData.isEmpty())) {
            return strings[15];
        } else {
            StringBuilder builder = new StringBuilder(512);
            // The raw map is preferred because it also holds received ids that were never stored.
            // Each id is looked up for the current handshake type, and ids with no match fall back
            // to a hex dump.
            if (this.rawExtensionData != null && !this.rawExtensionData.isEmpty()) {
                for (Entry<Integer, byte[]> en : this.rawExtensionData.entrySet()) {
                    SSLExtension ext = SSLExtension.find(this.context.handshakeType(), en.getKey());
                    if (builder.length() != 0) {
                        builder.append(strings[13]);
                    }

                    if (ext != null) {
                        builder.append(ext.toString(ByteBuffer.wrap(en.getValue())));
                    } else {
                        builder.append(formatExtensionData(en.getKey(), en.getValue()));
                    }
                }
            } else {
                // Reached for produced blocks, or for received ones when logging was off at
                // construction.
                for (Entry<SSLExtension, byte[]> en : this.extensionData.entrySet()) {
                    if (builder.length() != 0) {
                        builder.append(strings[14]);
                    }

                    builder.append(en.getKey().toString(ByteBuffer.wrap(en.getValue())));
                }
            }

            return builder.toString();
        }
    }

    private static String formatExtensionData(int id, byte[] data) {
        String extName = SSLExtension.nameOf(id);
        // Locale.ENGLISH fixes how the numeric id is formatted, whatever the default locale.
        MessageFormat messageFormat = new MessageFormat(strings[6], Locale.ENGLISH);
        String encoded = (new HexDumpEncoder()).encodeBuffer(data);
        Object[] messageFields = new Object[]{extName, id, HexFormatter.indent(encoded)};
        return messageFormat.format(messageFields);
    }
}
