/*
 * Checks the CommonTools conversions from query string to JSON and to Bundle, and the reading of
 * guest files from a granted documents tree. The nested Provider serves such a tree under the
 * authority test.documents. getDatasFromUri lists the tree's children through it and opens the
 * files it wants. The expected result holds only guest.dat, so the name match is exact and
 * case-sensitive.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonToolsTest {
    /** A documents tree "root" holding guest.dat ("abc"), Guest.dat and notes.txt. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A URI ending in /children lists three documents; any other URI describes only the
            // document it names.
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> ids = uri.getPath().endsWith("/children") ? Arrays.asList("guest.dat", "Guest.dat", "notes.txt")
                    : Arrays.asList(DocumentsContract.getDocumentId(uri));
            for (String id : ids) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Every requested column gets the document id, except the MIME type column, so
                    // any name column reads back as the id.
                    row[i] = projection[i].equals(Document.COLUMN_MIME_TYPE) ? "application/octet-stream" : id;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String id = DocumentsContract.getDocumentId(uri);
            // Each open writes the file afresh in the cache dir, abc for guest.dat and x for any
            // other id, then opens it read-only.
            File file = new File(getContext().getCacheDir(), id);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(id.equals("guest.dat") ? "abc".getBytes() : "x".getBytes());
            } catch (IOException e) {
                // openFile may throw only FileNotFoundException, so a write failure is rethrown as
                // one.
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void queryParametersKeepRepeatedKeysAsLists() {
        // The repeated key a becomes a JSON array in query order, and the single key b becomes a
        // plain string.
        Uri uri = Uri.parse("tencentmsdk1://h?a=1&a=2&b=3");
        assertEquals("{\"a\":[\"1\",\"2\"],\"b\":\"3\"}", CommonTools.parseUriQuery2Json(uri));
        Bundle bundle = CommonTools.parseUriQuery2Bundle(uri);
        // The Bundle stores repeated values as a string ArrayList and single values as a String.
        assertEquals(Arrays.asList("1", "2"), bundle.getStringArrayList("a"));
        assertEquals("3", bundle.getString("b"));
        // A URI with no query gives an empty object.
        assertEquals("{}", CommonTools.parseUriQuery2Json(Uri.parse("x://h")));
        bundle.remove("a");
        // After a is removed, bundleToJson turns the remaining single value back into a string
        // field.
        assertEquals("{\"b\":\"3\"}", CommonTools.bundleToJson(bundle));
    }

    @Test
    public void guestFilesOfAGrantedFolderComeBackAsBase64() {
        // Registers Provider under test.documents, so content resolver calls for that authority
        // reach it.
        Robolectric.buildContentProvider(Provider.class).create("test.documents");
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "root");
        // Only guest.dat comes back, as base64 of abc with a trailing newline. Guest.dat and
        // notes.txt are left out.
        assertEquals(Arrays.asList("YWJj\n"), CommonTools.getDatasFromUri(RuntimeEnvironment.getApplication(), tree.toString()));
    }
}
