/*
 * Turns the results of activities started with fixed request codes into string messages for named
 * MessageSender listeners. The activities are speech recognition, settings screens, gallery and
 * document pickers, text load and save, a folder picker, a QR scan and a device credential check.
 * Before launching, callers register a sender per result name with addListener and may store
 * request options with putResult. handleActivityResult then reads those options, builds the
 * message, sets it on the sender and calls send(). For picked media the message is often a JSON
 * description assembled by getImageInfo and its siblings. The two static maps are shared by every
 * caller, and clearListeners empties both at once.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.speech.RecognizerIntent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import device.monitor.MessageSender;
import device.monitor.ValueUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly, and all state
 * lives in the static maps below.
 */
public abstract class PluginResultHandler {

    /**
     * Per-name options or values, keyed by the same names as listeners. RESULTS_OPEN_DOCUMENT and
     * RESULTS_CREATE_DOCUMENT hold a Map with resultIsJson, RESULTS_LOAD_TEXT and
     * RESULTS_SAVE_TEXT hold a Map with encoding and text, RESULTS_OPEN_DOCUMENT_TREE holds a
     * Boolean, and RESULTS_CONFIRM_DEVICE_CREDENTIALS holds a session ID string. The map is raw,
     * so each reader casts and falls back to a default.
     */
    private static final Map results = new HashMap();
    /**
     * Result name to the MessageSender that receives messages for it; a name with no sender here
     * makes setListenerMessage and notifyListener do nothing, so that result is dropped.
     */
    private static final Map listeners = new HashMap();
    /**
     * Code 90 reports a credential outcome only while this is true, and resetCredentialsResult
     * clears it; nothing in this class sets it to true. volatile makes a write from one thread
     * visible to the thread that handles the result.
     */
    static volatile boolean awaitingCredentials = false;

