/*
 * The app's start and its only screen, built in code like ScanActivity's. It pairs with a PC by a
 * pasted link or a scanned QR code and keeps that pairing in SharedPreferences, lists the PC's
 * files and folders, queues downloads and uploads in TransferJobs and starts TransferService for
 * them, shows and pauses or resumes the transfers, and writes and syncs notes through NotesStore.
 * Network and storage work runs on one background thread; its result, or the message of its
 * failure, is posted back to the UI thread.
 */
package de.velvotec.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes: the first four tell apart the results in onActivityResult, the last two tag
     * permission requests, and only an ASK_CAMERA answer is handled.
     */
    static final int SCAN = 1;
    static final int DOWNLOAD_FOLDER = 2;
    static final int SEND_FILE = 3;
    static final int SEND_FOLDER = 4;
    static final int ASK_CAMERA = 5;
    static final int ASK_NOTIFICATIONS = 6;

    /**
     * Work that runs on the background thread and returns what the UI thread does with its
     * result.
     */
    interface Work {
        /**
         * The returned Runnable is run on the UI thread by background, so view changes belong in
         * it; an exception thrown here is shown in the status line instead.
         */
        Runnable run() throws Exception;
    }

    /**
     * Tasks run one after another in submission order, so a note saved before a sync click is
     * stored before that sync reads the store.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; it carries only refresher, which onResume posts and onPause
     * removes.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    SharedPreferences preferences;
    /**
     * The saved pairing, or null while there is none.
     */
    PcClient.Pair pair;
    /**
     * The folder whose download waits for the user to pick a target folder.
     */
    PcClient.RemoteFile folderToDownload;
    /**
     * Views built once in onCreate; files, transfers and notes are emptied and refilled by
     * showListing, showTransfers and showNotes, so rows never pile up between redraws.
     */
    EditText link;
    TextView status;
    TextView paired;
    TextView pcName;
    TextView transferStatus;
    LinearLayout files;
    LinearLayout transfers;
    LinearLayout notes;

    /**
     * Redraws the transfers once a second while the screen is shown.
     */
    final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            showTransfers();
            // Reposting from inside run keeps the loop alive until onPause removes the pending
            // callback; the first run is posted by onResume with no delay.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * B below 1024 bytes, otherwise KB, MB or GB in steps of 1024 with one decimal and a German
     * comma, so 1536 gives "1,5 KB".
     */
    static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // The loop stops at GB, so larger sizes stay in GB: 1048576 bytes gives value 1024.0, one
        // division, 1.0 and "1,0 MB", while 2^40 bytes ends as "1024,0 GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.GERMANY, "%.1f %s", value, units[unit]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("pairing", MODE_PRIVATE);
        // Whenever parse throws on the saved text, pair stays null and paired() reports that no PC
        // is connected.
        try {
            pair = PcClient.parse(preferences.getString("pair", ""));
        } catch (Exception none) {
            pair = null;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(22, 20, 22, 20);
        title(layout, "PC verbinden");
        paired = text(layout, "");
        link = new EditText(this);
        link.setHint("Verbindungslink einfügen");
        link.setTextColor(0xffffffff);
        link.setHintTextColor(0xff8a9aa8);
        layout.addView(link);
        button(layout, "Verbinden", () -> connect(link.getText().toString()));
        button(layout, "QR-Code scannen", this::scan);
        status = text(layout, "");
        status.setTextColor(0xff7de2cd);

        title(layout, "Dateien am PC");
        button(layout, "Dateien laden", this::list);
        pcName = text(layout, "");
        files = section(layout);

        title(layout, "Senden");
        button(layout, "Datei senden", () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), SEND_FILE));
        button(layout, "Ordner senden", () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SEND_FOLDER));

        title(layout, "Übertragungen");
        transferStatus = text(layout, "");
        // Pausieren only calls TransferService.pause; Fortsetzen runs resumePaused on the worker
        // thread and starts the service only after that call returns.
        button(layout, "Pausieren", () -> TransferService.pause(this));
        button(layout, "Fortsetzen", () -> background(() -> {
            TransferJobs.get(this).resumePaused();
            return () -> TransferService.start(this);
        }));
        transfers = section(layout);

        title(layout, "Notizen");
        button(layout, "Neue Notiz", () -> edit(null, ""));
        button(layout, "Notizen abgleichen", this::sync);
        notes = section(layout);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff111b25);
        scroll.addView(layout);
        setContentView(scroll);
        showPair();
        // The first NotesStore.get reads the notes file, so it runs here on the worker; a damaged
        // file makes the constructor throw, and background shows that message instead of crashing.
        background(() -> {
            NotesStore.get(this);
            return this::showNotes;
        });

        // POST_NOTIFICATIONS exists only from API 33; the flag is saved before asking, so the
        // request is made at most once while the preferences keep it, even if the user denies it.
        if (Build.VERSION.SDK_INT >= 33 && !preferences.getBoolean("askedNotifications", false) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            preferences.edit().putBoolean("askedNotifications", true).apply();
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTIFICATIONS);
        }
    }

    void title(LinearLayout layout, String value) {
        TextView title = text(layout, value);
        title.setTextSize(22);
        title.setTextColor(0xff7de2cd);
        title.setPadding(0, 30, 0, 10);
    }

    TextView text(LinearLayout layout, String value) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextColor(0xffffffff);
        text.setPadding(0, 8, 0, 8);
        layout.addView(text);
        return text;
    }

    void button(LinearLayout layout, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        layout.addView(button);
    }

    LinearLayout section(LinearLayout layout) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        layout.addView(section);
        return section;
    }

    void status(String message) {
        status.setText(message);
    }

    void background(Work work) {
        // For each task that returns or throws an Exception, one Runnable, its result or an error
        // message, reaches the UI thread.
        worker.execute(() -> {
            Runnable done;
            try {
                done = work.run();
            } catch (Exception error) {
                // Some exceptions carry no message, so toString, which names the exception class,
                // is shown rather than null.
                done = () -> status(error.getMessage() == null ? error.toString() : error.getMessage());
            }
            runOnUiThread(done);
        });
    }

    /**
     * Buttons that talk to the PC call this first: without a saved pair it says so and they stop.
     */
    boolean paired() {
        if (pair == null) status("Noch kein PC verbunden. Bitte Link einfügen oder QR-Code scannen.");
        return pair != null;
    }

    /**
     * A link that parse accepts replaces the saved pair; any other text leaves it and shows why.
     */
    void connect(String value) {
        try {
            // save runs only when parse returns, so a rejected link keeps the earlier pairing in
            // memory and in the preferences.
            save(PcClient.parse(value));
            status("Verbunden.");
        } catch (Exception error) {
            status(error.getMessage());
        }
    }

    void save(PcClient.Pair replacement) {
        pair = replacement;
        // The stored link is what onCreate parses on the next start; apply writes it
        // asynchronously.
        preferences.edit().putString("pair", replacement.link()).apply();
        showPair();
    }

    void showPair() {
        paired.setText(pair == null ? "Kein PC verbunden." : "Verbunden mit " + pair.host() + ":" + pair.port());
    }

    void scan() {
        // Without the camera permission it asks and returns; onRequestPermissionsResult calls scan
        // again after a grant, and that second call opens ScanActivity.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, ASK_CAMERA);
            return;
        }
        startActivityForResult(new Intent(this, ScanActivity.class), SCAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == ASK_CAMERA && grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scan();
        }
    }

    /**
     * Lists the saved PC. When that fails, discovery looks for the same PC at another address; a
     * new address is saved and listed once more, otherwise the first error is shown.
     */
    void list() {
        if (!paired()) return;
        // Captures the pair at click time; the worker uses this copy and never reads the field,
        // which only the UI thread changes.
        PcClient.Pair current = pair;
        background(() -> {
            PcClient.Listing listing;
            PcClient.Pair found = current;
            try {
                listing = PcClient.list(current);
            } catch (Exception first) {
                found = PcClient.discover(current);
                if (found.equals(current)) throw first;
                listing = PcClient.list(found);
            }
            PcClient.Pair moved = found;
            PcClient.Listing result = listing;
            return () -> {
                // Only a changed pair is saved, on the UI thread, so the next start reaches the
                // new address.
                if (!moved.equals(current)) save(moved);
                showListing(result);
            };
        });
    }

    void showListing(PcClient.Listing listing) {
        pcName.setText(listing.name());
        files.removeAllViews();
        for (PcClient.RemoteFile file : listing.files()) {
            // Folders show their file count, files their size, as in "Fotos · Ordner, 2 Dateien"
            // or "a.txt · 5 B".
            TextView row = text(files, file.name() + " · " +
                (file.folder() ? "Ordner, " + file.count() + " Dateien" : size(file.size())));
            row.setOnClickListener(v -> download(file));
        }
        status(listing.files().size() + " Einträge geladen.");
    }

    /**
     * A file goes to the Downloads folder at once; a folder first needs a target folder.
     */
    void download(PcClient.RemoteFile file) {
        if (!paired()) return;
        // onActivityResult receives only the picked uri, so the folder is kept in folderToDownload
        // until the picker answers.
        if (file.folder()) {
            folderToDownload = file;
            pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), DOWNLOAD_FOLDER);
            return;
        }
        PcClient.Pair current = pair;
        queue(() -> TransferJobs.get(this).download(current, file, ""));
    }

    void pick(Intent intent, int requestCode) {
        if (paired()) startActivityForResult(intent, requestCode);
    }

    /**
     * Adds a job through work on the background thread, then starts the service for it.
     */
    void queue(Callable<String> work) {
        background(() -> {
            // The job's return value is not used; if call throws, background shows the error and
            // the service is never started.
            work.call();
            return () -> {
                TransferService.start(this);
                status("Übertragung in Warteschlange.");
                showTransfers();
            };
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or scanner ends here.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == SCAN) {
            connect(data.getStringExtra("link"));
            return;
        }
        Uri uri = data.getData();
        if (uri == null || pair == null) return;
        PcClient.Pair current = pair;
        // The field is cleared before queueing so a later result cannot download the same folder a
        // second time.
        if (requestCode == DOWNLOAD_FOLDER && folderToDownload != null) {
            PcClient.RemoteFile folder = folderToDownload;
            folderToDownload = null;
            // A persistable read and write grant lets the queued download keep writing into the
            // picked tree after this activity is gone.
            getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            queue(() -> TransferJobs.get(this).download(current, folder, uri.toString()));
        } else if (requestCode == SEND_FILE) {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            queue(() -> {
                // All columns, as a provider may lack the last-modified one.
                try (Cursor cursor = getContentResolver().query(uri, null, null, null)) {
                    if (cursor == null || !cursor.moveToFirst()) throw new java.io.IOException("Datei nicht lesbar.");
                    // An absent column has index -1; an absent or null modified time becomes 0 and
                    // an absent or null size becomes -1.
                    int size = cursor.getColumnIndex(OpenableColumns.SIZE);
                    int modified = cursor.getColumnIndex(Document.COLUMN_LAST_MODIFIED);
                    // getColumnIndexOrThrow fails when the provider has no display name column,
                    // which background shows as an error.
                    return TransferJobs.get(this).upload(current, uri.toString(),
                        cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)),
                        modified < 0 || cursor.isNull(modified) ? 0 : cursor.getLong(modified),
                        size < 0 || cursor.isNull(size) ? -1 : cursor.getLong(size), false);
                }
            });
        } else if (requestCode == SEND_FOLDER) {
            // The moment of picking becomes the folder's modified time; size is passed as 0 and
            // the final true marks a folder upload, where a single file passes false.
            long picked = System.currentTimeMillis();
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The folder's display name is queried inside the work, so the provider is read on the
            // worker thread.
            queue(() -> TransferJobs.get(this).upload(current, uri.toString(),
                FolderAccess.name(getContentResolver(), uri), picked, 0, true));
        }
    }

    void showTransfers() {
        transferStatus.setText(TransferService.status);
        transfers.removeAllViews();
        try {
            // Any failure reading or formatting jobs goes to the status line, so the refresher
            // keeps running.
            JSONArray jobs = TransferJobs.get(this).all();
            for (int index = 0; index < jobs.length(); index++) {
                JSONObject job = jobs.getJSONObject(index);
                String error = job.optString("error");
                // Each row shows name, state and bytes done, plus the error only when the job
                // carries a non-empty one.
                text(transfers, job.optString("name") + " · " + job.optString("state") + " · " +
                    size(job.optLong("done")) + (error.isEmpty() ? "" : " · " + error));
            }
        } catch (Exception error) {
            status(error.getMessage());
        }
    }

    void showNotes() {
        // Rows are rebuilt from a copy of the store, so later changes need another showNotes call,
        // which edit and sync make.
        notes.removeAllViews();
        try {
            JSONArray all = NotesStore.get(this).all();
            for (int index = 0; index < all.length(); index++) {
                JSONObject note = all.getJSONObject(index);
                TextView row = text(notes, note.getString("text"));
                // The row remembers that note's id, so saving its dialog changes the same note
                // rather than adding one.
                row.setOnClickListener(v -> edit(note.optString("id"), note.optString("text")));
            }
        } catch (Exception error) {
            status(error.getMessage());
        }
    }

    /**
     * Opens a dialog to write a new note (id null) or change the note with that id.
     */
    void edit(String id, String text) {
        EditText input = new EditText(this);
        input.setText(text);
        new AlertDialog.Builder(this)
            .setTitle(id == null ? "Neue Notiz" : "Notiz ändern")
            .setView(input)
            .setPositiveButton("Speichern", (dialog, which) -> {
                // Text is read on the UI thread when Speichern is pressed; the store write and
                // file save then run on the worker.
                String value = input.getText().toString();
                background(() -> {
                    NotesStore.get(this).put(id, value);
                    return this::showNotes;
                });
            })
            .setNegativeButton("Abbrechen", null)
            .show();
    }

    void sync() {
        if (!paired()) return;
        // The captured pair and the store go to syncNotes on the worker; only afterwards are the
        // merged notes redrawn.
        PcClient.Pair current = pair;
        background(() -> {
            PcClient.syncNotes(current, NotesStore.get(this));
            return () -> {
                showNotes();
                status("Notizen abgeglichen.");
            };
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresher);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running task and drops tasks that have not started.
        worker.shutdownNow();
        super.onDestroy();
    }
}
