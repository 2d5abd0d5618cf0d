/*
 * Stand-in for a MongoDB server with user authentication, for the MongoDB connection (ConnectMongo) tests and by-hand
 * runs. It is mongo-java-server (de.bwaldvogel, Maven Central: an in-memory server speaking MongoDB's wire protocol,
 * which has no authentication) plus what ConnectMongo's driver needs from a server that checks users: the SCRAM
 * handshake (saslStart / saslContinue, SCRAM-SHA-256 and SCRAM-SHA-1, RFC 5802 / 7677) against one user and password,
 * and the mechanisms the user has (saslSupportedMechs in the hello answer). A wrong password is refused with code 18
 * (AuthenticationFailed). Nothing else is checked: once the handshake succeeds every command is served.
 *
 * Run in its own JVM (its netty 4.2 must not meet Spark's netty 4.1), with mongo-java-server's jars on the classpath:
 *   java -cp "$MONGO_STUB_HOME/libs/*" stubs/mongo/ScramMongoServer.java HOST PORT USER PASSWORD
 * (.ci/setup-mongo.sh fetches the jars and starts it on 127.0.0.1:27018, user cloud, password cloudpw.)
 */

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

public class ScramMongoServer extends MemoryBackend {
    static final List<String> MECHANISMS = List.of("SCRAM-SHA-256", "SCRAM-SHA-1");

    final String user;
    final String password;
    final SecureRandom random = new SecureRandom();
    /**
     * Handshakes are kept in one map for the whole server and keyed only by conversationId, so a
     * saslContinue from any connection can finish a handshake another connection began; MongoDB
     * keeps the conversation with the connection that started it.
     */
    final Map<Integer, Conversation> conversations = new HashMap<>();
    int nextConversation = 1;

    /** One handshake between saslStart and its saslContinue. */
    static class Conversation {
        String mechanism;
        String clientFirstBare;
        String serverFirst;
        String nonce;
        byte[] salted;
        boolean done;
    }

    ScramMongoServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public synchronized Document handleCommand(Channel channel, String database, String command, Document query) {
        switch (command) {
        case "saslStart":
            return saslStart(query);
        case "saslContinue":
            return saslContinue(query);
        case "hello":
        case "isMaster":
        case "ismaster": {
            Document answer = super.handleCommand(channel, database, command, query);
            // Only the end of saslSupportedMechs ("db.user") is compared, so any database before
            // the user name matches, and both mechanisms are always listed; MongoDB looks the user
            // up in that database and lists the mechanisms stored with its credentials.
            if (query.get("saslSupportedMechs") != null && query.get("saslSupportedMechs").toString().endsWith("." + user))
                answer.put("saslSupportedMechs", MECHANISMS);
            return answer;
        }
        default:
            return super.handleCommand(channel, database, command, query);
        }
    }

    static byte[] bytes(Object payload) {
        if (payload instanceof BinData b) return b.getData();
        if (payload instanceof byte[] b) return b;
        if (payload instanceof String s) return s.getBytes(StandardCharsets.UTF_8);
        throw new MongoServerError(17, "payload missing");
    }

    static Map<String, String> attributes(String message) {
        Map<String, String> out = new HashMap<>();
        for (String part : message.split(",")) {
            int eq = part.indexOf('=');
            if (eq == 1) out.put(part.substring(0, 1), part.substring(2));
        }
        return out;
    }

