/*
 * Talks to one paired PC over HTTPS on the local network. parse turns a scanned or pasted pairing
 * link into a Pair, and connect opens connections that accept only the certificate whose SHA-256
 * digest matches that Pair's fingerprint and that send its key as a bearer token. list and
 * syncNotes build on connect to fetch the file catalog and exchange notes, while discover
 * broadcasts a UDP probe to find the same PC at a changed address. privateHost gates the host in
 * parse and connect and the sender in discover, so HTTPS connections and accepted replies stay
 * within private IPv4 ranges and loopback. Failures surface as IOExceptions with German
 * user-facing messages, which checkStatus derives from HTTP codes.
 */
package de.velvotec.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict client for a previously paired VelvoTec PC. */
public final class PcClient {
    /**
     * Immutable pairing record holding the PC address, its server UUID, the hex SHA-256
     * fingerprint of its certificate and the bearer key. Equality and hash both go through link(),
     * so two Pairs are equal exactly when all five fields render the same link string.
     */
    public static final class Pair {
        private final String host;
        private final int port;
        private final String id;
        private final String fingerprint;
        private final String key;

        public Pair(String host, int port, String id, String fingerprint, String key) {
            this.host = host;
            this.port = port;
            this.id = id;
            this.fingerprint = fingerprint;
            this.key = key;
        }

        public String fingerprint() {
            return fingerprint;
        }

        public String host() {
            return host;
        }

        public String id() {
            return id;
        }

        public String key() {
            return key;
        }

        public int port() {
            return port;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Pair)) {
                return false;
            }

