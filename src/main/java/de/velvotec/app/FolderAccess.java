/*
 * Reaches folders that the user picked through the Storage Access Framework. Every document is
 * addressed by a tree-based document uri, so the grant on the picked tree covers all of them. root
 * turns a picked tree into its top folder, child and path walk down by display name, path creates
 * what is missing, exists tells whether a document is still there, and scan lists a whole tree as
 * the manifest that a folder upload sends and then works through.
 */
package de.velvotec.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class FolderAccess {
    private FolderAccess() {}

    static Uri root(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /**
     * Accepts only a name that stands for exactly one file or folder, so a name from the PC can
     * never climb out of or reach past the folder it is written into.
     */
    static void safe(String name) throws IOException {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") ||
            name.contains("\\") || name.matches("(?s).*\\p{Cntrl}.*")) {
            throw new IOException("Ungültiger Name: " + name);
        }
    }

    /**
     * The children query of a folder document: the document id, display name, MIME type and size
     * of each child, in that column order.
     */
    private static Cursor children(ContentResolver resolver, Uri folder) throws IOException {
        Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                DocumentsContract.getDocumentId(folder)),
            new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE}, null, null);
        if (cursor == null) throw new FileNotFoundException("Ordner nicht lesbar.");
        return cursor;
    }

    static Uri child(ContentResolver resolver, Uri parent, String name) throws IOException {
        try (Cursor cursor = children(resolver, parent)) {
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return DocumentsContract.buildDocumentUriUsingTree(parent, cursor.getString(0));
                }
            }
        }
        return null;
    }

    static boolean exists(ContentResolver resolver, Uri document) {
        try (Cursor cursor = resolver.query(document, new String[] {Document.COLUMN_DOCUMENT_ID},
                null, null)) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /**
     * Walks relative below root piece by piece, creating each missing folder. The last piece is a
     * folder when directory is true and otherwise a file, created empty only when it is missing,
     * so that a resumed download continues in the bytes it already wrote.
     */
    static Uri path(ContentResolver resolver, Uri root, String relative, boolean directory)
        throws IOException {
        String[] pieces = relative.split("/");
        Uri current = root;
        for (int index = 0; index < pieces.length; index++) {
            safe(pieces[index]);
            Uri next = child(resolver, current, pieces[index]);
            if (next == null) {
                boolean folder = directory || index < pieces.length - 1;
                next = DocumentsContract.createDocument(resolver, current,
                    folder ? Document.MIME_TYPE_DIR : "application/octet-stream", pieces[index]);
                if (next == null) throw new IOException("Konnte nicht angelegt werden: " + relative);
            }
            current = next;
        }
        return current;
    }

    /**
     * Lists the picked tree: its display name, every folder as a relative path with parents
     * before their children, and every file with an id that is unique within this manifest, its
     * path, the uri that the upload reads and its size.
     */
    static JSONObject scan(ContentResolver resolver, Uri tree) throws Exception {
        JSONArray directories = new JSONArray();
        JSONArray files = new JSONArray();
        walk(resolver, root(tree), "", directories, files);
        return new JSONObject().put("name", name(resolver, tree)).put("directories", directories).put("files", files);
    }

    /**
     * The display name of a picked tree's top folder.
     */
    static String name(ContentResolver resolver, Uri tree) throws IOException {
        try (Cursor cursor = resolver.query(root(tree), new String[] {Document.COLUMN_DISPLAY_NAME},
                null, null)) {
            if (cursor == null || !cursor.moveToFirst()) throw new FileNotFoundException("Ordner nicht gefunden.");
            return cursor.getString(0);
        }
    }

    private static void walk(ContentResolver resolver, Uri folder, String prefix,
        JSONArray directories, JSONArray files) throws Exception {
        try (Cursor cursor = children(resolver, folder)) {
            while (cursor.moveToNext()) {
                Uri document = DocumentsContract.buildDocumentUriUsingTree(folder, cursor.getString(0));
                String path = prefix + cursor.getString(1);
                if (Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    directories.put(path);
                    walk(resolver, document, path + "/", directories, files);
                } else {
                    files.put(new JSONObject().put("id", String.valueOf(files.length() + 1))
                        .put("path", path).put("uri", document.toString()).put("size", cursor.getLong(3)));
                }
            }
        }
    }
}
