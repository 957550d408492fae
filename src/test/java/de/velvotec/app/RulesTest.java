package de.velvotec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DownloadsProvider;
import standin.FolderProvider;

/** The rules that the jobs rest on: the job store, resumed fetches, folder access and notes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    Context context;
    ContentResolver resolver;
    File media;
    File documents;
    PcClient.Pair pair = new PcClient.Pair("127.0.0.1", 5000, PcClientTest.ID, PcClientTest.FINGERPRINT,
        PcClientTest.KEY);

    @Before
    public void setUp() throws Exception {
        Support.newProcess();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        media = temporary.newFolder("media");
        documents = temporary.newFolder("documents");
        DownloadsProvider.install(media);
        FolderProvider.install(documents);
    }

    Uri insert(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download");
        return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void transferJobsKeepOneJobPerRequestAndRecover() throws Exception {
        PcClient.RemoteFile file = new PcClient.RemoteFile("a".repeat(32), "a.txt", 5, false, 0, "r1");
        TransferJobs jobs = TransferJobs.get(context);
        String id = jobs.download(pair, file, "");
        assertEquals(id, jobs.download(pair, file, ""));
        assertNotEquals(id, jobs.download(pair, new PcClient.RemoteFile(file.id(), "a.txt", 5, false, 0, "r2"), ""));
        assertEquals(2, jobs.all().length());

        JSONObject job = jobs.find(id).put("state", "working");
        jobs.put(job);
        Support.newProcess();
        jobs = TransferJobs.get(context);
        assertEquals("paused", jobs.find(id).getString("state"));

        Uri target = insert("a.txt");
        jobs.put(jobs.find(id).put("state", "complete").put("target", target.toString()));
        jobs.download(pair, file, "");
        assertEquals("complete", jobs.find(id).getString("state"));
        new File(media, "Download/a.txt").delete();
        jobs.download(pair, file, "");
        assertEquals("queued", jobs.find(id).getString("state"));
        assertFalse(jobs.find(id).has("target"));
    }

    @Test
    public void fetchResumesAndRefusesAChangedSource() throws Exception {
        Support.Pc pc = new Support.Pc(temporary.newFolder("pc"));
        byte[] data = new byte[300000];
        new Random(2).nextBytes(data);
        File source = new File(pc.shared, "b.bin");
        Files.write(source.toPath(), data);
        pc.start(0);
        try {
            PcClient.RemoteFile remote = PcClient.list(pc.pair()).files().get(0);
            TransferService service = Robolectric.buildService(TransferService.class).create().get();
            Uri target = insert("b.bin");
            Files.write(new File(media, "Download/b.bin").toPath(), Arrays.copyOf(data, 1000));
            JSONObject job = new JSONObject().put("id", "j").put("name", "b.bin");
            service.fetch(pc.pair(), "/v1/files/" + remote.id(), target, data.length, job, remote.revision());
            assertArrayEquals(data, Files.readAllBytes(new File(media, "Download/b.bin").toPath()));

            Uri second = insert("c.bin");
            Files.write(new File(media, "Download/c.bin").toPath(), Arrays.copyOf(data, 1000));
            source.setLastModified(source.lastModified() - 10000);
            assertEquals("Server oder Quelle passt nicht zum Zwischenstand.", assertThrows(IOException.class,
                () -> service.fetch(pc.pair(), "/v1/files/" + remote.id(), second, data.length, job,
                    remote.revision())).getMessage());
        } finally {
            pc.stop();
        }
    }

    @Test
    public void folderAccessChecksNamesAndWalksPaths() throws Exception {
        for (String name : new String[] {"", ".", "..", "a/b", "a\\b", "a\nb"}) {
            assertThrows(name, IOException.class, () -> FolderAccess.safe(name));
        }
        FolderAccess.safe("Urlaub 2024.txt");

        new File(documents, "Ziel").mkdir();
        Uri root = FolderAccess.root(FolderProvider.tree("Ziel"));
        Uri file = FolderAccess.path(resolver, root, "a/b/c.txt", false);
        assertTrue(new File(documents, "Ziel/a/b/c.txt").isFile());
        Files.writeString(new File(documents, "Ziel/a/b/c.txt").toPath(), "begonnen");
        assertEquals(file, FolderAccess.path(resolver, root, "a/b/c.txt", false));
        assertEquals("begonnen", Files.readString(new File(documents, "Ziel/a/b/c.txt").toPath()));
        assertTrue(FolderAccess.exists(resolver, FolderAccess.path(resolver, root, "a/b", true)));
        assertThrows(IOException.class, () -> FolderAccess.path(resolver, root, "a/../../x", true));
        assertNull(FolderAccess.child(resolver, root, "x"));
        assertFalse(new File(documents, "x").exists());
    }

    @Test
    public void notesKeepTheNewerEditAndOneRevisionPerPc() throws Exception {
        NotesStore store = NotesStore.get(context);
        store.put("alt", "alt am Handy");
        store.put("neu", "neu am Handy");
        long alt = store.all().getJSONObject(0).getLong("modified");
        long neu = store.all().getJSONObject(1).getLong("modified");
        store.accept("pc1", new JSONObject().put("revision", 7).put("notes", new JSONArray()
            .put(new JSONObject().put("id", "alt").put("text", "alt am PC").put("modified", alt - 1))
            .put(new JSONObject().put("id", "neu").put("text", "neu am PC").put("modified", neu + 1))
            .put(new JSONObject().put("id", "pc").put("text", "nur am PC").put("modified", 1))));
        JSONArray notes = store.all();
        assertEquals(3, notes.length());
        assertEquals("alt am Handy", notes.getJSONObject(0).getString("text"));
        assertEquals("neu am PC", notes.getJSONObject(1).getString("text"));
        assertEquals("nur am PC", notes.getJSONObject(2).getString("text"));
        assertEquals(7, store.request("pc1").getLong("since"));
        assertEquals(0, store.request("pc2").getLong("since"));
        Support.newProcess();
        assertEquals(3, NotesStore.get(context).request("pc2").getJSONArray("notes").length());
    }
}
