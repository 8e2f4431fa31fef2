package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks:
 * rows kept in memory, one volume for all collections; a row's file is its DATA path, by default
 * RELATIVE_PATH and DISPLAY_NAME under the shared storage. Queries come newest first (by
 * date_added, then by insertion) and honour a limit; an insert notifies the observers of
 * MediaStore.Images; openFile opens the row's file, delete removes row and file. Register with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {
    public final List<ContentValues> rows = new ArrayList<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Adds a row for a file that is already on disk, as the media scanner would. */
    public Uri addFile(Uri collection, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(collection, values);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = mNextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            String relative = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            File file = new File(new File(Environment.getExternalStorageDirectory(), relative == null ? "" : relative),
                    row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        rows.add(row);
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        return item;
    }

    private ContentValues row(Uri uri) {
        for (ContentValues row : rows) {
            if (row.getAsString(MediaStore.MediaColumns._ID).equals(uri.getLastPathSegment())) {
                return row;
            }
        }
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        List<ContentValues> found = new ArrayList<>();
        String last = uri.getLastPathSegment();
        for (ContentValues row : rows) {
            if (!last.matches("\\d+") || row.getAsString(MediaStore.MediaColumns._ID).equals(last)) {
                found.add(row);
            }
        }
        found.sort(Comparator.comparing((ContentValues row) -> row.getAsLong(MediaStore.MediaColumns.DATE_ADDED))
                .thenComparing(row -> row.getAsLong(MediaStore.MediaColumns._ID)).reversed());
        int limit = queryArgs == null ? found.size() : queryArgs.getInt(android.content.ContentResolver.QUERY_ARG_LIMIT, found.size());
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found.subList(0, Math.min(limit, found.size()))) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The selection, its arguments and sortOrder are ignored in this stub, unlike Android's
        // media provider, which filters and sorts by them; every row of the collection comes back,
        // newest first.
        return query(uri, projection, (Bundle) null, null);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike Android's media provider, which answers
        // with the MIME type of the collection or item.
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        rows.remove(row);
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and gives 0 in this stub, unlike Android's media provider, which updates
        // the matching rows and returns their count.
        return 0;
    }
}
