package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;

import device.monitor.ValueUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Files and documents for the results PluginResultHandler receives.
 */
public abstract class FileUtils {

    public static final String getFileName(String path) {
        return ValueUtils.isEmpty(path) ? "" : new File(path).getName();
    }

    /**
     * The length in bytes, 0 when the file does not exist.
     */
    public static final long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * Deletes through the documents provider, which is the only way a document can be deleted.
     */
    public static final boolean deleteDocument(Context context, Uri uri) throws FileNotFoundException {
        return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
    }

    public static final String readText(Context context, Uri uri, String encoding) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(encoding);
        }
    }

    /**
     * Replaces the document's content with the text.
     */
    public static final void writeText(Context context, Uri uri, String text, String encoding) throws IOException {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(text.getBytes(encoding));
        }
    }

    /**
     * Maps columns[i] to the file's metadata for keys[i]; a key the file does not have maps to
     * null.
     */
    public static final Map<String, String> retrieveMetadata(String path, String[] columns, int[] keys) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Map<String, String> metadata = new HashMap<>();
            for (int i = 0; i < columns.length; i++) {
                metadata.put(columns[i], retriever.extractMetadata(keys[i]));
            }
            return metadata;
        } finally {
            retriever.release();
        }
    }
}
