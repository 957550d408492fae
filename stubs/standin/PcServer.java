/*
 * Stand-in for the PC program that the app pairs with, which is not part of this project. It
 * answers what ../shared/PROTOCOL.md lists, for real, on a folder of this machine: HTTPS with a
 * self-signed certificate and a bearer key, the catalog of the shared folder, downloads with Range
 * and If-Match, uploads of files and folders into STATE/received, the notes sync over
 * STATE/notes.json and the UDP discovery answer. Its id, key, certificate and notes stay in the
 * state folder, so a restart on another port keeps the pairing but for the port. It binds
 * 127.0.0.1 only and prints its pairing link.
 *
 * Usage: PcServer SHARED STATE [PORT]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.velvotec.app.PcClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PcServer {
    static final int DISCOVERY = 38481;
    static final char[] PASSWORD = "standin".toCharArray();

    final File shared;
    final File state;
    final File received;
    final String id;
    final String key;

    PcServer(File shared, File state) throws Exception {
        this.shared = shared;
        this.state = state;
        received = new File(state, "received");
        received.mkdirs();
        File identity = new File(state, "identity.properties");
        Properties properties = new Properties();
        if (identity.exists()) {
            try (InputStream input = new FileInputStream(identity)) { properties.load(input); }
        } else {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            properties.setProperty("id", UUID.randomUUID().toString());
            properties.setProperty("key", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
            try (OutputStream output = new FileOutputStream(identity)) { properties.store(output, null); }
        }
        id = properties.getProperty("id");
        key = properties.getProperty("key");
    }

    public static void main(String[] args) throws Exception {
        PcServer pc = new PcServer(new File(args[0]), new File(args[1]));
        File keys = new File(pc.state, "key.p12");
        if (!keys.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "pc", "-keyalg", "EC", "-dname", "CN=PC", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD))
                .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) { store.load(input, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
            args.length > 2 ? Integer.parseInt(args[2]) : 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", pc::handle);
        server.start();
        int port = server.getAddress().getPort();

        DatagramSocket discovery = new DatagramSocket(new InetSocketAddress("127.0.0.1", DISCOVERY));
        Thread answers = new Thread(() -> pc.answer(discovery, port));
        answers.setDaemon(true);
        answers.start();

        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
            .digest(store.getCertificate("pc").getEncoded()));
        System.out.println(new PcClient.Pair("127.0.0.1", port, pc.id, fingerprint, pc.key).link());
        System.out.flush();
    }

    /**
     * Answers each probe "APP/1 NONCE" with the app name, version, nonce, id and HTTPS port.
     */
    void answer(DatagramSocket socket, int port) {
        while (true) {
            try {
                DatagramPacket probe = new DatagramPacket(new byte[512], 512);
                socket.receive(probe);
                String[] words = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.US_ASCII).split(" ");
                if (words.length != 2 || !words[0].endsWith("/1")) continue;
                byte[] reply = new JSONObject().put("app", words[0].substring(0, words[0].length() - 2))
                    .put("version", 1).put("nonce", words[1]).put("id", id).put("port", port)
                    .toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, null);
                return;
            }
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            // The ids in a path, always its third and fifth pieces, become *.
            String route = method + " " + exchange.getRequestURI().getPath()
                .replaceFirst("^/v1/(files|folders|folder-uploads)/[^/]+", "/v1/$1/*").replaceFirst("/files/[^/]+$", "/files/*");
            switch (route) {
                case "GET /v1/catalog": send(exchange, 200, catalog()); break;
                case "GET /v1/files/*": {
                    File file = top(path[2], false);
                    serve(exchange, file, revision(file));
                    break;
                }
                case "GET /v1/folders/*": send(exchange, 200, manifest(top(path[2], true))); break;
                case "GET /v1/folders/*/files/*": {
                    File folder = top(path[2], true);
                    JSONObject entry = entry(manifest(folder), path[4]);
                    serve(exchange, new File(folder, entry.getString("path")), path[4] + "-" +
                        entry.getLong("size") + "-" + entry.getLong("modified"));
                    break;
                }
                case "POST /v1/uploads": {
                    String name = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^name=", ""),
                        "UTF-8");
                    try (InputStream input = exchange.getRequestBody()) {
                        Files.copy(input, free(received, PcClient.safeName(name)).toPath());
                    }
                    send(exchange, 200, new JSONObject());
                    break;
                }
                case "POST /v1/folder-uploads": send(exchange, 200, startUpload(exchange)); break;
                case "PUT /v1/folder-uploads/*/files/*": {
                    JSONObject entry = entry(upload(path[2]), path[4]);
                    try (InputStream input = exchange.getRequestBody()) {
                        Files.copy(input, new File(staging(path[2]), entry.getString("path")).toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    send(exchange, 200, new JSONObject());
                    break;
                }
                case "POST /v1/folder-uploads/*/complete": send(exchange, complete(path[2]) ? 200 : 409, new JSONObject()); break;
                case "POST /v1/notes/sync": send(exchange, 200, sync(new JSONObject(read(exchange.getRequestBody())))); break;
                default: send(exchange, 404, null);
            }
        } catch (Missing missing) {
            send(exchange, 404, null);
        } catch (Exception error) {
            error.printStackTrace();
            send(exchange, 500, null);
        }
    }

    static final class Missing extends IOException {}

    static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] data = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }

    static String read(InputStream input) throws IOException {
        try (input) { return new String(input.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static String hash(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String revision(File file) {
        return file.length() + "-" + file.lastModified();
    }

    File[] children(File folder) {
        File[] children = folder.listFiles();
        if (children == null) return new File[0];
        Arrays.sort(children);
        return children;
    }

    /**
     * The top-level file (folder false) or folder of the shared folder whose id is id.
     */
    File top(String id, boolean folder) throws Exception {
        for (File child : children(shared)) {
            if (child.isDirectory() == folder && hash(child.getName()).equals(id)) return child;
        }
        throw new Missing();
    }

    JSONObject catalog() throws Exception {
        JSONArray files = new JSONArray();
        JSONArray folders = new JSONArray();
        for (File child : children(shared)) {
            JSONObject entry = new JSONObject().put("id", hash(child.getName())).put("name", child.getName());
            if (child.isDirectory()) {
                JSONObject manifest = manifest(child);
                JSONArray inside = manifest.getJSONArray("files");
                long size = 0;
                for (int index = 0; index < inside.length(); index++) size += inside.getJSONObject(index).getLong("size");
                folders.put(entry.put("size", size).put("count", inside.length()).put("revision", manifest.get("revision")));
            } else {
                files.put(entry.put("size", child.length()).put("revision", revision(child)));
            }
        }
        return new JSONObject().put("version", 1).put("serverId", id).put("name", "PC-Stand-in")
            .put("files", files).put("folders", folders);
    }

    /**
     * A folder's manifest; its revision is a hash of every file's path, size and time, so it
     * changes whenever a file inside does.
     */
    JSONObject manifest(File folder) throws Exception {
        JSONArray directories = new JSONArray();
        JSONArray files = new JSONArray();
        StringBuilder all = new StringBuilder();
        walk(folder, "", directories, files, all);
        return new JSONObject().put("name", folder.getName()).put("revision", hash(all.toString()))
            .put("directories", directories).put("files", files);
    }

    void walk(File folder, String prefix, JSONArray directories, JSONArray files, StringBuilder all) throws Exception {
        for (File child : children(folder)) {
            String path = prefix + child.getName();
            if (child.isDirectory()) {
                directories.put(path);
                walk(child, path + "/", directories, files, all);
            } else {
                files.put(new JSONObject().put("id", hash(path)).put("path", path)
                    .put("size", child.length()).put("modified", child.lastModified()));
                all.append(path).append('|').append(revision(child)).append('\n');
            }
        }
    }

    static JSONObject entry(JSONObject manifest, String fileId) throws Exception {
        JSONArray files = manifest.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            if (files.getJSONObject(index).getString("id").equals(fileId)) return files.getJSONObject(index);
        }
        throw new Missing();
    }

    /**
     * Sends file, from the offset that a "Range: bytes=N-" header asks for; an If-Match that is
     * not the current revision answers 409.
     */
    static void serve(HttpExchange exchange, File file, String revision) throws IOException {
        String match = exchange.getRequestHeaders().getFirst("If-Match");
        if (match != null && !match.equals("\"" + revision + "\"")) {
            send(exchange, 409, null);
            return;
        }
        long size = file.length();
        long start = 0;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=[0-9]+-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= size) {
                send(exchange, 416, null);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(code, size - start == 0 ? -1 : size - start);
        try (RandomAccessFile input = new RandomAccessFile(file, "r");
             OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        }
    }

    /**
     * A free name in folder: "a.txt", then "a (1).txt", "a (2).txt" and so on.
     */
    static File free(File folder, String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(folder, name);
        for (int number = 1; file.exists(); number++) file = new File(folder, stem + " (" + number + ")" + extension);
        return file;
    }

    File staging(String upload) {
        return new File(state, "uploads/" + upload);
    }

    File uploadManifest(String upload) {
        return new File(state, "uploads/" + upload + ".json");
    }

    JSONObject upload(String upload) throws Exception {
        File manifest = uploadManifest(upload);
        if (!upload.matches("[a-f0-9]{32}") || !manifest.exists()) throw new Missing();
        return new JSONObject(read(new FileInputStream(manifest)));
    }

    /**
     * Keeps the posted manifest and creates its folders in a staging folder, after checking that
     * no path leaves it.
     */
    JSONObject startUpload(HttpExchange exchange) throws Exception {
        JSONObject manifest = new JSONObject(read(exchange.getRequestBody()));
        String upload = UUID.randomUUID().toString().replace("-", "");
        File root = staging(upload);
        JSONArray directories = manifest.getJSONArray("directories");
        JSONArray files = manifest.getJSONArray("files");
        for (int index = 0; index < directories.length() + files.length(); index++) {
            String path = index < directories.length() ? directories.getString(index)
                : files.getJSONObject(index - directories.length()).getString("path");
            for (String piece : path.split("/")) {
                if (!piece.equals(PcClient.safeName(piece))) throw new IOException("unsafe path " + path);
            }
            if (index < directories.length()) new File(root, path).mkdirs();
        }
        root.mkdirs();
        Files.writeString(uploadManifest(upload).toPath(), manifest.toString());
        return new JSONObject().put("id", upload);
    }

    /**
     * Moves a folder upload whose files have all arrived whole into the received folder.
     */
    boolean complete(String upload) throws Exception {
        JSONObject manifest = upload(upload);
        JSONArray files = manifest.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            File file = new File(staging(upload), files.getJSONObject(index).getString("path"));
            if (!file.isFile() || file.length() != files.getJSONObject(index).getLong("size")) return false;
        }
        Files.move(staging(upload).toPath(), free(received, PcClient.safeName(manifest.getString("name"))).toPath());
        uploadManifest(upload).delete();
        return true;
    }

    /**
     * Keeps each phone note that is new or newer, numbers every stored change (and every note
     * written into the file by hand) with the next revision, and answers the notes changed after
     * since.
     */
    synchronized JSONObject sync(JSONObject request) throws Exception {
        File file = new File(state, "notes.json");
        JSONObject notes = file.exists() ? new JSONObject(read(new FileInputStream(file))) : new JSONObject();
        long revision = notes.optLong("revision");
        JSONArray own = notes.optJSONArray("notes");
        if (own == null) own = new JSONArray();
        for (int index = 0; index < own.length(); index++) {
            if (!own.getJSONObject(index).has("revision")) own.getJSONObject(index).put("revision", ++revision);
        }
        JSONArray incoming = request.getJSONArray("notes");
        for (int index = 0; index < incoming.length(); index++) {
            JSONObject note = incoming.getJSONObject(index);
            JSONObject mine = null;
            for (int other = 0; other < own.length(); other++) {
                if (own.getJSONObject(other).getString("id").equals(note.getString("id"))) mine = own.getJSONObject(other);
            }
            if (mine == null) own.put(mine = new JSONObject().put("id", note.getString("id")));
            else if (note.getLong("modified") <= mine.getLong("modified")) continue;
            mine.put("text", note.getString("text")).put("modified", note.getLong("modified")).put("revision", ++revision);
        }
        Files.writeString(file.toPath(), notes.put("revision", revision).put("notes", own).toString(2));
        JSONArray changed = new JSONArray();
        for (int index = 0; index < own.length(); index++) {
            if (own.getJSONObject(index).getLong("revision") > request.getLong("since")) changed.put(own.getJSONObject(index));
        }
        return new JSONObject().put("revision", revision).put("notes", changed);
    }
}