    static Document answer(int conversationId, boolean done, String payload) {
        return new Document("conversationId", conversationId).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    Document saslStart(Document query) {
        String mechanism = String.valueOf(query.get("mechanism"));
        if (!MECHANISMS.contains(mechanism)) throw new MongoServerError(2, "Received authentication for mechanism " + mechanism + " which is unknown or not enabled");
        String clientFirst = new String(bytes(query.get("payload")), StandardCharsets.UTF_8);
        if (!clientFirst.startsWith("n,")) throw new MongoServerError(17, "channel binding is not supported");
        Conversation c = new Conversation();
        c.mechanism = mechanism;
        c.clientFirstBare = clientFirst.substring(clientFirst.indexOf(',', 2) + 1);
        Map<String, String> a = attributes(c.clientFirstBare);
        if (!user.equals(a.get("n"))) throw new MongoServerError(18, "Authentication failed.");
        byte[] salt = new byte[16], serverNonce = new byte[18];
        // A new salt is drawn on every saslStart, so the salted password is derived afresh for
        // each handshake; MongoDB stores one salt and salted password per user and sends the same
        // salt every time.
        random.nextBytes(salt);
        random.nextBytes(serverNonce);
        int iterations = mechanism.equals("SCRAM-SHA-256") ? 15000 : 10000;
        c.nonce = a.get("r") + Base64.getEncoder().encodeToString(serverNonce);
        c.serverFirst = "r=" + c.nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + iterations;
        c.salted = salted(mechanism, salt, iterations);
        int id = nextConversation++;
        conversations.put(id, c);
        return answer(id, false, c.serverFirst);
    }

    Document saslContinue(Document query) {
        int id = ((Number) query.get("conversationId")).intValue();
        Conversation c = conversations.get(id);
        if (c == null) throw new MongoServerError(17, "No SASL session state found");
        if (c.done) { // the client's empty last step, when it asked for no skipping
            conversations.remove(id);
            return answer(id, true, "");
        }
        String clientFinal = new String(bytes(query.get("payload")), StandardCharsets.UTF_8);
        Map<String, String> a = attributes(clientFinal);
        String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
        if (!c.nonce.equals(a.get("r"))) throw new MongoServerError(18, "Authentication failed.");
        String authMessage = c.clientFirstBare + "," + c.serverFirst + "," + withoutProof;
        byte[] clientKey = hmac(c.mechanism, c.salted, "Client Key");
        byte[] storedKey = hash(c.mechanism, clientKey);
        byte[] signature = hmac(c.mechanism, storedKey, authMessage);
        byte[] proof = Base64.getDecoder().decode(a.get("p"));
        byte[] expected = new byte[clientKey.length];
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) (clientKey[i] ^ signature[i]);
        if (!MessageDigest.isEqual(expected, proof)) {
            conversations.remove(id);
            throw new MongoServerError(18, "Authentication failed.");
        }
        byte[] serverSignature = hmac(c.mechanism, hmac(c.mechanism, c.salted, "Server Key"), authMessage);
        c.done = true;
        boolean skipEmpty = query.get("options") instanceof Document o && Boolean.TRUE.equals(o.get("skipEmptyExchange"));
        return answer(id, skipEmpty, "v=" + Base64.getEncoder().encodeToString(serverSignature));
    }

    /** The salted password: SCRAM-SHA-1 salts MongoDB's digest of user and password, SCRAM-SHA-256 the password itself. */
    byte[] salted(String mechanism, byte[] salt, int iterations) {
        try {
            boolean sha256 = mechanism.equals("SCRAM-SHA-256");
            String secret = sha256 ? password
                    : HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
            SecretKeyFactory f = SecretKeyFactory.getInstance(sha256 ? "PBKDF2WithHmacSHA256" : "PBKDF2WithHmacSHA1");
            return f.generateSecret(new PBEKeySpec(secret.toCharArray(), salt, iterations, sha256 ? 256 : 160)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(String mechanism, byte[] key, String text) {
        try {
            String algorithm = mechanism.equals("SCRAM-SHA-256") ? "HmacSHA256" : "HmacSHA1";
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hash(String mechanism, byte[] data) {
        try {
            return MessageDigest.getInstance(mechanism.equals("SCRAM-SHA-256") ? "SHA-256" : "SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: ScramMongoServer HOST PORT USER PASSWORD");
            System.exit(2);
        }
        MongoServer server = new MongoServer(new ScramMongoServer(args[2], args[3]));
        server.bind(args[0], Integer.parseInt(args[1]));
        System.out.println("MongoDB stand-in listening on " + args[0] + ":" + args[1] + " (user " + args[2] + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        Thread.currentThread().join();
    }
}