    /**
     * Calls clear() on every registered sender before dropping the entries, then drops all stored
     * results too, so options saved for a pending request are lost along with its listener.
     */
    static final void clearListeners() {
        Iterator it = listeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            ((MessageSender) pair.getValue()).clear();
        }
        listeners.clear();
        results.clear();
    }

    /**
     * A later sender under the same name replaces the earlier one.
     */
    static final void addListener(String name, MessageSender sender) {
        // A sender must be registered before the activity result arrives, because
        // setListenerMessage and notifyListener ignore names that are not in the map.
        listeners.put(name, sender);
    }

    /**
     * Removing a name that was never registered leaves the map unchanged.
     */
    static final void removeListener(String name) {
        if (listeners.containsKey(name)) {
            listeners.remove(name);
        }
    }

    /**
     * handleActivityResult calls setListenerMessage for the same name just before each call here,
     * so the sender's message field is set before send() runs.
     */
    static final void notifyListener(String name) {
        if (listeners.containsKey(name)) {
            ((MessageSender) listeners.get(name)).send();
        }
    }

    /**
     * Writes straight into the sender's message field; nothing goes out until notifyListener is
     * called for the same name.
     */
    static final void setListenerMessage(String name, String msg) {
        if (listeners.containsKey(name)) {
            ((MessageSender) listeners.get(name)).message = msg;
        }
    }

    /**
     * Overwrites any earlier value for the name; a null value is stored, but getObjectResult and
     * getMapResult then treat the name as absent.
     */
    static final void putResult(String name, Object value) {
        results.put(name, value);
    }

    /**
     * Returns def both when the name is missing and when it maps to null.
     */
    static final Object getObjectResult(String name, Object def) {
        if (results.containsKey(name) && results.get(name) != null) {
            return results.get(name);
        }
        return def;
    }

    /**
     * A stored value that is not a Map raises ClassCastException, which is swallowed, so a wrong
     * type, null or an absent name all yield def.
     */
    static final Map getMapResult(String name, Map def) {
        if (results.containsKey(name)) {
            try {
                Map map = (Map) results.get(name);
                if (map != null) {
                    return map;
                }
            } catch (Exception e) {
            }
        }
        return def;
    }

    /**
     * Same null-as-missing rule as getObjectResult, applied to a map that may itself be null.
     * Example: {"encoding": null} with def "UTF-8" gives "UTF-8", and so does a null map.
     */
    static final Object valueOrDefault(Map map, String key, Object def) {
        if (map == null || !map.containsKey(key) || map.get(key) == null) {
            return def;
        }
        return map.get(key);
    }

    /**
     * A missing name returns def directly; a null value (unboxing throws) or a non-Boolean value
     * (the cast throws) also falls back to def through the catch.
     */
    static final boolean getBooleanResult(String name, boolean def) {
        if (results.containsKey(name)) {
            try {
                return ((Boolean) results.get(name)).booleanValue();
            } catch (Exception e) {
            }
        }
        return def;
    }

    /**
     * Returns a new mutable map on each call, so one default is never shared between two readers.
     */
    static Map newEmptyMap() {
        return new HashMap();
    }

    /**
     * Used by handleActivityResult to read option maps; it never returns null, because the
     * fallback passed in is a fresh empty map.
     */
    static final Map getResultMap(String name) {
        return getMapResult(name, newEmptyMap());
    }

    /**
     * Anonymous HashMap subclass prefilled with empty text and UTF-8; it is the fallback for code
     * 45 when no RESULTS_SAVE_TEXT map is stored.
     */
    static Map defaultTextParams() {
        return new HashMap() {
            {
                put("text", "");
                put("encoding", "UTF-8");
            }
        };
    }

    /**
     * Deletes the document only when UriUtils.getFileSize reports exactly 0, so a file that
     * received data is kept. Returns true when the delete was attempted, even if it failed
     * silently.
     */
    static boolean deleteIfEmpty(Context context, Uri uri) {
        if (UriUtils.getFileSize(context, uri) != 0) {
            return false;
        }
        deleteDocumentQuietly(context, uri);
        return true;
    }

    /**
     * Any exception from the delete is dropped; every caller has already chosen its result or
     * error message, so a failed delete is never reported.
     */
    static void deleteDocumentQuietly(Context context, Uri uri) {
        try {
            FileUtils.deleteDocument(context, uri);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the stored session ID, unregisters the credentials listener and drops the waiting
     * flag. It runs after every code 90 result, OK or not, so each credentials request needs a
     * fresh listener, session ID and flag.
     */
    static final void resetCredentialsResult() {
        putResult("RESULTS_CONFIRM_DEVICE_CREDENTIALS", "");
        removeListener("RESULTS_CONFIRM_DEVICE_CREDENTIALS");
        awaitingCredentials = false;
    }

    /**
     * Tries three sources in order: the display name from the URI, then the name
     * FileUtils.getFileName derives from path, then UriUtils.getNameFromUri. The third result is
     * returned as is, even if it is empty.
     */
    static String resolveDisplayName(Context context, Uri uri, String path) {
        String name = UriUtils.getDisplayName(context, uri);
        if (ValueUtils.isEmpty(name)) {
            name = FileUtils.getFileName(path);
            if (ValueUtils.isEmpty(name)) {
                return UriUtils.getNameFromUri(uri);
            }
        }
        return name;
    }

    /**
     * Column sets passed to UriUtils.query. putMediaColumns maps these keys to JSON fields, so a
     * new column added here also needs a case there, or it is silently ignored.
     */
    static final Map queryAudioColumns(Context context, Uri uri) {
        return UriUtils.query(context, uri, new String[]{"_display_name", "_size", "mime_type", "duration", "title", "artist"});
    }

    static final Map queryImageColumns(Context context, Uri uri) {
        // _data is requested for images and video, and putMediaColumns stores it as path, which
        // lets the info builders recover a path that UriUtils.getPath could not resolve.
        return UriUtils.query(context, uri, new String[]{"_data", "_display_name", "width", "height", "_size", "mime_type", "orientation"});
    }

    /**
     * Only name, size and MIME type; getFileInfo adds nothing else from the store.
     */
    static final Map queryFileColumns(Context context, Uri uri) {
        return UriUtils.query(context, uri, new String[]{"_display_name", "_size", "mime_type"});
    }

    /**
     * is_360_video becomes the boolean is360video in putMediaColumns.
     */
    static final Map queryVideoColumns(Context context, Uri uri) {
        return UriUtils.query(context, uri, new String[]{"_data", "_display_name", "width", "height", "_size", "mime_type", "duration", "title", "artist", "is_360_video"});
    }

    /**
     * Copies string column values into the JSON under renamed keys, parsing numbers: width, height
     * and orientation become ints, size and duration become longs. Each entry has its own try, so
     * a bad number or a non-String value skips only that entry. Non-empty values overwrite keys
     * already present in file.
     */
    static final void putMediaColumns(Map columns, JSONObject file) {
        if (columns != null && file != null) {
            Iterator it = columns.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                try {
                    // The defaults never overwrite: 0 or false is added only when file has no
                    // orientation or is360video yet, and other empty columns are skipped.
                    if (ValueUtils.isEmpty((String) pair.getValue())) {
                        // Empty values only fill in defaults for orientation and 360 flag
                        int column = -1;
                        switch ((String) pair.getKey()) {
                            case "orientation":
                                column = 0;
                                break;
                            case "is_360_video":
                                column = 1;
                                break;
                            default:
                                break;
                        }
                        if (column == 0) {
                            if (!(file.has("orientation") && file.get("orientation") != null)) {
                                file.put("orientation", 0);
                            }
                        } else if (column == 1 && !(file.has("is360video") && file.get("is360video") != null)) {
                            file.put("is360video", false);
                        }
                    } else {
                        // Maps the column key to an index for the second switch; keys not listed
                        // stay -1 and are skipped. None of the query arrays in this file ask for
                        // video_codec_info or audio_codec_info, so those only arrive when the
                        // given map contains them.
                        int column = -1;
                        switch ((String) pair.getKey()) {
                            case "_data":
                                column = 0;
                                break;
                            case "_display_name":
                                column = 1;
                                break;
                            case "width":
                                column = 2;
                                break;
                            case "height":
                                column = 3;
                                break;
                            case "_size":
                                column = 4;
                                break;
                            case "mime_type":
                                column = 5;
                                break;
                            case "orientation":
                                column = 6;
                                break;
                            case "duration":
                                column = 7;
                                break;
                            case "title":
                                column = 8;
                                break;
                            case "artist":
                                column = 9;
                                break;
                            case "is_360_video":
                                column = 10;
                                break;
                            case "video_codec_info":
                                column = 11;
                                break;
                            case "audio_codec_info":
                                column = 12;
                                break;
                            default:
                                break;
                        }
                        switch (column) {
                            case 0:
                                file.put("path", pair.getValue());
                                break;
                            case 1:
                                file.put("name", pair.getValue());
                                break;
                            case 2:
                                // Example: "1920" stores width 1920; "abc" throws
                                // NumberFormatException inside the try and leaves width unset.
                                file.put("width", Integer.parseInt((String) pair.getValue()));
                                break;
                            case 3:
                                file.put("height", Integer.parseInt((String) pair.getValue()));
                                break;
                            case 4:
                                file.put("size", Long.parseLong((String) pair.getValue()));
                                break;
                            case 5:
                                file.put("mimeType", pair.getValue());
                                break;
                            case 6:
                                file.put("orientation", Integer.parseInt((String) pair.getValue()));
                                break;
                            case 7:
                                file.put("duration", Long.parseLong((String) pair.getValue()));
                                break;
                            case 8:
                                file.put("title", pair.getValue());
                                break;
                            case 9:
                                String artist = (String) pair.getValue();
                                // Matched case-insensitively, so "<UNKNOWN>" is dropped too.
                                // artist then stays missing, and addAudioColumns or
                                // addVideoColumns later ask the file's metadata for it.
                                if (!artist.toLowerCase().equals("<unknown>")) {
                                    file.put("artist", artist);
                                }
                                break;
                            case 10:
                                // Only the exact text "1" gives true; "0", "true" or any other
                                // text gives false.
                                file.put("is360video", ((String) pair.getValue()).equals("1"));
                                break;
                            case 11:
                                file.put("videoCodec", pair.getValue());
                                break;
                            case 12:
                                file.put("audioCodec", pair.getValue());
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads file metadata only for fields still missing after the store query. columns and
     * projections grow in step, so each key pairs by index with its MediaMetadataRetriever
     * constant when FileUtils.retrieveMetadata is called.
     */
    static final void addMimeColumns(String path, JSONObject file) throws IOException {
        List columns = new ArrayList();
        List projections = new ArrayList();
        if (ValueUtils.isMissingString(file, "mimeType")) {
            columns.add("mime_type");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        }
        // FileUtils.retrieveMetadata is skipped entirely when no field is missing.
        if (columns.size() > 0) {
            putMediaColumns(FileUtils.retrieveMetadata(path, (String[]) columns.toArray(new String[0]), ValueUtils.toIntArray(projections)), file);
        }
    }

    /**
     * Same pattern for duration, MIME type, title and artist. Example: if the query already filled
     * mimeType and title, columns becomes [duration, artist], paired with METADATA_KEY_DURATION
     * and METADATA_KEY_ARTIST.
     */
    static final void addAudioColumns(String path, JSONObject file) throws IOException {
        List columns = new ArrayList();
        List projections = new ArrayList();
        if (ValueUtils.isMissingLong(file, "duration")) {
            columns.add("duration");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        if (ValueUtils.isMissingString(file, "mimeType")) {
            columns.add("mime_type");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        }
        if (ValueUtils.isMissingString(file, "title")) {
            columns.add("title");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE));
        }
        if (ValueUtils.isMissingString(file, "artist")) {
            columns.add("artist");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        }
        if (columns.size() > 0) {
            putMediaColumns(FileUtils.retrieveMetadata(path, (String[]) columns.toArray(new String[0]), ValueUtils.toIntArray(projections)), file);
        }
    }

    static final void addVideoColumns(String path, JSONObject file) throws IOException {
        List columns = new ArrayList();
        List projections = new ArrayList();
        // width alone decides for both dimensions: height is fetched whenever width is missing,
        // and never when width is present, even if height is missing.
        if (ValueUtils.isMissingInt(file, "width")) {
            columns.add("width");
            columns.add("height");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        }
        if (ValueUtils.isMissingLong(file, "duration")) {
            columns.add("duration");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        if (ValueUtils.isMissingString(file, "mimeType")) {
            columns.add("mime_type");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        }
        if (ValueUtils.isMissingString(file, "title")) {
            columns.add("title");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE));
        }
        if (ValueUtils.isMissingString(file, "artist")) {
            columns.add("artist");
            projections.add(Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        }
        if (columns.size() > 0) {
            putMediaColumns(FileUtils.retrieveMetadata(path, (String[]) columns.toArray(new String[0]), ValueUtils.toIntArray(projections)), file);
        }
    }

    /**
     * Builds the description in stages. First come the URI strings and the resolved path. Next
     * come store columns, read from a file-table URI found for the path or, failing that, from the
     * picked URI. Last come file metadata and size for whatever is still missing. The later stages
     * only fill gaps, while putMediaColumns overwrites the keys it writes.
     */
    static final JSONObject getAudioInfo(Context context, Uri uri) throws IOException, JSONException {
        JSONObject file = new JSONObject();
        file.put("uri", uri.toString());
        // decodedUri is the same URI with percent-escapes decoded by Uri.decode, stored alongside
        // the raw form.
        file.put("decodedUri", Uri.decode(uri.toString()));
        String path = UriUtils.getPath(context, uri);
        // org.json drops a key whose value is null, so a path UriUtils.getPath could not resolve
        // leaves no path key at all, which isMissingString then reports.
        file.put("path", path);
        // Only one of the two URIs is queried: the file-table URI when UriUtils.findMediaUri finds
        // one, otherwise the picked URI.
        Uri fileUri = UriUtils.findMediaUri(context, path, "file");
        if (fileUri != null) {
            file.put("fileUri", fileUri.toString());
            putMediaColumns(queryAudioColumns(context, fileUri), file);
        } else {
            putMediaColumns(queryAudioColumns(context, uri), file);
            // The audio column set does not request _data, the only column putMediaColumns maps to
            // path, so this query does not supply a path for audio.
            if (ValueUtils.isEmpty(path) && !ValueUtils.isMissingString(file, "path")) {
                path = file.getString("path");
            }
        }
        // Everything below needs a file path; without one the JSON holds only the URI fields and
        // the query columns.
        if (!ValueUtils.isEmpty(path)) {
            if (ValueUtils.isMissingString(file, "name")) {
                file.put("name", FileUtils.getFileName(path));
            }
            Uri audioUri = UriUtils.findMediaUri(context, path, "audio");
            if (audioUri != null) {
                file.put("audioUri", audioUri.toString());
            }
            // Runs after the query, so it only reads metadata for fields the store did not give.
            addAudioColumns(path, file);
            // The file size from the path is the last fallback, used when the query gave no _size.
            if (ValueUtils.isMissingLong(file, "size")) {
                file.put("size", FileUtils.getFileSize(path));
            }
        }
        return file;
    }

    /**
     * Same stages as getAudioInfo, but dimensions come from ImageUtils.getImageSize instead of
     * file metadata, and no IOException can leave this method.
     */
    static final JSONObject getImageInfo(Context context, Uri uri) throws JSONException {
        JSONObject file = new JSONObject();
        file.put("uri", uri.toString());
        file.put("decodedUri", Uri.decode(uri.toString()));
        String path = UriUtils.getPath(context, uri);
        file.put("path", path);
        Uri fileUri = UriUtils.findMediaUri(context, path, "file");
        if (fileUri != null) {
            file.put("fileUri", fileUri.toString());
            putMediaColumns(queryImageColumns(context, fileUri), file);
        } else {
            putMediaColumns(queryImageColumns(context, uri), file);
            // The image columns include _data, so a path that UriUtils.getPath could not resolve
            // can be taken from the store here and used for the file-based steps below.
            if (ValueUtils.isEmpty(path) && !ValueUtils.isMissingString(file, "path")) {
                path = file.getString("path");
            }
        }
        if (!ValueUtils.isEmpty(path)) {
            if (ValueUtils.isMissingString(file, "name")) {
                file.put("name", FileUtils.getFileName(path));
            }
            Uri imageUri = UriUtils.findMediaUri(context, path, "image");
            if (imageUri != null) {
                file.put("imageUri", imageUri.toString());
            }
            // width alone decides; a size read with a non-empty error leaves both width and height
            // unset rather than writing partial values.
            if (ValueUtils.isMissingInt(file, "width")) {
                ImageUtils.ImageSize size = ImageUtils.getImageSize(path);
                if (ValueUtils.isEmpty(size.error)) {
                    file.put("width", size.width);
                    file.put("height", size.height);
                }
            }
            if (ValueUtils.isMissingLong(file, "size")) {
                file.put("size", FileUtils.getFileSize(path));
            }
        }
        return file;
    }

    /**
     * Same stages as getAudioInfo, using the video column set, which adds _data, width, height and
     * is_360_video, and addVideoColumns for the remaining gaps.
     */
    static final JSONObject getVideoInfo(Context context, Uri uri) throws IOException, JSONException {
        JSONObject file = new JSONObject();
        file.put("uri", uri.toString());
        file.put("decodedUri", Uri.decode(uri.toString()));
        String path = UriUtils.getPath(context, uri);
        file.put("path", path);
        Uri fileUri = UriUtils.findMediaUri(context, path, "file");
        if (fileUri != null) {
            file.put("fileUri", fileUri.toString());
            putMediaColumns(queryVideoColumns(context, fileUri), file);
        } else {
            putMediaColumns(queryVideoColumns(context, uri), file);
            if (ValueUtils.isEmpty(path) && !ValueUtils.isMissingString(file, "path")) {
                path = file.getString("path");
            }
        }
        if (!ValueUtils.isEmpty(path)) {
            if (ValueUtils.isMissingString(file, "name")) {
                file.put("name", FileUtils.getFileName(path));
            }
            Uri videoUri = UriUtils.findMediaUri(context, path, "video");
            if (videoUri != null) {
                file.put("videoUri", videoUri.toString());
            }
            addVideoColumns(path, file);
            if (ValueUtils.isMissingLong(file, "size")) {
                file.put("size", FileUtils.getFileSize(path));
            }
        }
        return file;
    }

    /**
     * Same stages with only name, size and MIME type; addMimeColumns fills mimeType from file
     * metadata when the store lacked it.
     */
    static final JSONObject getFileInfo(Context context, Uri uri) throws IOException, JSONException {
        JSONObject file = new JSONObject();
        file.put("uri", uri.toString());
        file.put("decodedUri", Uri.decode(uri.toString()));
        String path = UriUtils.getPath(context, uri);
        file.put("path", path);
        Uri fileUri = UriUtils.findMediaUri(context, path, "file");
        if (fileUri != null) {
            file.put("fileUri", fileUri.toString());
            putMediaColumns(queryFileColumns(context, fileUri), file);
        } else {
            putMediaColumns(queryFileColumns(context, uri), file);
            if (ValueUtils.isEmpty(path) && !ValueUtils.isMissingString(file, "path")) {
                path = file.getString("path");
            }
        }
        if (!ValueUtils.isEmpty(path)) {
            if (ValueUtils.isMissingString(file, "name")) {
                file.put("name", FileUtils.getFileName(path));
            }
            addMimeColumns(path, file);
            if (ValueUtils.isMissingLong(file, "size")) {
                file.put("size", FileUtils.getFileSize(path));
            }
        }
        return file;
    }

    /**
     * Returns true when the request code belongs to this handler, so the caller can pass other
     * codes on. RESULT_OK is handled first. Every other result code goes to the second switch,
     * where RESULT_CANCELED means the user cancelled.
     */
    static final boolean handleActivityResult(int requestCode, int resultCode, Intent data, Context context) {
        String path;
        JSONObject fileInfo;
        // RESULT_OK branch: each known code builds and sends its message and then reaches the
        // return true below. An unknown code returns false before any listener or stored result is
        // touched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Without EXTRA_RESULTS nothing is sent, yet the code still counts as handled.
                    // Example: the candidates ["hello", "hallo"] become one message with a newline
                    // between them.
                    if (data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                        setListenerMessage("RESULTS_RECOGNITION", ValueUtils.join("\n", data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)));
                        notifyListener("RESULTS_RECOGNITION");
                        break;
                    }
                    break;
                case 10:
                    setListenerMessage("RESULTS_WIFI_SETTINGS", "SUCCESS_WIFI_SETTINGS");
                    notifyListener("RESULTS_WIFI_SETTINGS");
                    break;
                case 11:
                    setListenerMessage("RESULTS_BLUETOOTH_ENABLE", "SUCCESS_BLUETOOTH_ENABLE");
                    notifyListener("RESULTS_BLUETOOTH_ENABLE");
                    break;
                case 20:
                    try {
                        // A null Intent or URI throws inside this try and is reported through the
                        // catch with the exception's message.
                        fileInfo = getImageInfo(context, data.getData());
                        // For this code, a picked image without a resolvable path is an error,
                        // even when the store query returned other columns.
                        if (ValueUtils.isMissingString(fileInfo, "path")) {
                            setListenerMessage("ERROR_GALLERY_UNKNOWN", "ERROR_GALLERY_GET_PATH_FAILURE");
                            notifyListener("ERROR_GALLERY_UNKNOWN");
                            break;
                        } else {
                            setListenerMessage("RESULTS_GALLERY", fileInfo.toString());
                            notifyListener("RESULTS_GALLERY");
                            break;
                        }
                    } catch (Exception e) {
                        setListenerMessage("ERROR_GALLERY_UNKNOWN", e.getMessage());
                        notifyListener("ERROR_GALLERY_UNKNOWN");
                        break;
                    }
                case 21:
                    try {
                        fileInfo = getVideoInfo(context, data.getData());
                        if (ValueUtils.isMissingString(fileInfo, "path")) {
                            setListenerMessage("ERROR_GALLERY_VIDEO_UNKNOWN", "ERROR_GALLERY_GET_PATH_FAILURE");
                            notifyListener("ERROR_GALLERY_VIDEO_UNKNOWN");
                            break;
                        } else {
                            setListenerMessage("RESULTS_GALLERY_VIDEO", fileInfo.toString());
                            notifyListener("RESULTS_GALLERY_VIDEO");
                            break;
                        }
                    } catch (Exception e) {
                        setListenerMessage("ERROR_GALLERY_VIDEO_UNKNOWN", e.getMessage());
                        notifyListener("ERROR_GALLERY_VIDEO_UNKNOWN");
                        break;
                    }
                case 30:
                    try {
                        fileInfo = getFileInfo(context, data.getData());
                        // resultIsJson in the RESULTS_OPEN_DOCUMENT option map selects the full
                        // JSON, which is sent even without a path. Otherwise only the path string
                        // is sent, and a missing path becomes an error.
                        if (((Boolean) valueOrDefault(getResultMap("RESULTS_OPEN_DOCUMENT"), "resultIsJson", Boolean.valueOf(false))).booleanValue()) {
                            setListenerMessage("RESULTS_OPEN_DOCUMENT", fileInfo.toString());
                            notifyListener("RESULTS_OPEN_DOCUMENT");
                        } else if (ValueUtils.isMissingString(fileInfo, "path")) {
                            setListenerMessage("ERROR_OPEN_DOCUMENT", "ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE");
                            notifyListener("ERROR_OPEN_DOCUMENT");
                        } else {
                            setListenerMessage("RESULTS_OPEN_DOCUMENT", fileInfo.getString("path"));
                            notifyListener("RESULTS_OPEN_DOCUMENT");
                        }
                        break;
                    } catch (Exception e) {
                        setListenerMessage("ERROR_OPEN_DOCUMENT", e.getMessage());
                        notifyListener("ERROR_OPEN_DOCUMENT");
                        break;
                    }
                case 31:
                    try {
                        // Codes 31 to 33 send the JSON with or without a path; only an exception
                        // becomes an error.
                        setListenerMessage("RESULTS_OPEN_DOCUMENT_IMAGE", getImageInfo(context, data.getData()).toString());
                        notifyListener("RESULTS_OPEN_DOCUMENT_IMAGE");
                        break;
                    } catch (Exception e) {
                        setListenerMessage("ERROR_OPEN_DOCUMENT_IMAGE", e.getMessage());
                        notifyListener("ERROR_OPEN_DOCUMENT_IMAGE");
                        break;
                    }
                case 32:
                    try {
                        setListenerMessage("RESULTS_OPEN_DOCUMENT_VIDEO", getVideoInfo(context, data.getData()).toString());
                        notifyListener("RESULTS_OPEN_DOCUMENT_VIDEO");
                        break;
                    } catch (Exception e) {
                        setListenerMessage("ERROR_OPEN_DOCUMENT_VIDEO", e.getMessage());
                        notifyListener("ERROR_OPEN_DOCUMENT_VIDEO");
                        break;
                    }
                case 33:
                    try {
                        setListenerMessage("RESULTS_OPEN_DOCUMENT_AUDIO", getAudioInfo(context, data.getData()).toString());
                        notifyListener("RESULTS_OPEN_DOCUMENT_AUDIO");
                        break;
                    } catch (Exception e) {
                        setListenerMessage("ERROR_OPEN_DOCUMENT_AUDIO", e.getMessage());
                        notifyListener("ERROR_OPEN_DOCUMENT_AUDIO");
                        break;
                    }
                case 35:
                    try {
                        // The encoding comes from the RESULTS_LOAD_TEXT option map, UTF-8 when it
                        // is unset, and a null text is sent as an empty string. Errors here use
                        // e.toString(), which includes the exception class name.
                        String text = FileUtils.readText(context, data.getData(), (String) valueOrDefault(getResultMap("RESULTS_LOAD_TEXT"), "encoding", "UTF-8"));
                        setListenerMessage("RESULTS_LOAD_TEXT", text != null ? text : "");
                        notifyListener("RESULTS_LOAD_TEXT");
                    } catch (Exception e) {
                        setListenerMessage("ERROR_LOAD_TEXT_UNKOWN", e.toString());
                        notifyListener("ERROR_LOAD_TEXT_UNKOWN");
                    }
                    break;
                case 40:
                    // The URI is read before the try, so the catch can still delete the created
                    // document if it is empty.
                    Uri uri = data.getData();
                    try {
                        UriUtils.takeUriPermission(context, data, uri);
                        JSONObject file = getFileInfo(context, uri);
                        if (ValueUtils.isMissingString(file, "path")) {
                            path = "";
                        } else {
                            path = file.getString("path");
                        }
                        boolean resultIsJson = ((Boolean) valueOrDefault(getResultMap("RESULTS_CREATE_DOCUMENT"), "resultIsJson", Boolean.valueOf(false))).booleanValue();
                        // A created document is accepted only when its path starts with
                        // /storage/emulated/; otherwise an error is sent and the document is
                        // removed if it is still 0 bytes. Example:
                        // /storage/emulated/0/Download/a.txt passes, while
                        // /storage/1234-ABCD/a.txt is reported as write access denied.
                        if (ValueUtils.isEmpty(path)) {
                            setListenerMessage("ERROR_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE");
                            notifyListener("ERROR_CREATE_DOCUMENT");
                            deleteIfEmpty(context, uri);
                        } else if (!path.startsWith("/storage/emulated/")) {
                            setListenerMessage("ERROR_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED");
                            notifyListener("ERROR_CREATE_DOCUMENT");
                            deleteIfEmpty(context, uri);
                        } else {
                            if (resultIsJson) {
                                setListenerMessage("RESULTS_CREATE_DOCUMENT", file.toString());
                                notifyListener("RESULTS_CREATE_DOCUMENT");
                            } else {
                                setListenerMessage("RESULTS_CREATE_DOCUMENT", file.getString("path"));
                                notifyListener("RESULTS_CREATE_DOCUMENT");
                            }
                            // This break leaves the switch; the error branches drop out of the try
                            // and reach the break after the catch instead.
                            break;
                        }
                    } catch (Exception e) {
                        setListenerMessage("ERROR_CREATE_DOCUMENT", e.getMessage());
                        notifyListener("ERROR_CREATE_DOCUMENT");
                        deleteIfEmpty(context, uri);
                    }
                    break;
                case 45:
                    Uri textUri = data.getData();
                    try {
                        UriUtils.takeUriPermission(context, data, textUri);
                        // Text and encoding come from the RESULTS_SAVE_TEXT map; when none is
                        // stored, defaultTextParams supplies empty text in UTF-8.
                        Map write = getMapResult("RESULTS_SAVE_TEXT", defaultTextParams());
                        FileUtils.writeText(context, textUri, (String) valueOrDefault(write, "text", ""), (String) valueOrDefault(write, "encoding", "UTF-8"));
                        // A document still 0 bytes after writing is deleted and reported under
                        // ERROR_SAVE_TEXT_UNKOWN as a write access failure.
                        if (deleteIfEmpty(context, textUri)) {
                            setListenerMessage("ERROR_SAVE_TEXT_UNKOWN", "ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED");
                            notifyListener("ERROR_SAVE_TEXT_UNKOWN");
                        } else {
                            // On success the payload is the document's display name, not a path.
                            setListenerMessage("RESULTS_SAVE_TEXT", UriUtils.getDisplayName(context, textUri));
                            notifyListener("RESULTS_SAVE_TEXT");
                        }
                    } catch (Exception e) {
                        setListenerMessage("ERROR_SAVE_TEXT_UNKOWN", e.toString());
                        notifyListener("ERROR_SAVE_TEXT_UNKOWN");
                        deleteIfEmpty(context, textUri);
                    }
                    break;
                case IntentIntegrator.REQUEST_CODE:
                    try {
                        // A null result, null contents or any exception all send an empty string,
                        // so listeners see "" whenever there was no scan.
                        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                        if (result == null) {
                            setListenerMessage("RESULTS_QR_ZXING", "");
                            notifyListener("RESULTS_QR_ZXING");
                            break;
                        } else {
                            if (result.getContents() == null) {
                                setListenerMessage("RESULTS_QR_ZXING", "");
                            } else {
                                setListenerMessage("RESULTS_QR_ZXING", result.getContents());
                            }
                            notifyListener("RESULTS_QR_ZXING");
                            break;
                        }
                    } catch (Exception e) {
                        setListenerMessage("RESULTS_QR_ZXING", "");
                        notifyListener("RESULTS_QR_ZXING");
                        break;
                    }
                case 50:
                    try {
                        // The path is resolved before the option check because both reply forms
                        // use it.
                        path = UriUtils.getPath(context, data.getData());
                        // This option is a Boolean stored directly, not a map entry. When it is
                        // true, a JSON reply is sent even with an empty path; otherwise an empty
                        // path is an error and a non-empty path is sent as plain text.
                        if (getBooleanResult("RESULTS_OPEN_DOCUMENT_TREE", false)) {
                            JSONObject dir = new JSONObject();
                            dir.put("path", path);
                            dir.put("uri", data.getData().toString());
                            dir.put("decodedUri", Uri.decode(data.getData().toString()));
                            dir.put("fileUri", UriUtils.getFileUri(context, path));
                            dir.put("name", resolveDisplayName(context, data.getData(), path));
                            setListenerMessage("RESULTS_OPEN_DOCUMENT_TREE", dir.toString());
                            notifyListener("RESULTS_OPEN_DOCUMENT_TREE");
                            break;
                        } else if (ValueUtils.isEmpty(path)) {
                            setListenerMessage("ERROR_OPEN_DOCUMENT_TREE", "ERROR_OPEN_FOLDER_GET_PATH_FAILURE");
                            notifyListener("ERROR_OPEN_DOCUMENT_TREE");
                            break;
                        } else {
                            setListenerMessage("RESULTS_OPEN_DOCUMENT_TREE", path);
                            notifyListener("RESULTS_OPEN_DOCUMENT_TREE");
                            break;
                        }
                    } catch (Exception e) {
                        setListenerMessage("ERROR_OPEN_DOCUMENT_TREE", e.getMessage());
                        notifyListener("ERROR_OPEN_DOCUMENT_TREE");
                        break;
                    }
                case 90:
                    // Reports only while a credentials request is pending and a non-empty session
                    // ID is stored under the same name; the session ID is echoed back with the
                    // status.
                    if (awaitingCredentials) {
                        try {
                            String sessionID = (String) getObjectResult("RESULTS_CONFIRM_DEVICE_CREDENTIALS", "");
                            if (!ValueUtils.isEmpty(sessionID)) {
                                JSONObject o = new JSONObject();
                                o.put("status", "SUCCESS_CREDENTIALS");
                                o.put("sessionID", sessionID);
                                setListenerMessage("RESULTS_CONFIRM_DEVICE_CREDENTIALS", o.toString());
                                notifyListener("RESULTS_CONFIRM_DEVICE_CREDENTIALS");
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Runs whether or not anything was sent, so a repeated code 90 result sends
                    // nothing until a new request sets the flag and session ID again.
                    resetCredentialsResult();
                    break;
                default:
                    // Unknown codes return false and leave every listener and stored result
                    // untouched.
                    return false;
            }
            return true;
        }
        // Reached for every result code other than RESULT_OK, including RESULT_CANCELED and custom
        // codes. Most known codes send a cancel text, or an error text with the numeric code
        // appended.
        switch (requestCode) {
            case 1:
                // A speech result that is not OK counts as handled but sends nothing.
                return true;
            case 10:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("RESULTS_WIFI_SETTINGS", "CLOSED_WIFI_SETTINGS");
                } else {
                    // Example: resultCode 2 gives "ERROR_WIFI_SETTINGS_UNKNOWN, resultCode = 2".
                    setListenerMessage("RESULTS_WIFI_SETTINGS", "ERROR_WIFI_SETTINGS_UNKNOWN, resultCode = " + resultCode);
                }
                notifyListener("RESULTS_WIFI_SETTINGS");
                return true;
            case 11:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("RESULTS_BLUETOOTH_ENABLE", "CANCEL_BLUETOOTH_ENABLE");
                } else {
                    setListenerMessage("RESULTS_BLUETOOTH_ENABLE", "ERROR_BLUETOOTH_ENABLE_UNKOWN, resultCode = " + resultCode);
                }
                notifyListener("RESULTS_BLUETOOTH_ENABLE");
                return true;
            // Gallery failures go to the error names, never to RESULTS_GALLERY. Images and videos
            // share the CANCEL_GALLERY text and the ERROR_GALLERY_UNKNOWN prefix but have separate
            // listeners.
            case 20:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_GALLERY_UNKNOWN", "CANCEL_GALLERY");
                } else {
                    setListenerMessage("ERROR_GALLERY_UNKNOWN", "ERROR_GALLERY_UNKNOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_GALLERY_UNKNOWN");
                return true;
            case 21:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_GALLERY_VIDEO_UNKNOWN", "CANCEL_GALLERY");
                } else {
                    setListenerMessage("ERROR_GALLERY_VIDEO_UNKNOWN", "ERROR_GALLERY_UNKNOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_GALLERY_VIDEO_UNKNOWN");
                return true;
            case 30:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_OPEN_DOCUMENT", "CANCEL_OPEN_DOCUMENT");
                } else {
                    setListenerMessage("ERROR_OPEN_DOCUMENT", "ERROR_OPEN_DOCUMENT_UNKOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_OPEN_DOCUMENT");
                return true;
            // Codes 31 to 33 reuse the open-document cancel and error texts; only the listener
            // name tells them apart.
            case 31:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_OPEN_DOCUMENT_IMAGE", "CANCEL_OPEN_DOCUMENT");
                } else {
                    setListenerMessage("ERROR_OPEN_DOCUMENT_IMAGE", "ERROR_OPEN_DOCUMENT_UNKOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_OPEN_DOCUMENT_IMAGE");
                return true;
            case 32:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_OPEN_DOCUMENT_VIDEO", "CANCEL_OPEN_DOCUMENT");
                } else {
                    setListenerMessage("ERROR_OPEN_DOCUMENT_VIDEO", "ERROR_OPEN_DOCUMENT_UNKOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_OPEN_DOCUMENT_VIDEO");
                return true;
            case 33:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_OPEN_DOCUMENT_AUDIO", "CANCEL_OPEN_DOCUMENT");
                } else {
                    setListenerMessage("ERROR_OPEN_DOCUMENT_AUDIO", "ERROR_OPEN_DOCUMENT_UNKOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_OPEN_DOCUMENT_AUDIO");
                return true;
            case 35:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_LOAD_TEXT_UNKOWN", "CANCEL_LOAD_TEXT");
                } else {
                    setListenerMessage("ERROR_LOAD_TEXT_UNKOWN", "ERROR_LOAD_TEXT_UNKOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_LOAD_TEXT_UNKOWN");
                return true;
            // A cancelled create sends only the message; no document is deleted on this path.
            case 40:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_CREATE_DOCUMENT", "CANCEL_CREATE_DOCUMENT");
                } else {
                    setListenerMessage("ERROR_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT_UNKOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_CREATE_DOCUMENT");
                return true;
            case 45:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_SAVE_TEXT_UNKOWN", "CANCEL_SAVE_TEXT");
                } else {
                    setListenerMessage("ERROR_SAVE_TEXT_UNKOWN", "ERROR_SAVE_TEXT_UNKOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_SAVE_TEXT_UNKOWN");
                return true;
            case 50:
                if (resultCode == Activity.RESULT_CANCELED) {
                    setListenerMessage("ERROR_OPEN_DOCUMENT_TREE", "CANCEL_OPEN_FOLDER");
                } else {
                    setListenerMessage("ERROR_OPEN_DOCUMENT_TREE", "ERROR_OPEN_FOLDER_UNKOWN, resultCode = " + resultCode);
                }
                notifyListener("ERROR_OPEN_DOCUMENT_TREE");
                return true;
            case 90:
                // Same as the OK branch but with status UNAUTHORIZED_CREDENTIALS; the stored state
                // is reset afterwards either way.
                if (awaitingCredentials) {
                    try {
                        String sessionID = (String) getObjectResult("RESULTS_CONFIRM_DEVICE_CREDENTIALS", "");
                        if (!ValueUtils.isEmpty(sessionID)) {
                            JSONObject o = new JSONObject();
                            o.put("status", "UNAUTHORIZED_CREDENTIALS");
                            o.put("sessionID", sessionID);
                            setListenerMessage("RESULTS_CONFIRM_DEVICE_CREDENTIALS", o.toString());
                            notifyListener("RESULTS_CONFIRM_DEVICE_CREDENTIALS");
                        }
                    } catch (Exception e) {
                    }
                }
                resetCredentialsResult();
                return true;
            case IntentIntegrator.REQUEST_CODE:
                // A cancelled or failed scan sends an empty string, the same payload as a scan
                // with no contents.
                setListenerMessage("RESULTS_QR_ZXING", "");
                notifyListener("RESULTS_QR_ZXING");
                return true;
            default:
                // Codes not listed in either switch return false, so the caller can route them
                // elsewhere.
                return false;
        }
    }
}
