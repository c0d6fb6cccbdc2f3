package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import device.monitor.ValueUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what a content, document or file URI points at, for the results PluginResultHandler
 * receives.
 */
public abstract class UriUtils {

    /**
     * A file: URI's path, an external-storage document's path under the external storage
     * directory, or a content URI's "_data" column; "" when none is found.
     */
    public static final String getPath(Context context, Uri uri) {
        try {
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // The last segment is the document ID, "primary:<relative path>", of a document or
                // of a folder tree.
                List<String> segments = uri.getPathSegments();
                String[] id = segments.get(segments.size() - 1).split(":", 2);
                if (!"primary".equalsIgnoreCase(id[0])) {
                    return "";
                }
                String root = Environment.getExternalStorageDirectory().getPath();
                return id.length < 2 || id[1].isEmpty() ? root : root + "/" + id[1];
            }
            String data = query(context, uri, new String[]{"_data"}).get("_data");
            return data != null ? data : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The media store URI ("file", "audio", "image" or "video" collection) of the row whose
     * "_data" is the path, or null.
     */
    public static final Uri findMediaUri(Context context, String path, String kind) {
        Uri collection;
        switch (kind) {
            case "file":
                collection = MediaStore.Files.getContentUri("external");
                break;
            case "audio":
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case "image":
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case "video":
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                return null;
        }
        if (ValueUtils.isEmpty(path)) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(collection, new String[]{"_id"}, "_data=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The first row as column name to string value; empty when there is no row, no provider, or
     * the provider refuses the projection.
     */
    public static final Map<String, String> query(Context context, Uri uri, String[] projection) {
        Map<String, String> row = new HashMap<>();
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } catch (Exception e) {
            row.clear();
        }
        return row;
    }

    /**
     * The provider's display name, or "" when it has none.
     */
    public static final String getDisplayName(Context context, Uri uri) {
        String name = query(context, uri, new String[]{OpenableColumns.DISPLAY_NAME}).get(OpenableColumns.DISPLAY_NAME);
        return name != null ? name : "";
    }

    /**
     * The provider's size in bytes, or -1 when it is not known: 0 means an empty document.
     */
    public static final long getFileSize(Context context, Uri uri) {
        try {
            return Long.parseLong(query(context, uri, new String[]{OpenableColumns.SIZE}).get(OpenableColumns.SIZE));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The last segment of the URI's path, after the last "/" or ":".
     */
    public static final String getNameFromUri(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return "";
        }
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
    }

    /**
     * Keeps the read and write grant that the result intent carries across restarts, when it is
     * persistable.
     */
    public static final void takeUriPermission(Context context, Intent data, Uri uri) {
        if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
            int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.getContentResolver().takePersistableUriPermission(uri, flags);
        }
    }

    /**
     * The media store "file" URI of the path as text, or null.
     */
    public static final String getFileUri(Context context, String path) {
        Uri uri = findMediaUri(context, path, "file");
        return uri != null ? uri.toString() : null;
    }
}
