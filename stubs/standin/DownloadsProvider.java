/*
 * Stand-in for the system's Downloads media store (authority media), which Robolectric does not
 * have. insert creates the file under its RELATIVE_PATH in a folder of this machine; while
 * IS_PENDING is 1 the file carries the ".pending-" prefix, as the media store hides pending
 * files, and an update of IS_PENDING to 0 gives it its name. openFile opens a row's file in the
 * mode asked. install registers it with Robolectric.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ContentProviderController;

public final class DownloadsProvider extends ContentProvider {
    static final String PENDING = ".pending-";

    final File base;
    /**
     * Row n of the store is element n - 1: the file that holds its bytes.
     */
    final List<File> rows = new ArrayList<>();

    DownloadsProvider(File base) {
        this.base = base;
    }

    public static void install(File base) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        ContentProviderController.of(new DownloadsProvider(base)).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File folder = new File(base, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        folder.mkdirs();
        File visible = PcServer.free(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        File file = Integer.valueOf(1).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
            ? new File(folder, PENDING + visible.getName()) : visible;
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException error) {
            return null;
        }
        rows.add(file);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    File row(Uri uri) {
        long id = ContentUris.parseId(uri);
        return id >= 1 && id <= rows.size() ? rows.get((int) id - 1) : null;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = row(uri);
        if (file == null || !file.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        File file = row(uri);
        if (file == null || !file.exists()) return 0;
        if (Integer.valueOf(0).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING)) &&
            file.getName().startsWith(PENDING)) {
            File visible = new File(file.getParentFile(), file.getName().substring(PENDING.length()));
            if (!file.renameTo(visible)) return 0;
            rows.set((int) ContentUris.parseId(uri) - 1, visible);
        }
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
