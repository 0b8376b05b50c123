/*
 * Stand-in for Apple's servers that Mac signing and notarization talk to: the notary service
 * (Notary API v2 at appstoreconnect.apple.com), the storage bucket submissions are uploaded to, the
 * developer logs, the Gatekeeper ticket lookup (api.apple-cloudkit.com) and the time-stamping
 * authority (timestamp.apple.com/ts01, RFC 3161 with BouncyCastle's TSP classes). Conveyor is
 * pointed at it with -Dconveyor.apple-services-url=http://127.0.0.1:PORT, which keeps each request's
 * path.
 *
 * Run: java -cp "<BouncyCastle bcprov and bcpkix jars>" stubs/mac/AppleServices.java [port [password]]
 * It prints "Listening on http://127.0.0.1:PORT". The Apple ID password it accepts is the second
 * argument (default "app-specific-password"). A submission is accepted when every Mach-O file in the
 * uploaded zip carries a code signature (the stand-in signer's super-blob) and rejected otherwise;
 * each accepted executable's SHA-256 code directory hash then has a ticket.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppleServices {
    record Submission(String sha256, String object, List<String> issues, Set<String> cdHashes) {}

    static final Map<String, Submission> submissions = new ConcurrentHashMap<>();
    static final Map<String, Integer> statusCalls = new ConcurrentHashMap<>();
    static final Set<String> tickets = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String password = args.length > 1 ? args[1] : "app-specific-password";
        TimeStampTokenGenerator tsa = timestampAuthority();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, password, tsa);
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex, String password, TimeStampTokenGenerator tsa) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher m;
        if (method.equals("POST") && path.equals("/ts01")) {
            TimeStampRequest request = new TimeStampRequest(body);
            byte[] response = new TimeStampResponseGenerator(tsa, TSPAlgorithms.ALLOWED)
                .generate(request, new BigInteger(64, new Random()), new Date()).getEncoded();
            respond(ex, 200, "application/timestamp-reply", response);
        } else if (path.startsWith("/notary/v2/")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String decoded = auth == null || !auth.startsWith("Basic ") ? "" : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
            if (!decoded.endsWith(":" + password) || decoded.indexOf(':') < 1) {
                json(ex, 401, "{\"errors\":[{\"status\":\"401\",\"code\":\"UNAUTHENTICATED\",\"title\":\"Authentication credentials are missing or invalid.\"}]}");
            } else if (method.equals("POST") && path.equals("/notary/v2/submissions")) {
                String sha256 = field(new String(body, StandardCharsets.UTF_8), "sha256");
                String id = UUID.randomUUID().toString();
                submissions.put(id, new Submission(sha256, "prod/" + id + ".zip", new ArrayList<>(), new HashSet<>()));
                // Every submission gets the same fixed storage credentials, unlike Apple's
                // service, which issues temporary ones for each submission.
                json(ex, 200, "{\"data\":{\"id\":\"" + id + "\",\"type\":\"newSubmissions\",\"attributes\":{\"awsAccessKeyId\":\"AKIASTANDIN\",\"awsSecretAccessKey\":\"secret\"," +
                    "\"awsSessionToken\":\"token\",\"bucket\":\"notary-submissions-prod\",\"object\":\"prod/" + id + ".zip\"}}}");
            } else if ((m = Pattern.compile("/notary/v2/submissions/([^/]+)(/logs)?").matcher(path)).matches() && submissions.containsKey(m.group(1))) {
                String id = m.group(1);
                if (m.group(2) != null)
                    json(ex, 200, "{\"data\":{\"id\":\"" + id + "\",\"attributes\":{\"developerLogUrl\":\"https://osxapps-ssl.itunes.apple.com/itunes-assets/" + id + "/developer_log.json\"}}}");
                else
                    json(ex, 200, "{\"data\":{\"id\":\"" + id + "\",\"attributes\":{\"status\":\"" + status(id) + "\"}}}");
            } else {
                json(ex, 404, "{\"errors\":[{\"status\":\"404\",\"code\":\"NOT_FOUND\"}]}");
            }
        } else if (method.equals("PUT") && (m = Pattern.compile("/notary-submissions-prod/(.+)").matcher(path)).matches()) {
            String object = m.group(1);
            Submission s = submissions.values().stream().filter(it -> it.object.equals(object)).findFirst().orElse(null);
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String sha256 = hex(MessageDigest.getInstance("SHA-256").digest(body));
            // Only the Authorization prefix and the two SHA-256 values are checked; the request
            // signature itself is never verified, unlike Amazon S3, which rejects a request whose
            // signature does not match.
            if (s == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=AKIASTANDIN/") || !sha256.equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256")) || !sha256.equals(s.sha256)) {
                respond(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>".getBytes(StandardCharsets.UTF_8));
            } else {
                check(body, s);
                respond(ex, 200, "application/xml", new byte[0]);
            }
        } else if ((m = Pattern.compile("/itunes-assets/([^/]+)/developer_log.json").matcher(path)).matches() && submissions.containsKey(m.group(1))) {
            List<String> issues = submissions.get(m.group(1)).issues;
            json(ex, 200, "{\"status\":\"" + status(m.group(1)) + "\",\"issues\":" + (issues.isEmpty() ? "null" : "[" + String.join(",", issues) + "]") + "}");
        } else if (method.equals("POST") && path.endsWith("/com.apple.gk.ticket-delivery/production/public/records/lookup")) {
            String record = field(new String(body, StandardCharsets.UTF_8), "recordName");
            String cdHash = record.substring(record.lastIndexOf('/') + 1);
            // The signedTicket value is Base64 of plain text, not a ticket signed by Apple, so it
            // cannot pass a real ticket check.
            if (tickets.contains(cdHash))
                json(ex, 200, "{\n  \"records\" : [ {\n    \"recordName\" : \"" + record + "\",\n    \"fields\" : {\n      \"signedTicket\" : {\n        \"value\" : \"" +
                    Base64.getEncoder().encodeToString(("s8ch stand-in ticket for " + cdHash).getBytes(StandardCharsets.UTF_8)) + "\",\n        \"type\" : \"BYTES\"\n      }\n    }\n  } ]\n}");
            else
                json(ex, 200, "{\n  \"records\" : [ {\n    \"recordName\" : \"" + record + "\",\n    \"reason\" : \"Record not found\",\n    \"serverErrorCode\" : \"NOT_FOUND\"\n  } ]\n}");
        } else {
            respond(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** In Progress on the first look, then Accepted or Invalid; an accepted submission's hashes get tickets then. */
    static String status(String id) {
        Submission s = submissions.get(id);
        // The first status query of a submission always gives In Progress and every later one the
        // outcome, whereas Apple's service reports In Progress for as long as processing takes.
        if (statusCalls.merge(id, 1, Integer::sum) == 1) return "In Progress";
        if (!s.issues.isEmpty()) return "Invalid";
        // Tickets appear only once a status query returns Accepted, whereas Apple publishes them
        // when notarization succeeds, whether or not anyone polls.
        tickets.addAll(s.cdHashes);
        return "Accepted";
    }

    /** Looks at every Mach-O file in the zip: an unsigned one is an issue, a signed one yields its code directory hash. */
    static void check(byte[] zip, Submission s) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (b.length < 32 || ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(0) != 0xfeedfacf) continue;
                String cdHash = codeDirectoryHash(b);
                if (cdHash == null)
                    s.issues.add("{\"severity\":\"error\",\"path\":\"" + e.getName() + "\",\"message\":\"The binary is not signed.\",\"architecture\":\"x86_64\"}");
                else
                    s.cdHashes.add(cdHash);
            }
        }
    }

    /** The SHA-256 code directory's hash (first 20 bytes, hex) of a signed thin Mach-O file, or null. */
    static String codeDirectoryHash(byte[] b) {
        ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN), be = ByteBuffer.wrap(b);
        int ncmds = le.getInt(16), off = 32;
        for (int i = 0; i < ncmds && off + 16 <= b.length; i++, off += le.getInt(off + 4)) {
            if (le.getInt(off) != 0x1d) continue;
            int sig = le.getInt(off + 8);
            if (sig + 12 > b.length || be.getInt(sig) != 0xfade0cc0) return null;
            for (int j = 0; j < be.getInt(sig + 8); j++) {
                if (be.getInt(sig + 12 + 8 * j) != 0x1000) continue;
                int cd = sig + be.getInt(sig + 16 + 8 * j);
                try {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(b, cd, cd + be.getInt(cd + 4)));
                    return hex(Arrays.copyOf(digest, 20));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    static TimeStampTokenGenerator timestampAuthority() throws Exception {
        // The authority's RSA key and self-signed certificate are made afresh on each start, so
        // tokens from /ts01 chain only to this certificate, unlike those of Apple's time-stamping
        // server, which chain to Apple's roots.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in Apple Timestamp Authority");
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86_400_000L),
            new Date(System.currentTimeMillis() + 86_400_000L * 365), name, pair.getPublic())
            .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
            new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pair.getPrivate(), new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(cert)),
            new JcaDigestCalculatorProviderBuilder().build().get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
            new ASN1ObjectIdentifier("1.2.840.113635.100.9.99"));
        generator.addCertificates(new org.bouncycastle.cert.jcajce.JcaCertStore(List.of(cert)));
        return generator;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static void json(HttpExchange ex, int status, String body) throws IOException {
        respond(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
