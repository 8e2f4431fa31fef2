package rallaria;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's media provider (MediaStore), which Robolectric lacks. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY). An insert makes
 * an entry whose file lives under the app's external files folder in its RELATIVE_PATH; query
 * answers the entry's columns (with _data, the file path), openFile opens that file, delete removes
 * entry and file.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> mRows = new HashMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Adds an entry for a file that is already on disk, as the media scanner would. */
    public synchronized Uri addFile(Uri collection, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        long id = mNextId++;
        mRows.put(id, values);
        return ContentUris.withAppendedId(collection, id);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File dir = new File(getContext().getExternalFilesDir(null), "media/" + (relative == null ? "" : relative));
        dir.mkdirs();
        row.put(MediaStore.MediaColumns.DATA, new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getAbsolutePath());
        long id = mNextId++;
        mRows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    private ContentValues row(Uri uri) {
        try {
            return mRows.get(ContentUris.parseId(uri));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = row(uri);
        if (row == null) return null;
        String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = mRows.remove(uriId(uri));
        if (row == null) return 0;
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    private static long uriId(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
