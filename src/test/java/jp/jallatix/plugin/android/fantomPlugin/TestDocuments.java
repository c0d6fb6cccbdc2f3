/*
 * A ContentProvider that serves documents from static maps keyed by file name, which is also the
 * document id. add registers a file with its columns and returns the document Uri. query, openFile
 * and the deleteDocument call all find the file through the Uri's last path segment. The maps are
 * shared by every instance and emptied in onCreate, so documents must be added after the provider
 * is set up.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a picker's documents provider: each document has a file for its content and the columns
 * the test gives it; "_size", unless given, is the file's current length.
 */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    /**
     * Adding a second file with the same name replaces the first one's file and columns.
     */
    private static final Map<String, File> files = new HashMap<>();
    private static final Map<String, Map<String, String>> columns = new HashMap<>();

    /** Adds a document; columns are given as name, value, name, value... */
    static Uri add(File file, String... nameValues) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.put(nameValues[i], nameValues[i + 1]);
        }
        files.put(file.getName(), file);
        columns.put(file.getName(), row);
        // The Uri ends with the file name as document id, which id() reads back.
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getName());
    }

    private static String id(Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override
    public boolean onCreate() {
        files.clear();
        columns.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unknown id gives an empty cursor that still has the projection's columns.
        File file = files.get(id(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        if (file != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                Map<String, String> given = columns.get(id(uri));
                // A given column wins even when its value is null, so "_size" given as null stays
                // null. Otherwise "_size" is the file's length at query time, and any other column
                // is null.
                row[i] = given.containsKey(projection[i]) ? given.get(projection[i])
                        : projection[i].equals("_size") ? Long.valueOf(file.length()) : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "w", is turned into ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(files.get(id(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Removes the document from the map and deletes its file from disk; any other method is
        // ignored, and the result is always null.
        if (method.equals("android:deleteDocument")) {
            Uri uri = extras.getParcelable("uri", Uri.class);
            files.remove(id(uri)).delete();
        }
        return null;
    }

    /**
     * Only query, openFile and call are served; these remaining operations return nothing.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
