/*
 * Drives MainActivity under Robolectric against a PC started by Support.Pc on a temporary folder,
 * with two content providers backed by temporary folders. Each test clicks through Support.click,
 * answers the pickers and the scanner by hand, waits on the worker thread with Support.waitFor,
 * and runs the started TransferService through Support.serve and Support.finish. Results are
 * checked in the PC's state folder, in the documents folder behind FolderProvider and in the media
 * folder behind DownloadsProvider.
 */
package de.velvotec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.DocumentsContract;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.DownloadsProvider;
import standin.FolderProvider;

/** One test per job, from MainActivity's buttons through the service to the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A fresh temporary folder per test keeps the PC's files, the picked documents and the
     * downloads apart between tests.
     */
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    Support.Pc pc;
    File documents;
    File media;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Support.newProcess();
        pc = new Support.Pc(temporary.newFolder("pc"));
        // The shared tree has a.txt of 5 bytes and a Fotos folder with eins.txt and 2024/zwei.txt,
        // so the listing shows two entries and Fotos counts two files.
        Files.writeString(new File(pc.shared, "a.txt").toPath(), "hallo");
        new File(pc.shared, "Fotos/2024").mkdirs();
        Files.writeString(new File(pc.shared, "Fotos/eins.txt").toPath(), "eins");
        Files.writeString(new File(pc.shared, "Fotos/2024/zwei.txt").toPath(), "zwei");
        // findsThePcAfterItMoved stops the PC and starts it again with the same argument, then
        // expects a different port.
        pc.start(0);
        documents = temporary.newFolder("documents");
        media = temporary.newFolder("media");
        // Both providers are installed before the activity is built, so pickers and downloads in
        // every test reach these folders.
        FolderProvider.install(documents);
        DownloadsProvider.install(media);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        pc.stop();
    }

    void pair() throws Exception {
        // connect parses on the UI thread, so the status is set when the click returns.
        main.link.setText(pc.link);
        Support.click(main, "Verbinden");
    }

    void list() throws Exception {
        // Clearing first keeps rows of an earlier listing from satisfying the wait at once.
        main.files.removeAllViews();
        Support.click(main, "Dateien laden");
        Support.waitFor(() -> main.files.getChildCount() > 0);
    }

    /** Plays the picker: answers the request that main made last with uri. */
    void pick(android.net.Uri uri) {
        // The next started activity is the picker intent; receiveResult feeds it back into
        // onActivityResult with uri as the data.
        Intent request = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    void transfer() throws Exception {
        // queue starts the service only after the job is stored, so a started service means the
        // job exists.
        Support.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Support.serve();
        Support.finish();
    }

    @Test
    public void pairsByLinkAndRefusesABadOne() throws Exception {
        assertEquals("AppTheme", main.getResources().getResourceEntryName(main.getApplicationInfo().theme));
        assertEquals("ic_launcher", main.getResources().getResourceEntryName(main.getApplicationInfo().icon));
        pair();
        assertEquals("Verbunden.", main.status.getText().toString());
        main.link.setText(pc.link.replace("host=127.0.0.1", "host=8.8.8.8"));
        Support.click(main, "Verbinden");
        assertEquals("Ungültiger Verbindungslink.", main.status.getText().toString());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(pc.pair(), again.pair);
    }

    @Test
    public void pairsByQrCode() throws Exception {
        // With the permission granted, scan starts ScanActivity at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Support.click(main, "QR-Code scannen");
        Intent request = shadowOf(main).getNextStartedActivity();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, request).create().get();
        scan.surfaceCreated(scan.preview.getHolder());
        Camera.Size size = scan.camera.getParameters().getPreviewSize();
        // The code is a square of side size.height drawn into the luminance plane: the frame holds
        // width*height luminance bytes followed by half as many chroma bytes, hence
        // width*height*3/2, and a dark module sets byte y*width+x to 0 on a white background.
        BitMatrix code = new QRCodeWriter().encode(pc.link, BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.height; x++) {
                if (code.get(x, y)) frame[y * size.width + x] = 0;
            }
        }
        // Delivering the frame lets ScanActivity decode it and finish; its result is then passed
        // to main like a real activity result.
        shadowOf(scan.camera).invokePreviewCallback(frame);
        Support.waitFor(scan::isFinishing);
        shadowOf(main).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(pc.pair(), main.pair);
    }

    @Test
    public void listsThePcsFiles() throws Exception {
        pair();
        list();
        assertEquals("PC-Stand-in", main.pcName.getText().toString());
        // Only top-level entries are rows; the Fotos count includes zwei.txt from its 2024
        // subfolder.
        assertEquals(2, main.files.getChildCount());
        assertTrue(Support.find(main.files, "a.txt · 5 B") != null);
        assertTrue(Support.find(main.files, "Fotos · Ordner, 2 Dateien") != null);
    }

    @Test
    public void findsThePcAfterItMoved() throws Exception {
        pair();
        int port = pc.pair().port();
        pc.stop();
        pc.start(0);
        assertNotEquals(port, pc.pair().port());
        list();
        assertEquals(pc.pair(), main.pair);
        // A new activity reads the moved pair from the preferences, so list saved it.
        assertEquals(pc.pair(), Robolectric.buildActivity(MainActivity.class).setup().get().pair);
    }

    @Test
    public void downloadsAFile() throws Exception {
        pair();
        list();
        Support.click(main, "a.txt");
        transfer();
        assertEquals("hallo", Files.readString(new File(media, "Download/VelvoTec/a.txt").toPath()));
        // A single entry means no partial file is left beside the finished one.
        assertEquals(1, new File(media, "Download/VelvoTec").list().length);
    }

    @Test
    public void downloadsAFolderBesideAnOlderCopy() throws Exception {
        new File(documents, "Ziel").mkdir();
        pair();
        list();
        Support.click(main, "Fotos");
        pick(FolderProvider.tree("Ziel"));
        transfer();
        assertEquals("zwei", Files.readString(new File(documents, "Ziel/Fotos/2024/zwei.txt").toPath()));
        assertEquals("eins", Files.readString(new File(documents, "Ziel/Fotos/eins.txt").toPath()));

        // A second download of Fotos into the same Ziel lands in Fotos (1) and leaves the first
        // copy, so Ziel ends with two entries.
        Files.writeString(new File(pc.shared, "Fotos/drei.txt").toPath(), "drei");
        list();
        Support.click(main, "Fotos");
        pick(FolderProvider.tree("Ziel"));
        transfer();
        assertEquals("drei", Files.readString(new File(documents, "Ziel/Fotos (1)/drei.txt").toPath()));
        assertEquals(2, new File(documents, "Ziel").list().length);
    }

    @Test
    public void uploadsAFile() throws Exception {
        Files.writeString(new File(documents, "brief.txt").toPath(), "Hallo PC");
        pair();
        Support.click(main, "Datei senden");
        pick(DocumentsContract.buildDocumentUri(FolderProvider.AUTHORITY, "brief.txt"));
        transfer();
        assertEquals("Hallo PC", Files.readString(new File(pc.state, "received/brief.txt").toPath()));
    }

    @Test
    public void uploadsAFolder() throws Exception {
        // A subfolder with a space in its name checks that nested paths arrive under
        // received/Reise.
        new File(documents, "Reise/Tag 1").mkdirs();
        Files.writeString(new File(documents, "Reise/Tag 1/bild.txt").toPath(), "Bild");
        Files.writeString(new File(documents, "Reise/plan.txt").toPath(), "Plan");
        pair();
        Support.click(main, "Ordner senden");
        pick(FolderProvider.tree("Reise"));
        transfer();
        assertEquals("Bild", Files.readString(new File(pc.state, "received/Reise/Tag 1/bild.txt").toPath()));
        assertEquals("Plan", Files.readString(new File(pc.state, "received/Reise/plan.txt").toPath()));
    }

    @Test
    public void pausesAndResumesADownload() throws Exception {
        // 64 << 20 is 67,108,864 bytes, large enough for the pause to land mid-transfer; seed 1
        // makes the content the same on every run.
        byte[] data = new byte[64 << 20];
        new Random(1).nextBytes(data);
        Files.write(new File(pc.shared, "gross.bin").toPath(), data);
        pair();
        list();
        Support.click(main, "gross.bin");
        Support.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        TransferService service = Support.serve();
        File partial = new File(media, "Download/VelvoTec/.pending-gross.bin");
        Support.waitFor(() -> partial.length() > 0);
        Support.click(main, "Pausieren");
        // Pausieren started a service intent; the test delivers it to the running service by hand,
        // with the next start id.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        Support.finish();
        JSONObject job = TransferJobs.get(main).all().getJSONObject(0);
        assertEquals("paused", job.getString("state"));
        long kept = partial.length();
        // A partial length strictly between zero and the full size shows the pause stopped the
        // download midway.
        assertTrue(kept > 0 && kept < data.length);

        Support.click(main, "Fortsetzen");
        transfer();
        assertEquals("complete", TransferJobs.get(main).all().getJSONObject(0).getString("state"));
        // The whole file must match byte for byte after resuming from the kept partial.
        assertArrayEquals(data, Files.readAllBytes(new File(media, "Download/VelvoTec/gross.bin").toPath()));
    }

    /** Writes a note in the dialog that the button or row opens. */
    void write(String button, String text) {
        Support.click(main, button);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void syncsNotesBothWays() throws Exception {
        pair();
        write("Neue Notiz", "vom Handy");
        // The note is saved on the worker, so the test waits for its row.
        Support.waitFor(() -> main.notes.getChildCount() == 1);
        Support.click(main, "Notizen abgleichen");
        Support.waitFor(() -> "Notizen abgeglichen.".equals(main.status.getText().toString()));
        File file = new File(pc.state, "notes.json");
        JSONObject notes = new JSONObject(Files.readString(file.toPath()));
        assertEquals("vom Handy", notes.getJSONArray("notes").getJSONObject(0).getString("text"));

        // A note written straight into the PC's file with modified 1, far older than the phone's
        // notes.
        notes.getJSONArray("notes").put(new JSONObject().put("id", "pc-1").put("text", "vom PC").put("modified", 1));
        Files.writeString(file.toPath(), notes.toString());
        // Moving the clock on a second gives the edit a modified time later than the copy the PC
        // kept from the first sync, so the phone's text must win.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        write("vom Handy", "am Handy geändert");
        Support.waitFor(() -> Support.find(main.notes, "am Handy geändert") != null);
        // Clearing the status keeps the first sync's message from ending the next wait early.
        main.status.setText("");
        Support.click(main, "Notizen abgleichen");
        Support.waitFor(() -> "Notizen abgeglichen.".equals(main.status.getText().toString()));
        assertTrue(Support.find(main.notes, "vom PC") != null);
        JSONArray stored = new JSONObject(Files.readString(file.toPath())).getJSONArray("notes");
        // The PC's file now holds the phone's edit, while the phone received the PC's own note.
        assertEquals("am Handy geändert", stored.getJSONObject(0).getString("text"));
    }
}
