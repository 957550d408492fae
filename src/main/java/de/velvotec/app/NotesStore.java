/*
 * Keeps the phone's notes and, for each paired PC, the PC revision that the phone last accepted
 * from it, as one JSON object saved to an AtomicFile after every change. Callers reach it only
 * through get, every method that reads or changes the object holds the instance lock, and callers
 * receive copies. request builds the document that PcClient.syncNotes sends, and accept merges
 * the PC's reply: a note wins when it is new or its modified time is newer.
 */
package de.velvotec.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotesStore {
    private static NotesStore instance;

    static synchronized NotesStore get(Context context) {
        if (instance == null) {
            instance = new NotesStore(context.getApplicationContext());
        }
        return instance;
    }

    private final AtomicFile file;
    /**
     * {"notes":[{"id","text","modified"}], "since":{pairId: revision}}
     */
    private JSONObject state;

    private NotesStore(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "notes-v1.json"));
        try {
            state = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException missing) {
            state = new JSONObject();
        } catch (Exception broken) {
            throw new IllegalStateException("Notizen beschädigt; sie wurden nicht gelöscht.", broken);
        }
    }

    synchronized JSONArray all() throws Exception {
        return new JSONArray(notes().toString());
    }

    /**
     * Adds a note under a new UUID when id is null, or changes the note with that id; either way
     * its modified time becomes now.
     */
    synchronized void put(String id, String text) throws Exception {
        store(id == null ? UUID.randomUUID().toString() : id, text, System.currentTimeMillis());
        save();
    }

    synchronized JSONObject request(String pairId) throws Exception {
        return new JSONObject().put("since", since().optLong(pairId))
            .put("notes", all());
    }

    synchronized void accept(String pairId, JSONObject reply) throws Exception {
        JSONArray incoming = reply.getJSONArray("notes");
        for (int index = 0; index < incoming.length(); index++) {
            JSONObject note = incoming.getJSONObject(index);
            JSONObject own = find(note.getString("id"));
            if (own == null || note.getLong("modified") > own.getLong("modified")) {
                store(note.getString("id"), note.getString("text"), note.getLong("modified"));
            }
        }
        since().put(pairId, reply.getLong("revision"));
        save();
    }

    private JSONArray notes() throws Exception {
        if (!state.has("notes")) state.put("notes", new JSONArray());
        return state.getJSONArray("notes");
    }

    private JSONObject since() throws Exception {
        if (!state.has("since")) state.put("since", new JSONObject());
        return state.getJSONObject("since");
    }

    private JSONObject find(String id) throws Exception {
        JSONArray notes = notes();
        for (int index = 0; index < notes.length(); index++) {
            if (id.equals(notes.getJSONObject(index).getString("id"))) return notes.getJSONObject(index);
        }
        return null;
    }

    /**
     * Changes the note with that id in place, or appends it as a new note.
     */
    private void store(String id, String text, long modified) throws Exception {
        JSONObject note = find(id);
        if (note == null) {
            note = new JSONObject().put("id", id);
            notes().put(note);
        }
        note.put("text", text).put("modified", modified);
    }

    private void save() throws Exception {
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(state.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) file.failWrite(stream);
            throw error;
        }
    }
}
