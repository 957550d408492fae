/*
 * Keeps one process-wide list of download and upload jobs as a JSON array and saves it to an
 * AtomicFile after every change. Callers reach it only through get, and every method that reads or
 * changes the array holds the instance lock. Callers receive deep copies, so their edits reach the
 * stored list only when passed back to put. Jobs are keyed by a SHA-256 of their identifying
 * fields, so download and upload return an existing job instead of adding a duplicate, and next
 * hands out queued jobs in insertion order.
 */
package de.velvotec.app;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TransferJobs {
    private static TransferJobs instance;

    static synchronized TransferJobs get(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from pinning whatever
            // shorter-lived context was passed in.
            instance = new TransferJobs(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    private final AtomicFile file;
    private JSONArray jobs;

    private TransferJobs(Context context) {
        this.context = context;
        file = new AtomicFile(new File(context.getFilesDir(), "transfers-v4.json"));
        try {
            // A missing file yields an empty list, but any other read or parse failure aborts
            // construction, so a damaged file is never overwritten with an empty list by a later
            // save.
            jobs = new JSONArray(new String(file.readFully(), StandardCharsets.UTF_8));
            // Jobs that were running when the process died are marked paused.
            for (int index = 0; index < jobs.length(); index++) {
                if ("working".equals(jobs.getJSONObject(index).optString("state"))) {
                    jobs.getJSONObject(index).put("state", "paused");
                }
            }
            // Writes the paused states back at once, so the file no longer shows those jobs as
            // working.
            save();
        } catch (FileNotFoundException missing) {
            jobs = new JSONArray();
        } catch (Exception broken) {
            throw new IllegalStateException("Übertragungsstände beschädigt; sie wurden nicht gelöscht.", broken);
        }
    }

    synchronized JSONArray all() {
        try {
            // Round-tripping through text makes a deep copy, so changes to the result never touch
            // the stored jobs.
            return new JSONArray(jobs.toString());
        } catch (Exception broken) {
            throw new IllegalStateException(broken);
        }
    }

    /**
     * The monitor is reentrant, so download and upload can call this while already holding the
     * lock.
     */
    JSONObject find(String id) throws Exception {
        synchronized (this) {
            for (int index = 0; index < jobs.length(); index++) {
                JSONObject value = jobs.getJSONObject(index);
                if (id.equals(value.getString("id"))) return new JSONObject(value.toString());
            }
            return null;
        }
    }

    /**
     * A matching id is replaced in place and keeps its queue position; otherwise the job is
     * appended at the end. A replacement without an id throws before anything changes.
     */
    synchronized void put(JSONObject replacement) throws Exception {
        for (int index = 0; index < jobs.length(); index++) {
            if (replacement.getString("id").equals(jobs.getJSONObject(index).getString("id"))) {
                jobs.put(index, new JSONObject(replacement.toString()));
                save();
                return;
            }
        }
        jobs.put(new JSONObject(replacement.toString()));
        save();
    }

    String download(PcClient.Pair pair, PcClient.RemoteFile remote, String tree) throws Exception {
        synchronized (this) {
            // Changing the revision, size or tree gives a new id and so a new job, while repeating
            // an identical request returns the same id.
            String id = hash(pair.id() + "|" + remote.id() + "|" + remote.revision() + "|" + remote.size() + "|" + tree);
            JSONObject job = find(id);
            if (job == null) {
                job = new JSONObject()
                        .put("id", id)
                        .put("type", "download")
                        .put("pair", pair.link())
                        .put("file", remote.json())
                        .put("tree", tree)
                        .put("name", remote.name())
                        .put("done", 0);
            }
            // A completed download whose target no longer exists is queued again.
            if ("complete".equals(job.optString("state")) && job.has("target")) {
                // Folders are checked through FolderAccess; a single file counts as present only
                // if it can be opened for reading.
                Uri uri = Uri.parse(job.getString("target"));
                boolean exists;
                if (remote.folder()) {
                    exists = FolderAccess.exists(context.getContentResolver(), uri);
                } else {
                    try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
                        exists = descriptor != null;
                    } catch (FileNotFoundException missing) {
                        exists = false;
                    }
                }
                if (!exists) {
                    job.remove("target");
                    job.remove("root");
                    job.remove("phase");
                    job.remove("finalName");
                    job.put("state", "queued");
                }
            }
            // Paused and new jobs become queued, but a complete job whose target still exists
            // stays complete and is not run again. The pair link is refreshed in every case.
            if (!"complete".equals(job.optString("state"))) job.put("state", "queued");
            job.put("pair", pair.link());
            put(job);
            return id;
        }
    }

    synchronized String upload(PcClient.Pair pair, String source, String name, long modified, long size, boolean folder)
            throws Exception {
        // The id leaves out name and folder, so the same source with the same modified time and
        // size always maps to one job.
        String id = hash(pair.id() + "|upload|" + source + "|" + modified + "|" + size);
        JSONObject job = find(id);
        if (job == null) {
            job = new JSONObject()
                    .put("id", id)
                    .put("type", folder ? "folder-upload" : "upload")
                    .put("pair", pair.link())
                    .put("source", source)
                    .put("name", name)
                    .put("size", size)
                    .put("done", 0);
        }
        if (!"complete".equals(job.optString("state"))) job.put("state", "queued");
        put(job);
        return id;
    }

    /**
     * Saves even when no job was paused.
     */
    synchronized void resumePaused() throws Exception {
        for (int index = 0; index < jobs.length(); index++) {
            JSONObject value = jobs.getJSONObject(index);
            if ("paused".equals(value.optString("state"))) value.put("state", "queued");
        }
        save();
    }

    /**
     * The state is not changed here, so two calls without a put in between return the same job.
     */
    JSONObject next() throws Exception {
        synchronized (this) {
            for (int index = 0; index < jobs.length(); index++) {
                JSONObject value = jobs.getJSONObject(index);
                if ("queued".equals(value.optString("state"))) return new JSONObject(value.toString());
            }
            return null;
        }
    }

    /**
     * If writing fails, failWrite drops the partial file and the old contents stay on disk, though
     * the in-memory array already holds the change.
     */
    private void save() throws Exception {
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(jobs.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) file.failWrite(stream);
            throw error;
        }
    }

    static String hash(String text) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        // The mask turns a signed byte into 0 to 255, so byte -1 prints as "ff"; the result is
        // always 64 lowercase hex digits.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }
}