            Pair other = (Pair) object;
            return link().equals(other.link());
        }

        @Override
        public int hashCode() {
            return link().hashCode();
        }

        /**
         * Used by discover to keep the id, fingerprint and key while moving to a newly found
         * address. Because equality includes host and port, the result is not equal to the
         * original unless the address is unchanged.
         */
        public Pair withHost(String replacementHost, int replacementPort) {
            return new Pair(replacementHost, replacementPort, id, fingerprint, key);
        }

        /**
         * Builds the link without URL-encoding. The values parse accepts contain no characters
         * that need escaping, so the link of a Pair made by parse parses back to an equal Pair.
         */
        public String link() {
            return "velvotec://pair?v=1&host=" + host + "&port=" + port + "&id=" + id +
                "&fp=" + fingerprint + "&key=" + key;
        }
    }

    /**
     * One catalog entry from list: a file (folder false, count 0) or a folder with the count the
     * server reported. revision is empty when the server sent none, because list reads it with
     * optString.
     */
    public static final class RemoteFile {
        private final String id;
        private final String name;
        private final long size;
        private final boolean folder;
        private final int count;
        private final String revision;

        public RemoteFile(String id, String name, long size) {
            this(id, name, size, false, 0, "");
        }

        public RemoteFile(String id, String name, long size, boolean folder, int count,
            String revision) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.folder = folder;
            this.count = count;
            this.revision = revision;
        }

        public int count() {
            return count;
        }

        public boolean folder() {
            return folder;
        }

        public String id() {
            return id;
        }

        public String name() {
            return name;
        }

        public String revision() {
            return revision;
        }

        public long size() {
            return size;
        }

        /**
         * Writes all six fields, including folder and count, although list decides folder by which
         * JSON array an entry came from.
         */
        public JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("size", size)
                .put("folder", folder).put("count", count).put("revision", revision);
        }

        @Override
        public String toString() {
            return id + ":" + name + ":" + size + ":" + folder + ":" + revision;
        }
    }

    /**
     * The PC's display name plus its entries: files first, then folders, each in server order.
     */
    public static final class Listing {
        private final String name;
        private final List<RemoteFile> files;

        public Listing(String name, List<RemoteFile> files) {
            this.name = name;
            this.files = files;
        }

        public List<RemoteFile> files() {
            return files;
        }

        public String name() {
            return name;
        }
    }

    /**
     * Validates a pairing link strictly: the velvotec scheme with host pair, at most 2048
     * characters, every field present once, version 1, a private IPv4 host, a port in 1..65535, a
     * 36-character id, a 64-digit lowercase hex fingerprint and a 43-character base64url key. Any
     * other shape throws, so callers such as the scanner can use it purely as a check.
     */
    public static Pair parse(String value) throws Exception {
        URI uri = new URI(value.trim());
        if (!"velvotec".equals(uri.getScheme()) || !"pair".equals(uri.getHost()) ||
            uri.getRawQuery() == null || value.length() > 2048) {
            throw new IOException("Das ist kein VelvoTec-Verbindungslink.");
        }

        Map<String, String> query = new HashMap<>();
        // Splitting on & before decoding keeps an encoded %26 inside one value. A piece without =
        // (for example, an empty piece between two & signs) is rejected.
        for (String part : uri.getRawQuery().split("&")) {
            String[] pieces = part.split("=", 2);
            if (pieces.length != 2) {
                throw new IOException("Unvollständiger Link.");
            }

            // Map.put returns the previous value, so a repeated key such as two host fields is
            // caught here instead of silently overwriting the first.
            if (query.put(java.net.URLDecoder.decode(pieces[0], "UTF-8"),
                    java.net.URLDecoder.decode(pieces[1], "UTF-8")) != null) {
                throw new IOException("Doppeltes Verbindungsfeld.");
            }
        }

        String host = query.getOrDefault("host", "");
        String id = query.getOrDefault("id", "");
        String fingerprint = query.getOrDefault("fp", "");
        String key = query.getOrDefault("key", "");
        // A missing port becomes 0 and fails the range check below. A non-numeric port throws
        // NumberFormatException right here.
        int port = Integer.parseInt(query.getOrDefault("port", "0"));
        // Extra, unknown fields are ignored; only v, host, port, id, fp and key are checked.
        if (!"1".equals(query.get("v")) || !privateHost(host) || port < 1 || port > 65535 ||
            !id.matches("[a-fA-F0-9-]{36}") || !fingerprint.matches("[a-f0-9]{64}") ||
            !key.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("Ungültiger Verbindungslink.");
        }
        // The regex allows any 36 hex-or-dash characters, so UUID.fromString adds a structural
        // check. It throws on shapes it cannot split, such as 36 hex digits with no dashes.
        UUID.fromString(id);
        return new Pair(host, port, id, fingerprint, key);
    }

    public static boolean privateHost(String host) {
        if (!host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            return false;
        }

        String[] pieces = host.split("\\.");
        int[] bytes = new int[4];
        for (int index = 0; index < 4; index++) {
            bytes[index] = Integer.parseInt(pieces[index]);
            if (bytes[index] > 255 || (pieces[index].length() > 1 && pieces[index].startsWith("0"))) {
                return false;
            }
        }

        return bytes[0] == 10 || bytes[0] == 127 || (bytes[0] == 192 && bytes[1] == 168) ||
            (bytes[0] == 172 && bytes[1] >= 16 && bytes[1] <= 31);
    }

    /**
     * Turns a server-supplied name into a local file name. Path separators, reserved characters
     * and control characters become _, leading dots are stripped so the result never starts with a
     * dot, and an empty result falls back to Datei. For example, ../x becomes .._x and then _x.
     */
    public static String safeName(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (safe.startsWith(".")) {
            safe = safe.substring(1);
        }
        if (safe.isEmpty()) {
            safe = "Datei";
        }

        // Shorten to at most 220 UTF-8 bytes, keeping a short extension.
        if (safe.getBytes(StandardCharsets.UTF_8).length > 220) {
            int dot = safe.lastIndexOf('.');
            // An extension is kept only if the dot is not the first character and the suffix
            // including the dot is shorter than 16 characters. For a 300-byte name ending in
            // .tar.gz, only .gz is kept.
            String extension = dot > 0 && safe.length() - dot < 16 ? safe.substring(dot) : "";
            if (!extension.isEmpty()) {
                safe = safe.substring(0, dot);
            }
            while ((safe + extension).getBytes(StandardCharsets.UTF_8).length > 220) {
                // Drops one code point at a time from the end, so surrogate pairs are never split.
                // A kept extension is at most 15 characters, which leaves room in 220 bytes before
                // the stem runs out.
                safe = safe.substring(0, safe.offsetByCodePoints(safe.length(), -1));
            }
            safe += extension;
        }
        return safe;
    }

    /**
     * Returns an unconnected HTTPS connection to path on the paired PC. The request goes out only
     * when the caller reads the response or opens the output stream, so callers can still change
     * the method, headers and timeouts.
     */
    public static HttpsURLConnection connect(Pair pair, String path) throws Exception {
        if (!privateHost(pair.host())) {
            throw new IOException("Nur lokale PC-Adressen sind erlaubt.");
        }

        // Takes the place of chain validation entirely. The leaf certificate must be within its
        // validity dates and its DER encoding must hash to the stored fingerprint; no issuer is
        // consulted.
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
                throw new CertificateException("Kein Clientzertifikat.");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
                try {
                    if (chain.length == 0) {
                        throw new CertificateException("Zertifikat fehlt.");
                    }

                    chain[0].checkValidity();
                    byte[] actual = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                    // Rebuilds the 32 expected bytes from the 64 hex digits, two at a time; the
                    // pair ab becomes (byte) 171, which is -85. For Pairs made by parse, the
                    // fingerprint length keeps substring in range.
                    byte[] expected = new byte[32];
                    for (int index = 0; index < expected.length; index++) {
                        expected[index] = (byte) Integer.parseInt(
                            pair.fingerprint().substring(index * 2, index * 2 + 2), 16);
                    }
                    // MessageDigest.isEqual compares every byte rather than stopping at the first
                    // difference.
                    if (!MessageDigest.isEqual(actual, expected)) {
                        throw new CertificateException("Dieser PC passt nicht zur gespeicherten Verbindung. Bitte QR-Code erneut scannen.");
                    }
                } catch (GeneralSecurityException exception) {
                    throw new CertificateException(exception);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {trustManager}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
            "https://" + pair.host() + ":" + pair.port() + path).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        // Only compares the requested name with the stored host; names inside the certificate are
        // never consulted, and identity rests on the fingerprint check.
        connection.setHostnameVerifier((hostname, session) -> hostname.equals(pair.host()));
        // Redirects are not followed, so a 3xx answer reaches checkStatus and fails instead of
        // sending the bearer header to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Authorization", "Bearer " + pair.key());
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Fetches the catalog from /v1/catalog, falling back once to /v1/files when that path answers
     * 404. The body is capped at 2,000,000 bytes and must declare version 1 or 3 and the paired
     * server id.
     */
    public static Listing list(Pair pair) throws Exception {
        HttpsURLConnection connection = connect(pair, "/v1/catalog");
        // getResponseCode sends the request here, so the first connection is closed before a
        // second one is opened for the fallback path.
        if (connection.getResponseCode() == 404) {
            connection.disconnect();
            connection = connect(pair, "/v1/files");
        }
        try {
            checkStatus(connection.getResponseCode());
            String text;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Checked before writing, so the buffer never passes the cap. For example,
                    // 1,995,000 bytes already held plus an 8,192-byte read is refused.
                    if (raw.size() + read > 2_000_000) {
                        throw new IOException("Zu viele Dateien. Bitte die PC-Liste verkleinern.");
                    }
                    raw.write(buffer, 0, read);
                }
                text = raw.toString("UTF-8");
            }

            JSONObject object = new JSONObject(text);
            if ((object.getInt("version") != 1 && object.getInt("version") != 3) ||
                !pair.id().equals(object.getString("serverId"))) {
                throw new IOException("Unbekannter PC.");
            }

            List<RemoteFile> files = new ArrayList<>();
            JSONArray array = object.getJSONArray("files");
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                String id = item.getString("id");
                String name = item.getString("name");
                long size = item.getLong("size");
                // File ids must be 32 lowercase hex digits. A missing id, name or size throws
                // JSONException from the getters above.
                if (!id.matches("[a-f0-9]{32}") || size < 0 || name.length() > 2048) {
                    throw new IOException("Ungültige Dateiliste.");
                }
                files.add(new RemoteFile(id, name, size, false, 0,
                    item.optString("revision")));
            }
            // folders is optional, so a listing without it yields files only. Each folder entry
            // needs id, name, size and count.
            JSONArray folders = object.optJSONArray("folders");
            if (folders != null) {
                for (int index = 0; index < folders.length(); index++) {
                    JSONObject item = folders.getJSONObject(index);
                    String id = item.getString("id");
                    if (!id.matches("[a-f0-9]{32}")) {
                        throw new IOException("Ungültiger Ordner.");
                    }
                    files.add(new RemoteFile(id, item.getString("name"), item.getLong("size"), true,
                        item.getInt("count"), item.optString("revision")));
                }
            }
            return new Listing(object.getString("name"), files);
        } finally {
            // Runs on every exit path, including JSON and validation failures.
            connection.disconnect();
        }
    }

    /**
     * Posts the store's request document for this PC to /v1/notes/sync and hands the JSON reply to
     * store.accept under the same pair id. store.request runs before any connection opens, and
     * accept runs only after a 200 with a parseable body.
     */
    public static void syncNotes(Pair pair, NotesStore store) throws Exception {
        byte[] payload = store.request(pair.id()).toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = connect(pair, "/v1/notes/sync");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Fixed-length streaming sends Content-Length without buffering the body again.
        // payload.length is the UTF-8 byte count, not the character count.
        connection.setFixedLengthStreamingMode(payload.length);
        // Replaces the 20-second read timeout set by connect with 45 seconds for this request.
        connection.setReadTimeout(45000);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            // Tested before checkStatus, which would otherwise report 404 as a removed file.
            if (connection.getResponseCode() == 404) {
                throw new IOException("Für Notizen bitte VelvoTec am PC aktualisieren.");
            }
            checkStatus(connection.getResponseCode());
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) break;
                    // The reply is capped at 64 MiB (67,108,864 bytes), checked before each write
                    // as in list.
                    if (raw.size() + read > 64 * 1024 * 1024) {
                        throw new IOException("Notizantwort zu groß.");
                    }
                    raw.write(buffer, 0, read);
                }
            }
            // Parsing happens before accept, so a malformed reply throws JSONException and the
            // store receives nothing.
            store.accept(pair.id(), new JSONObject(raw.toString("UTF-8")));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Maps HTTP status codes to user messages: 401, 404 and 409 get specific texts, and any other
     * non-200 code, 3xx included, is shown by number. For example, 500 gives "PC antwortet nicht
     * wie erwartet (500)."
     */
    public static void checkStatus(int code) throws IOException {
        if (code == 401) {
            throw new IOException("Verbindung zurückgesetzt. Bitte den QR-Code am PC neu scannen.");
        }
        if (code == 404) {
            throw new IOException("Diese Datei wurde am PC aus der Liste entfernt.");
        }
        if (code == 409) {
            throw new IOException("Die Datei hat sich am PC geändert. Bitte dort erneut hinzufügen.");
        }
        if (code != 200) {
            throw new IOException("PC antwortet nicht wie erwartet (" + code + ").");
        }
    }

    public static Pair discover(Pair pair) {
        return discover(pair, 38481);
    }

    /**
     * Sends one probe with a fresh 32-hex-digit nonce to the limited broadcast address, the last
     * known host and each interface's broadcast address, then listens for about 1.8 seconds. The
     * first private-address reply echoing the nonce and this pair's id yields a Pair moved to the
     * sender and its advertised port. Timeouts, errors and silence return the original pair, never
     * null.
     */
    static Pair discover(Pair pair, int discoveryPort) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        byte[] request = ("VelvoTec/1 " + nonce).getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(450);
            // A set, so a broadcast address reported by several interfaces gets only one probe.
            java.util.Set<String> targets = new java.util.HashSet<>();
            targets.add("255.255.255.255");
            targets.add(pair.host());
            for (java.util.Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                for (java.net.InterfaceAddress address : interfaces.nextElement().getInterfaceAddresses()) {
                    if (address.getBroadcast() != null) {
                        targets.add(address.getBroadcast().getHostAddress());
                    }
                }
            }
            for (String target : targets) {
                // A failed send to one target is ignored so the remaining targets are still tried.
                try {
                    socket.send(new DatagramPacket(request, request.length,
                        InetAddress.getByName(target), discoveryPort));
                } catch (IOException ignored) {
                }
            }

            // Each receive blocks at most 450 ms, so the deadline is rechecked at least that
            // often; a timeout just loops again.
            long deadline = System.currentTimeMillis() + 1800;
            while (System.currentTimeMillis() < deadline) {
                byte[] data = new byte[2048];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                String host = packet.getAddress().getHostAddress();
                // Replies from non-private senders are skipped, matching the rule parse and
                // connect apply.
                if (!privateHost(host)) {
                    continue;
                }
                // A reply that is not JSON throws JSONException, which reaches the outer catch and
                // returns the original pair.
                JSONObject response = new JSONObject(new String(packet.getData(), 0, packet.getLength(),
                    StandardCharsets.UTF_8));
                int port = response.optInt("port");
                // The nonce ties the reply to this probe, and the id ties it to this PC. optInt
                // yields 0 for a missing port, which fails the range check.
                if ("VelvoTec".equals(response.optString("app")) && response.optInt("version") == 1 &&
                        nonce.equals(response.optString("nonce")) && pair.id().equals(response.optString("id")) &&
                        port > 0 && port <= 65535) {
                    return pair.withHost(host, port);
                }
            }
        } catch (Exception ignored) {
        }
        return pair;
    }
}
