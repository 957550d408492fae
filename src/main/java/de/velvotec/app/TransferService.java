/*
 * Runs queued transfer jobs one at a time on a single worker thread inside a foreground service,
 * holding a partial wake lock and an ongoing notification while it works. onStartCommand starts
 * one run per session, and run takes jobs from TransferJobs and sends each one to download,
 * uploadFolder or upload. After each run, finishRun on the main thread either queues another run
 * if jobs remain or ends the session. Progress such as bytes done, created targets, upload ids and
 * sent files is written into the job JSON and saved as it goes, so a later run resumes instead of
 * starting over. The shared pause flag and the current connection let a pause intent, a timeout or
 * onDestroy abort the request in progress.
 */
package de.velvotec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

// Vordergrunddienst, der die gespeicherten Übertragungsjobs nacheinander abarbeitet.
// Einzeldateien landen über MediaStore im Download-Ordner, Ordner im gewählten SAF-Ziel.
public final class TransferService extends Service {
    /**
     * Channel id: created in onCreate and used by every notification that notice builds.
     */
    static final String CHANNEL = "transfers";
    /**
     * One notification id serves the foreground notice, the progress reports and the final
     * summary, so each of them replaces the one before.
     */
    static final int NOTICE = 404;
    /**
     * True from the first accepted start until finishRun ends the session; the pause path uses it
     * to decide whether to stop the service at once.
     */
    public static volatile boolean running;
    /**
     * Last progress text or final summary, kept static so it can be read without binding to the
     * service.
     */
    public static volatile String status = "";

    /**
     * Having only one thread means runs never overlap; finishRun queues follow-up runs on this
     * same executor.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keeps repeated start commands during a session from launching a second run; finishRun resets
     * it.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Set on the main thread and read on the worker in check and in the job loop condition.
     */
    private volatile boolean pause;
    /**
     * The request currently open, set by fetch, json and send and cleared in their finally blocks,
     * so another thread can disconnect it and unblock a waiting read or write.
     */
    private volatile HttpsURLConnection connection;
    private PowerManager.WakeLock wake;
    /**
     * Id of the newest start command, pause commands included, so that stopSelfResult in finishRun
     * refers to it.
     */
    private int latestStart;

    /**
     * Because this uses startForegroundService, onStartCommand must call startForeground, which it
     * does for every non-pause intent before any other check.
     */
    public static void start(Context context) {
        context.startForegroundService(new Intent(context, TransferService.class));
    }

