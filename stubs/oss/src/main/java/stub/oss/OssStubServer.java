/*
 * Stand-in: a small local replacement of an object-store server (no registry serves one) for the calls that the
 * com.aliyun.oss:aliyun-sdk-oss client makes for 002_apm: PUT object, POST ?append&position=, HEAD and GET object
 * (also ?objectMeta), POST ?uploads, PUT ?partNumber&uploadId, POST ?uploadId and DELETE ?uploadId (multipart upload). Each request
 * must carry a valid "OSS <accessKeyId>:<signature>" header for one of the given keys. Objects are kept as files:
 * <root>/<bucket>/<key>.
 * Start: java -cp <jar> stub.oss.OssStubServer <port> <root dir> <accessKeyId>:<accessKeySecret> ...   (127.0.0.1)
 */
package stub.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Emulates part of the object-store HTTP API on loopback. handle takes the bucket from a host that
 * has a dot and does not start with a digit, or else from the first path segment. It checks the
 * HMAC-SHA1 signature built by signed and keeps the key inside the bucket folder under root. PUT,
 * append and multipart complete write root/bucket/key, while parts wait in
 * root/.uploads/<id>/<partNumber> until complete or abort deletes that folder. The ids counter
 * feeds both upload ids and x-oss-request-id values.
 */
public final class OssStubServer implements AutoCloseable {

    /** Query parameters that take part in the signature. */
    private static final Set<String> SIGNED = new HashSet<>(Arrays.asList(
            "append", "position", "uploads", "uploadId", "partNumber", "objectMeta", "security-token"));

    private final HttpServer server;
    private final Path root;
    private final Map<String, String> keys;
    private final AtomicLong ids = new AtomicLong();

