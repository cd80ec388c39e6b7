/*
 * Drives the extension code end to end in one process. A client context and a server context are
 * built for the version named on the command line. Each message's extension block is produced by
 * send and is parsed and consumed on the other side by receive, and every block sent goes into one
 * shared HandshakeHash. After both hellos, the hash is given its engine and digested, and the
 * digest is signed and verified with a fresh RSA key pair. The server must consume the ClientHello
 * before it answers, because the session flag set from that consumption precedes its answer.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;

/*
 * Plays the caller of the library: a client and a server exchange the extensions of their hellos
 * in memory, hash what they sent, and sign and verify the transcript digest.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are needed, and the third must be TLS12 or TLS13, the only two
        // strings the pattern admits; anything else exits with status 2 before any context is
        // built.
        if (args.length != 3 || !args[2].matches("TLS1[23]")) {
            System.err.println("usage: Example <host name> <host-name pattern> TLS12|TLS13");
            System.exit(2);
        }
        ProtocolVersion version = ProtocolVersion.valueOf(args[2]);
        boolean tls13 = version == ProtocolVersion.TLS13;

        SSLConfiguration clientConfig = new SSLConfiguration(version);
        clientConfig.serverNames = List.of(new SNIHostName(args[0]));
        ClientHandshakeContext client = new ClientHandshakeContext(clientConfig, new TransportContext(version));
        client.negotiatedProtocol = version;
        SSLConfiguration serverConfig = new SSLConfiguration(version);
        serverConfig.sniMatchers = List.of(SNIHostName.createSNIMatcher(args[1]));
        ServerHandshakeContext server = new ServerHandshakeContext(serverConfig, new TransportContext(version));
        server.negotiatedProtocol = version;
        // The server gets a handshake session with no server name and no requested names, so that
        // the extended master secret flag can be assigned on it below.
        server.handshakeSession = new Session(null, List.of());
        HandshakeHash transcript = new HandshakeHash();

        // The same array is passed to the client's send and to the server's receive, so both sides
        // name the same extensions for the ClientHello.
        SSLExtension[] helloExtensions = {SSLExtension.CH_SERVER_NAME, SSLExtension.CH_EXTENDED_MASTER_SECRET};
        byte[] clientHello = send(client, HandshakeType.CLIENT_HELLO, helloExtensions, transcript);
        try {
            // An SSLException from parsing or consuming ends the run with status 1 after printing
            // its message.
            receive(server, HandshakeType.CLIENT_HELLO, helloExtensions, clientHello);
        } catch (SSLException e) {
            System.out.println("Server refused the ClientHello: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("Server matched: " + server.requestedServerName);
        // The session flag follows whether the ClientHello's extended_master_secret was recorded.
        // It is set before the answer is produced, the same order the tests use.
        server.handshakeSession.useExtendedMasterSecret =
                server.handshakeExtensions.containsKey(SSLExtension.CH_EXTENDED_MASTER_SECRET);

        // TLS 1.3 answers in EncryptedExtensions with server_name alone, because the SSLExtension
        // table makes the ServerHello server_name and both extended_master_secret entries
        // available only up to TLS 1.2. TLS 1.2 answers in ServerHello.
        HandshakeType answerType = tls13 ? HandshakeType.ENCRYPTED_EXTENSIONS : HandshakeType.SERVER_HELLO;
        SSLExtension[] answerExtensions = tls13 ? new SSLExtension[] {SSLExtension.EE_SERVER_NAME}
                : new SSLExtension[] {SSLExtension.SH_SERVER_NAME, SSLExtension.SH_EXTENDED_MASTER_SECRET};
        byte[] answer = send(server, answerType, answerExtensions, transcript);
        receive(client, answerType, answerExtensions, answer);
        System.out.println("Client recorded: " + client.requestedServerName + "; extended_master_secret agreed: "
                + client.handshakeExtensions.containsKey(SSLExtension.SH_EXTENDED_MASTER_SECRET));

        // The hash algorithm is chosen only after both blocks were added, with SHA-256 for either
        // version.
        transcript.selectEngine(version, new ProtocolParameters(ProtocolParameters.HashAlg.SHA256));
        byte[] digest = transcript.digest();
        System.out.println("Transcript digest: " + HexFormatter.format(digest));

        // A new key pair of the provider's default size is made on every run, so the printed
        // result shows whether signer and verifier agree on the digest.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        DualDigestSignature signer = new DualDigestSignature("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(digest);
        DualDigestSignature verifier = new DualDigestSignature("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(digest);
        System.out.println("Signature verified: " + verifier.verify(signer.sign()));
    }

    // Produces and writes the extensions of one message, prints them and adds them to the transcript.
    private static byte[] send(ConnectionContext sender, HandshakeType type, SSLExtension[] extensions,
            HandshakeHash transcript) throws Exception {
        // Each send builds a new extension block bound to the sender and message type. The bytes
        // returned are the written block, a two-byte total length followed by the entries, and
        // these same bytes go into the transcript, so the digest covers what the peer is given.
        HandshakeExtensions block = new HandshakeExtensions(new HandshakeType.HandshakeContext(sender, type));
        block.produceExtensions(sender, extensions);
        HandshakeOutput output = new HandshakeOutput();
        block.writeExtensions(output);
        System.out.println(type.name + " extensions: " + block);
        byte[] message = output.toByteArray();
        transcript.updateFlushed(message);
        return message;
    }

    /**
     * Parses the bytes against the expected extension list, then runs the on-load consumers for
     * that list against the receiver; any refusal surfaces as the exception thrown here.
     */
    private static void receive(ConnectionContext receiver, HandshakeType type, SSLExtension[] extensions,
            byte[] data) throws Exception {
        HandshakeExtensions block = new HandshakeExtensions(
                new HandshakeType.HandshakeContext(receiver, type), ByteBuffer.wrap(data), extensions);
        block.consumeOnLoadExtensions(receiver, extensions);
    }
}