    /**
     * Sends a plain start with action "pause", which onStartCommand handles before any call to
     * startForeground.
     */
    public static void pause(Context context) {
        context.startService(new Intent(context, TransferService.class).setAction("pause"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IMPORTANCE_LOW keeps the frequent progress updates silent.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Dateiübertragungen",
                        NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * With longRunning true the notification is ongoing, is not cancelled on tap and carries a
     * pause action; with false it is a summary that the user can dismiss and that cancels itself
     * when tapped.
     */
    Notification notice(String text, boolean longRunning) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("VelvoTec")
                .setContentText(text).setContentIntent(open)
                .setOngoing(longRunning).setOnlyAlertOnce(true).setAutoCancel(!longRunning);
        if (longRunning) {
            // Request code 1 keeps this service intent apart from the activity intent, which uses
            // code 0.
            PendingIntent stop = PendingIntent.getService(this, 1,
                    new Intent(this, TransferService.class).setAction("pause"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(null, "Pausieren", stop).build());
        }
        return builder.build();
    }

    /**
     * Called from the worker thread; it updates status and reposts NOTICE as an ongoing
     * notification.
     */
    void report(String text) {
        status = text;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTICE, notice(text, true));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        latestStart = startId;
        // Pause path: the flag is set and the open connection is dropped, so the worker fails in
        // check or in its stream, and run marks the current job as paused.
        if (intent != null && "pause".equals(intent.getAction())) {
            pause = true;
            HttpsURLConnection active = connection;
            if (active != null) active.disconnect();
            // With no session running, nothing else would stop the service later.
            if (!running) stopSelf();
            return START_NOT_STICKY;
        }
        // Called before the started check so every foreground start is answered, even when a run
        // is already under way.
        startForeground(NOTICE, notice("Übertragung wird vorbereitet …", true),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if (!started.compareAndSet(false, true)) return START_NOT_STICKY;
        running = true;
        // Clears a pause left over from the previous session.
        pause = false;
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "VelvoTec:Transfer");
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, so the lock expires after six hours even if
        // finishRun is never reached.
        wake.acquire(6 * 60 * 60 * 1000L);
        worker.execute(this::run);
        return START_NOT_STICKY;
    }

    /**
     * Works through jobs until the queue is empty or a pause is requested; the finally block
     * always hands a summary to finishRun.
     */
    void run() {
        String done = "Fertig. Dateien sind gespeichert.";
        try {
            TransferJobs jobs = TransferJobs.get(this);
            // Pause is tested before next() is called, so a pause that arrives between jobs stops
            // the loop before the next job starts.
            for (JSONObject job; !pause && (job = jobs.next()) != null; ) {
                // The working state is saved before any transfer starts, so the stored queue shows
                // which job was in progress.
                job.put("state", "working");
                jobs.put(job);
                try {
                    PcClient.Pair pair = PcClient.parse(job.getString("pair"));
                    report(job.getString("name"));
                    String type = job.getString("type");
                    // Any type other than download or folder-upload is handled as a single-file
                    // upload.
                    if (type.equals("download")) download(job, pair);
                    else if (type.equals("folder-upload")) uploadFolder(job, pair);
                    else upload(job, pair);
                    job.put("state", "complete");
                    // Clears the message left by an earlier failed attempt.
                    job.put("error", "");
                    jobs.put(job);
                } catch (Exception error) {
                    // Ein Fehler pausiert nur diesen Job; ohne Pause laufen die übrigen
                    // Jobs der Warteschlange weiter.
                    job.put("state", "paused");
                    // When paused, the exception comes from check or from the dropped connection,
                    // so the user sees "Pausiert" instead of the technical message.
                    job.put("errorDetail", Log.getStackTraceString(error));
                    job.put("error", pause ? "Pausiert"
                            : error.getClass().getSimpleName() + ": " + error.getMessage());
                    jobs.put(job);
                    done = "Pausiert · Fortschritt gespeichert. In der App fortsetzen.";
                }
            }
            // A pause overrides the summary, even one set by an earlier job failure.
            if (pause) done = "Pausiert · Fortschritt gespeichert.";
        } catch (Exception error) {
            // Reached when TransferJobs itself fails or when saving inside the inner catch throws.
            done = "Übertragung angehalten: " + error.getMessage();
        } finally {
            String summary = done;
            // Posted to the main looper so that the checks for new jobs and the service teardown
            // in finishRun run on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> finishRun(summary));
        }
    }

    /**
     * If no pause is set and jobs remain, for example jobs added while the last run was finishing,
     * another run is queued and the session stays open; otherwise the session flags are cleared,
     * the wake lock is released, the summary is posted and the service stops.
     */
    void finishRun(String summary) {
            try {
                if (!pause && TransferJobs.get(this).next() != null) {
                    worker.execute(this::run);
                    return;
                }
            } catch (Exception error) {
                summary = "Übertragung angehalten: " + error.getMessage();
            }
            running = false;
            // Lets the next start command open a new session.
            started.set(false);
            if (wake != null && wake.isHeld()) wake.release();
            status = summary;
            getSystemService(NotificationManager.class).notify(NOTICE, notice(summary, false));
            // DETACH leaves the summary notification visible after the service leaves the
            // foreground.
            stopForeground(STOP_FOREGROUND_DETACH);
            stopSelfResult(latestStart);
    }

    /**
     * Interruption also counts because onDestroy calls shutdownNow; it is called before requests
     * and inside copy loops, so a pause takes effect between buffers.
     */
    void check() throws java.io.IOException {
        if (pause || Thread.currentThread().isInterrupted())
            throw new java.io.InterruptedIOException("Pausiert");
    }

    void save(JSONObject job) throws Exception {
        TransferJobs.get(this).put(job);
    }

    /**
     * Reuses the job's stored target while it can still be opened; otherwise it inserts a new
     * pending entry under Downloads/VelvoTec and saves its uri before returning, so a restart
     * writes into the same entry.
     */
    Uri ensureFile(JSONObject job, String name, String hint) throws Exception {
        if (job.has("target")) {
            Uri uri = Uri.parse(job.getString("target"));
            try {
                // Opened read-only only to test whether the entry still exists.
                ParcelFileDescriptor descriptor =
                        getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor != null) {
                    descriptor.close();
                    return uri;
                }
            } catch (java.io.FileNotFoundException gone) {
                // Das bisherige Ziel existiert nicht mehr; es wird neu angelegt.
            }
            job.remove("target");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, PcClient.safeName(name));
        // Example: "Mein Bild.JPG" becomes "Mein_Bild.JPG", giving extension "JPG", which is
        // lowercased to "jpg" for the MIME lookup.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name.replace(" ", "_"));
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.toLowerCase(Locale.ROOT));
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                mime == null ? "application/octet-stream" : mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/VelvoTec");
        // A pending entry stays hidden from other apps until download sets IS_PENDING back to 0
        // after the full fetch.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = getContentResolver().insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new java.io.IOException("Download konnte nicht angelegt werden.");
        job.put("target", uri.toString());
        save(job);
        return uri;
    }