    public OssStubServer(int port, Path root, Map<String, String> keys) throws IOException {
        this.root = root;
        this.keys = keys;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> keys = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int c = args[i].indexOf(':');
            keys.put(args[i].substring(0, c), args[i].substring(c + 1));
        }
        new OssStubServer(Integer.parseInt(args[0]), Paths.get(args[1]), keys);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            // virtual-hosted style names the bucket in the host, path style in the first segment
            String bucket = host != null && !Character.isDigit(host.charAt(0)) && host.indexOf('.') > 0
                    ? host.substring(0, host.indexOf('.')) : path.substring(1, path.indexOf('/', 1) < 0 ? path.length() : path.indexOf('/', 1));
            String key = path.startsWith("/" + bucket + "/") ? path.substring(bucket.length() + 2) : path.substring(1);
            if (!signed(ex, method, "/" + bucket + "/" + key, q)) {
                // A missing or unknown access key id also gets SignatureDoesNotMatch here, unlike
                // OSS, which answers an unknown id with InvalidAccessKeyId. The signed Date is
                // never checked for age either, while OSS rejects a skewed one with
                // RequestTimeTooSkewed.
                error(ex, 403, "SignatureDoesNotMatch", null);
                return;
            }
            Path file = root.resolve(bucket).resolve(key).normalize();
            if (!file.startsWith(root.resolve(bucket)) || key.isEmpty()) {
                error(ex, 400, "InvalidObjectName", null);
                return;
            }
            Path uploads = root.resolve(".uploads");
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("PUT".equals(method) && q.containsKey("uploadId")) {
                Path part = uploads.resolve(q.get("uploadId")).resolve(q.get("partNumber"));
                if (!Files.isDirectory(part.getParent())) {
                    error(ex, 404, "NoSuchUpload", null);
                    return;
                }
                Files.write(part, body);
                reply(ex, 200, etag(body), null, null);
            } else if ("PUT".equals(method)) {
                // Directories are created on demand, so any bucket name works here, unlike OSS,
                // which answers a bucket that does not exist with NoSuchBucket.
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                reply(ex, 200, etag(body), null, null);
            } else if ("POST".equals(method) && q.containsKey("uploads")) {
                String id = Long.toHexString(System.nanoTime()) + ids.incrementAndGet();
                Files.createDirectories(uploads.resolve(id));
                reply(ex, 200, null, null, ("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                        + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && q.containsKey("uploadId")) {
                Path dir = uploads.resolve(q.get("uploadId"));
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
                    while (m.find()) {
                        Files.copy(dir.resolve(m.group(1)), out);
                    }
                }
                removeUpload(dir);
                reply(ex, 200, null, null, ("<CompleteMultipartUploadResult><Location>" + key + "</Location><Bucket>" + bucket
                        + "</Bucket><Key>" + key + "</Key><ETag>" + etag(Files.readAllBytes(file)) + "</ETag></CompleteMultipartUploadResult>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if ("DELETE".equals(method) && q.containsKey("uploadId")) {
                // An unknown upload id makes Files.list throw and gives 500 InternalError here,
                // unlike OSS, which answers NoSuchUpload.
                removeUpload(uploads.resolve(q.get("uploadId")));
                reply(ex, 204, null, null, null);
            } else if ("POST".equals(method) && q.containsKey("append")) {
                long length = Files.exists(file) ? Files.size(file) : 0;
                if (Long.parseLong(q.get("position")) != length) {
                    error(ex, 409, "PositionNotEqualToLength", String.valueOf(length));
                    return;
                }
                Files.createDirectories(file.getParent());
                Files.write(file, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                reply(ex, 200, etag(Files.readAllBytes(file)), String.valueOf(length + body.length), null);
            } else if (("GET".equals(method) || "HEAD".equals(method)) && Files.isRegularFile(file)) {
                byte[] data = Files.readAllBytes(file);
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                reply(ex, 200, etag(data), null, "GET".equals(method) && !q.containsKey("objectMeta") ? data : null);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                error(ex, 404, "NoSuchKey", null);
            } else {
                error(ex, 405, "MethodNotAllowed", null);
            }
        } catch (Exception e) {
            error(ex, 500, "InternalError", null);
        } finally {
            ex.close();
        }
    }

    /** Checks the V1 signature: HMAC-SHA1 over verb, Content-MD5, Content-Type, Date, x-oss-* headers and resource. */
    private boolean signed(HttpExchange ex, String method, String resource, Map<String, String> q) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.lastIndexOf(':') < 4) {
            return false;
        }
        String secret = keys.get(auth.substring(4, auth.lastIndexOf(':')));
        if (secret == null) {
            return false;
        }
        StringBuilder s = new StringBuilder(method).append('\n');
        for (String h : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            s.append(v == null ? "" : v).append('\n');
        }
        TreeMap<String, String> oss = new TreeMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase().startsWith("x-oss-")) {
                oss.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        oss.forEach((k, v) -> s.append(k).append(':').append(v).append('\n'));
        s.append(resource);
        char sep = '?';
        for (Map.Entry<String, String> p : new TreeMap<>(q).entrySet()) {
            if (SIGNED.contains(p.getKey())) {
                s.append(sep).append(p.getKey()).append(p.getValue().isEmpty() ? "" : "=" + p.getValue());
                sep = '&';
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8)));
        return expected.equals(auth.substring(auth.lastIndexOf(':') + 1));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int e = p.indexOf('=');
                q.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), StandardCharsets.UTF_8),
                        e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02X", b));
        }
        return sb.append('"').toString();
    }

    /** Deletes a multipart upload's stored parts and its folder. */
    private static void removeUpload(Path dir) throws IOException {
        for (Path p : Files.list(dir).toArray(Path[]::new)) {
            Files.delete(p);
        }
        Files.delete(dir);
    }

    private void reply(HttpExchange ex, int code, String etag, String nextPosition, byte[] body) throws IOException {
        ex.getResponseHeaders().set("x-oss-request-id", String.valueOf(ids.incrementAndGet()));
        if (etag != null) {
            ex.getResponseHeaders().set("ETag", etag);
        }
        if (nextPosition != null) {
            ex.getResponseHeaders().set("x-oss-next-append-position", nextPosition);
        }
        if (body != null && body.length > 0 && !"HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } else {
            ex.sendResponseHeaders(code, -1);
        }
    }

    private void error(HttpExchange ex, int code, String error, String nextPosition) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        reply(ex, code, null, nextPosition, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error + "</Code><Message>" + error
                + "</Message><RequestId>" + ids.get() + "</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8));
    }
}
