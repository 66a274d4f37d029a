/*
 * Serves documents under the authority "testing.tree", mapping each document id onto a path below
 * a static base folder so that tree and document URIs resolve to plain files. register sets base,
 * creates the subfolder and attaches the provider through Robolectric. query, getType, openFile
 * and call each resolve a URI's document id against base, so register must run before any of them.
 * query lists a folder for a "children" URI, or else describes the document itself. call carries
 * out the create and delete requests that DocumentsContract sends as provider calls.
 */
package testing;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Document trees over a folder, so that DocumentFile tree URIs (a download location) work in
 * tests; document ids are paths in the folder. It answers the DocumentsContract calls itself
 * (Robolectric passes queries on in the old form, which DocumentsProvider refuses).
 */
public class TreeProvider extends ContentProvider {
    /**
     * Static so the instance Robolectric builds and the static file method see the same folder; a
     * later register replaces it for every user.
     */
    private static File base;

    /** Serves base; returns the tree URI of its subfolder dir (created). */
    public static Uri register(File baseDir, String dir) {
        base = baseDir;
        new File(base, dir).mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = "testing.tree";
        info.exported = true;
        info.grantUriPermissions = true;
        info.writePermission = info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TreeProvider.class).create(info);
        // The tree's root document id is dir itself, so the root maps to base/dir.
        return DocumentsContract.buildTreeDocumentUri(info.authority, dir);
    }

    /**
     * A document id "dl/a.mp4" resolves to base/dl/a.mp4.
     */
    public static File file(Uri uri) {
        return new File(base, DocumentsContract.getDocumentId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        String id = DocumentsContract.getDocumentId(uri);
        // For a children URI this lists the entries of base/id; list() gives null when that path
        // is not a folder, which falls through to the single-document case.
        String[] names = "children".equals(uri.getLastPathSegment()) ? new File(base, id).list() : null;
        // The empty name stands for the document itself: one row when it exists, no rows when it
        // doesn't. For id "dl" with files a and b, the children rows are "dl/a" and "dl/b".
        for (String name : names != null ? names : file(uri).exists() ? new String[]{""} : new String[0]) {
            File f = new File(base, id + (name.isEmpty() ? "" : "/" + name));
            // Every row, file or folder, claims write, delete and create support.
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id + (name.isEmpty() ? "" : "/" + name))
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName()).add(Document.COLUMN_SIZE, f.length())
                    .add(Document.COLUMN_MIME_TYPE, getType(Uri.fromFile(f)))
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | Document.FLAG_DIR_SUPPORTS_CREATE);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Uses file URIs as query passes them in from Uri.fromFile; any other URI is taken as a
        // document URI.
        File f = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : file(uri);
        // Anything not a folder, a missing path included, is reported as octet-stream.
        return f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        Bundle out = new Bundle();
        if (method.equals("android:createDocument")) {
            // The new id is the parent id, a slash and the display name, e.g. "dl" and "a.mp4"
            // give "dl/a.mp4".
            String id = DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            File f = new File(base, id);
            try {
                // An existing name is not replaced or renamed: createNewFile and mkdirs both give
                // false for it, and the call answers null.
                if (!(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdirs() : f.createNewFile())) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id));
        } else if (method.equals("android:deleteDocument")) {
            // The result of delete is not checked, so a failed delete (a non-empty folder, say)
            // still returns an empty bundle.
            file(uri).delete();
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Document operations go through call, so these table-style methods change nothing.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