    /**
     * Three resumable stages (scanning the manifest, creating the upload session, then sending the
     * files) each save the job, so a rerun skips every stage that has already finished.
     */
    void uploadFolder(JSONObject job, PcClient.Pair pair) throws Exception {
        JSONObject manifest = job.optJSONObject("manifest");
        // The folder is scanned only once, so file ids stay the same across restarts.
        if (manifest == null) {
            manifest = FolderAccess.scan(getContentResolver(), Uri.parse(job.getString("source")));
            job.put("manifest", manifest);
            job.put("name", manifest.getString("name"));
            save(job);
        }
        // The server session id is requested once and reused on every later run.
        if (!job.has("uploadId")) {
            JSONObject response = json(pair, "/v1/folder-uploads", "POST", manifest);
            job.put("uploadId", response.getString("id"));
            save(job);
        }
        String id = job.getString("uploadId");
        JSONObject sent = job.optJSONObject("sent");
        if (sent == null) { sent = new JSONObject(); job.put("sent", sent); }
        JSONArray files = manifest.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // Only whole files are skipped; a file that was cut off is sent again from the start,
            // because send has no offset.
            if (sent.optBoolean(file.getString("id"))) continue;
            // Example: the third of ten files reports "3 / 10 · " followed by its path.
            report((i + 1) + " / " + files.length() + " · " + file.getString("path"));
            send(pair, "/v1/folder-uploads/" + id + "/files/" + file.getString("id"), "PUT",
                    Uri.parse(file.getString("uri")), file.getLong("size"));
            sent.put(file.getString("id"), true);
            save(job);
        }
        // Sent with no body, and only after every file in the manifest is marked as sent.
        json(pair, "/v1/folder-uploads/" + id + "/complete", "POST", null);
    }

    void download(JSONObject job, PcClient.Pair pair) throws Exception {
        JSONObject entry = job.getJSONObject("file");
        // Single file: it is written into a pending Downloads entry and made visible only after
        // the full fetch.
        if (!entry.optBoolean("folder")) {
            Uri target = ensureFile(job, entry.getString("name"), "");
            fetch(pair, "/v1/files/" + entry.getString("id"), target, entry.getLong("size"),
                    job, entry.optString("revision"));
            // The phase is saved before the entry is made visible.
            job.put("phase", "committing");
            save(job);
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // The update must change exactly one row, or the download counts as failed.
            if (getContentResolver().update(target, done, null, null) != 1)
                throw new java.io.IOException("Datei konnte nicht freigegeben werden.");
            return;
        }
        // Folder: the manifest is fetched again on every run and compared with the revision stored
        // in the job.
        JSONObject manifest = json(pair, "/v1/folders/" + entry.getString("id"), "GET", null);
        // A changed revision stops the job, because the resumed files would no longer match the
        // source.
        if (!entry.optString("revision").isEmpty()
                && !entry.getString("revision").equals(manifest.optString("revision"))) {
            throw new java.io.IOException("Ordnerquelle verändert. Liste aktualisieren; Zwischenstand bleibt erhalten.");
        }
        Uri parent = FolderAccess.root(Uri.parse(job.getString("tree")));
        String requested = manifest.getString("name");
        FolderAccess.safe(requested);
        if ("committing".equals(job.optString("phase"))) {
            Uri owned = FolderAccess.child(getContentResolver(), parent,
                    job.getString("finalName"));
            // Die Umbenennung ist schon erfolgt, wenn der Endordner existiert und das
            // Staging-Verzeichnis nicht mehr: dann den fertigen Ordner übernehmen.
            Uri stagingRoot = job.has("root") ? Uri.parse(job.getString("root")) : null;
            // The final folder is taken over when it exists and the staging directory is gone or
            // was never recorded.
            if (owned != null && (stagingRoot == null
                    || !FolderAccess.exists(getContentResolver(), stagingRoot))) {
                job.put("target", owned.toString());
                save(job);
                return;
            }
        }
        // The first run picks a free final name and creates the staging directory, and both are
        // saved before any file is fetched.
        if (!job.has("root")) {
            String name = requested;
            // Example: if "Fotos" and "Fotos (1)" both exist, the name becomes "Fotos (2)".
            for (int number = 1;
                    FolderAccess.child(getContentResolver(), parent, name) != null;
                    number++) {
                name = requested + " (" + number + ")";
            }
            job.put("finalName", name);
            // The staging name comes from the job id, so a retry finds the same directory again
            // through child.
            String staging = ".velvotec-" + job.getString("id") + ".part";
            Uri root = FolderAccess.child(getContentResolver(), parent, staging);
            if (root == null)
                root = android.provider.DocumentsContract.createDocument(
                        getContentResolver(), parent,
                        android.provider.DocumentsContract.Document.MIME_TYPE_DIR, staging);
            if (root == null)
                throw new java.io.IOException("Zielordner konnte nicht angelegt werden.");
            job.put("root", root.toString());
            save(job);
        }
        Uri root = Uri.parse(job.getString("root"));
        JSONArray directories = manifest.getJSONArray("directories");
        for (int i = 0; i < directories.length(); i++)
            FolderAccess.path(getContentResolver(), root, directories.getString(i), true);
        JSONArray files = manifest.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            // Checked between files so a pause stops the job before the next request.
            check();
            entry = files.getJSONObject(i);
            report((i + 1) + " / " + files.length() + " · " + entry.getString("path"));
            Uri target = FolderAccess.path(getContentResolver(), root, entry.getString("path"), false);
            // The per-file revision is built from id, size and modified time; for example id f7,
            // size 2048 and modified 0 give "f7-2048-0".
            fetch(pair, "/v1/folders/" + job.getJSONObject("file").getString("id")
                    + "/files/" + entry.getString("id"), target, entry.getLong("size"), job,
                    entry.getString("id") + "-" + entry.getLong("size") + "-"
                            + entry.optLong("modified"));
        }
        // Phase vor dem Umbenennen sichern, damit ein Wiederanlauf die erfolgte
        // Umbenennung erkennt.
        job.put("phase", "committing");
        save(job);
        // Renames the staging directory to finalName; the uri it returns becomes the job's target.
        Uri target = android.provider.DocumentsContract.renameDocument(
                getContentResolver(), root, job.getString("finalName"));
        if (target == null)
            throw new java.io.IOException("Ordner konnte nicht abschließend umbenannt werden. Zwischenstand bleibt erhalten.");
        job.put("target", target.toString());
        save(job);
    }

    /**
     * Resumes into uri, taking the target's current length as the bytes already done, and writes
     * the server's remaining bytes after them.
     */
    void fetch(PcClient.Pair pair, String path, Uri uri, long expected, JSONObject job,
               String revision)
            throws Exception {
        check();
        try (ParcelFileDescriptor descriptor =
                     getContentResolver().openFileDescriptor(uri, "rw")) {
            if (descriptor == null) throw new java.io.IOException("Ziel nicht beschreibbar.");
            try (FileOutputStream raw = new FileOutputStream(descriptor.getFileDescriptor())) {
                FileChannel channel = raw.getChannel();
                long done = channel.size();
                if (done > expected)
                    throw new java.io.IOException("Zwischenstand ist größer als die Quelle.");
                // A target that already holds every byte needs no request.
                if (done == expected) return;
                HttpsURLConnection http = PcClient.connect(pair, path);
                connection = http;
                if (!revision.isEmpty()) http.setRequestProperty("If-Match", "\"" + revision + "\"");
                if (done > 0) http.setRequestProperty("Range", "bytes=" + done + "-");
                try {
                    int code = http.getResponseCode();
                    if (done > 0) {
                        String range = http.getHeaderField("Content-Range");
                        // Example: with 1000 of 5000 bytes done, the header must start with "bytes
                        // 1000-" and end with "/5000", and the code must be 206.
                        if (code != 206 || range == null || !range.startsWith("bytes " + done + "-")
                                || !range.endsWith("/" + expected))
                            throw new java.io.IOException("Server oder Quelle passt nicht zum Zwischenstand.");
                    } else PcClient.checkStatus(code);
                    // The body must be exactly the remaining bytes, 4000 in the example above.
                    if (http.getContentLengthLong() != expected - done)
                        throw new java.io.IOException("Dateigröße der Quelle verändert.");
                    channel.position(done);
                    long persisted = System.currentTimeMillis();
                    try {
                        try (InputStream stream = http.getInputStream()) {
                            // 131072 bytes = 128 KiB per read.
                            byte[] buffer = new byte[131072];
                            for (int read; (read = stream.read(buffer)) != -1; ) {
                                check();
                                done += read;
                                if (done > expected)
                                    throw new java.io.IOException("Unerwartete Dateigröße.");
                                raw.write(buffer, 0, read);
                                // Progress is saved and reported at most about every 700 ms to
                                // limit writes to the job store.
                                if (System.currentTimeMillis() - persisted > 700) {
                                    persisted = System.currentTimeMillis();
                                    job.put("done", done);
                                    save(job);
                                    report(job.getString("name") + " · "
                                            + MainActivity.size(done) + " / " + MainActivity.size(expected));
                                }
                            }
                            raw.flush();
                            channel.force(true);
                            // A stream that ends early leaves the written bytes in place for the
                            // next resume.
                            if (done != expected) throw new java.io.IOException(
                                    "Verbindung unterbrochen. Fortschritt bleibt gespeichert.");
                            job.put("done", done);
                            save(job);
                        }
                    } finally {
                        // Auch bei Abbruch den bisherigen Zwischenstand auf den Datenträger schreiben.
                        raw.flush();
                        channel.force(true);
                    }
                } finally {
                    http.disconnect();
                    connection = null;
                }
            }
        }
    }

    /**
     * Sends an optional JSON body, requires a 2xx status, and returns the parsed response; a blank
     * response gives an empty object.
     */
    JSONObject json(PcClient.Pair pair, String path, String method, JSONObject body)
            throws Exception {
        check();
        HttpsURLConnection http = PcClient.connect(pair, path);
        connection = http;
        http.setRequestMethod(method);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = http.getOutputStream()) { out.write(data); }
            }
            int code = http.getResponseCode();
            if (code < 200 || code >= 300)
                throw new java.io.IOException("Gerät meldet Fehler " + code);
            try (InputStream input = http.getInputStream();
                 java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // 32 * 1024 * 1024 = 33,554,432 bytes is the largest response it will read.
                    if (bytes.size() + read > 32 * 1024 * 1024)
                        throw new java.io.IOException("Antwort zu groß.");
                    bytes.write(buffer, 0, read);
                }
                String text = bytes.toString("UTF-8");
                return text.isBlank() ? new JSONObject() : new JSONObject(text);
            }
        } finally {
            http.disconnect();
            connection = null;
        }
    }

    /**
     * The job name is URL-encoded into the query string.
     */
    void upload(JSONObject job, PcClient.Pair pair) throws Exception {
        Uri source = Uri.parse(job.getString("source"));
        send(pair, "/v1/uploads?name=" + Uri.encode(job.getString("name")), "POST",
                source, job.getLong("size"));
    }

    /**
     * Streams source as the request body, with a fixed length when size is 0 or more and in 128
     * KiB chunks when size is negative.
     */
    void send(PcClient.Pair pair, String path, String method, Uri source, long size)
            throws Exception {
        HttpsURLConnection http = PcClient.connect(pair, path);
        connection = http;
        http.setRequestMethod(method);
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/octet-stream");
        long total = 0;
        if (size >= 0) http.setFixedLengthStreamingMode(size);
        else http.setChunkedStreamingMode(131072);
        try {
            try (InputStream file = getContentResolver().openInputStream(source);
                 OutputStream out = http.getOutputStream()) {
                if (file == null) throw new java.io.IOException("Quelldatei nicht lesbar.");
                byte[] buffer = new byte[131072];
                for (int read; (read = file.read(buffer)) != -1; ) {
                    check();
                    out.write(buffer, 0, read);
                    total += read;
                }
                out.flush();
                // Only applied when the size is known; a difference means the source changed while
                // it was being read.
                if (size >= 0 && total != size) throw new java.io.IOException("Quelldatei verändert.");
            }
            int code = http.getResponseCode();
            if (code < 200 || code >= 300) throw new java.io.IOException("Empfänger meldet Fehler " + code);
            // Antwort blockweise lesen und verwerfen.
            try (InputStream finished = http.getInputStream()) {
                byte[] drained = new byte[4096];
                while (finished.read(drained) != -1) check();
            }
        } finally {
            http.disconnect();
            connection = null;
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        pause = true;
        HttpsURLConnection active = connection;
        if (active != null) active.disconnect();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        pause = true;
        HttpsURLConnection active = connection;
        if (active != null) active.disconnect();
        worker.shutdownNow();
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    /**
     * Start-only service: binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
