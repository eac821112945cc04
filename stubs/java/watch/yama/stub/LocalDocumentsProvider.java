/*
 * STAND-IN for the device's storage: a documents provider over a local folder, so that the folder
 * the viewer picks with the system's document picker (OpenDocumentTree) exists under Robolectric
 * and the download export can create, write and delete files in it. Document ids are paths
 * relative to the folder; "root" is the folder itself.
 */
package watch.yama.stub;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class LocalDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "watch.yama.stub.documents";
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE,
            Document.COLUMN_FLAGS};
    private static File folder;

    /** Points the provider at a folder and returns the tree URI that the picker hands back. */
    public static Uri tree(File directory) {
        folder = directory;
        directory.mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    public static File folder() {
        return folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String id) throws FileNotFoundException {
        if (folder == null || id.contains("..")) throw new FileNotFoundException(id);
        return "root".equals(id) ? folder : new File(folder, id);
    }

    private static String id(File file) {
        return file.equals(folder) ? "root" : folder.toPath().relativize(file.toPath()).toString();
    }

    private static void row(MatrixCursor cursor, File file) {
        String name = file.getName();
        // The MIME type comes only from a .mp4 or .mkv ending, and anything else is
        // application/octet-stream, whereas the platform's storage provider looks it up from the
        // full extension.
        String type = file.isDirectory() ? Document.MIME_TYPE_DIR
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mkv") ? "video/x-matroska"
                : "application/octet-stream";
        cursor.newRow().add(id(file)).add(name).add(type).add(file.length())
                .add(file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(ROOT_COLUMNS);
        roots.newRow().add("local").add("root").add("Local folder").add(Root.FLAG_SUPPORTS_CREATE);
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        MatrixCursor full = new MatrixCursor(DOCUMENT_COLUMNS);
        File file = file(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        row(full, file);
        return projection == null ? full : project(full, cursor, projection);
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        // Returns every column whatever projection asks for, and ignores sortOrder.
        MatrixCursor cursor = new MatrixCursor(DOCUMENT_COLUMNS);
        File[] children = file(parentId).listFiles();
        if (children != null) for (File child : children) row(cursor, child);
        return cursor;
    }

    private static Cursor project(MatrixCursor full, MatrixCursor out, String[] projection) {
        full.moveToFirst();
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            int column = full.getColumnIndex(projection[i]);
            values[i] = column < 0 ? null : full.getString(column);
        }
        out.addRow(values);
        return out;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = file(parentId);
        File target = new File(parent, displayName);
        // A taken name gets a number prefix, as in 1-clip.mp4, while the platform's storage
        // provider adds a counter before the extension, as in clip (1).mp4.
        for (int i = 1; target.exists(); i++) target = new File(parent, i + "-" + displayName);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !target.mkdir() : !target.createNewFile()) {
                throw new FileNotFoundException(displayName);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(target);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        return "root".equals(parentId) || documentId.startsWith(parentId + "/");
    }
}
