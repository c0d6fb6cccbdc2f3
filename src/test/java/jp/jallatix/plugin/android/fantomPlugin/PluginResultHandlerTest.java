/*
 * Feeds activity results into PluginBridge the way picker, settings and scanner screens would, and
 * checks what each listener sends to Unity. A test registers UnityCallback listeners by name and
 * may store options for the next result with putResult. It then delivers a result under a request
 * code, and the handler picks the listener from the code and result. TestDocuments answers the
 * content queries for the Uris that results carry. Messages pile up in the log during a test, so
 * checks read the last one.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class PluginResultHandlerTest {
    @Rule
    public final LaunchedBridge bridge = new LaunchedBridge();

    private File dir;

    @Before
    public void setUp() {
        // Registers the provider before any Uri from TestDocuments.add is resolved; its onCreate
        // also empties the static document maps left by earlier tests.
        Robolectric.setupContentProvider(TestDocuments.class, TestDocuments.AUTHORITY);
        dir = bridge.activity.getFilesDir();
    }

    /** Registers what Unity's script registers: the listener "name" answers on Game.name. */
    private static void listen(String... names) {
        for (String name : names) {
            PluginResultHandler.addListener(name, new UnityCallback("Game", name));
        }
    }

    /** Opens a screen for a result from PluginBridge, and the screen answers. */
    private void deliver(int requestCode, int resultCode, Intent data) {
        Intent request = new Intent("screen." + requestCode);
        bridge.activity.startActivityForResult(request, requestCode);
        shadowOf(bridge.activity).receiveResult(request, resultCode, data);
    }

    private static Intent result(Uri uri) {
        return new Intent().setData(uri);
    }

    private static String lastMessage() {
        List<String> messages = LaunchedBridge.unityMessages();
        return messages.get(messages.size() - 1);
    }

    /**
     * Keys must be Strings and come in pairs, key then value.
     */
    private static Map<String, Object> options(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Files go in the activity's files directory, which becomes the real content behind the
     * TestDocuments entries.
     */
    private File write(String name, byte[] content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void simpleResultsAndCancelsReachTheirListeners() {
        // Request code 1 joins the recognition results with a newline, 10 answers on the wifi
        // listener and 11 on the Bluetooth one. Closing wifi settings gives CLOSED_WIFI_SETTINGS,
        // a Bluetooth cancel gives CANCEL_BLUETOOTH_ENABLE, and an unknown result code 5 is
        // reported with its value.
        listen("RESULTS_RECOGNITION", "RESULTS_WIFI_SETTINGS", "RESULTS_BLUETOOTH_ENABLE", "RESULTS_QR_ZXING");
        deliver(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("android.speech.extra.RESULTS",
                new ArrayList<>(Arrays.asList("spin the", "wheel"))));
        deliver(10, Activity.RESULT_OK, new Intent());
        deliver(11, Activity.RESULT_OK, new Intent());
        deliver(10, Activity.RESULT_CANCELED, null);
        deliver(11, Activity.RESULT_CANCELED, null);
        deliver(11, 5, null);
        // Only the scanned text is sent; the format extra does not appear in the message.
        deliver(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://wheel.example/42")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals(Arrays.asList("Game.RESULTS_RECOGNITION: spin the\nwheel",
                "Game.RESULTS_WIFI_SETTINGS: SUCCESS_WIFI_SETTINGS",
                "Game.RESULTS_BLUETOOTH_ENABLE: SUCCESS_BLUETOOTH_ENABLE",
                "Game.RESULTS_WIFI_SETTINGS: CLOSED_WIFI_SETTINGS",
                "Game.RESULTS_BLUETOOTH_ENABLE: CANCEL_BLUETOOTH_ENABLE",
                "Game.RESULTS_BLUETOOTH_ENABLE: ERROR_BLUETOOTH_ENABLE_UNKOWN, resultCode = 5",
                "Game.RESULTS_QR_ZXING: https://wheel.example/42"), LaunchedBridge.unityMessages());

        // Each value is the listener that a cancel of that request code answers on, then its
        // message. The linked map keeps the delivery order, and a cancelled scan sends an empty
        // text.
        Map<Integer, String> cancels = new LinkedHashMap<>();
        cancels.put(20, "ERROR_GALLERY_UNKNOWN: CANCEL_GALLERY");
        cancels.put(21, "ERROR_GALLERY_VIDEO_UNKNOWN: CANCEL_GALLERY");
        cancels.put(30, "ERROR_OPEN_DOCUMENT: CANCEL_OPEN_DOCUMENT");
        cancels.put(31, "ERROR_OPEN_DOCUMENT_IMAGE: CANCEL_OPEN_DOCUMENT");
        cancels.put(32, "ERROR_OPEN_DOCUMENT_VIDEO: CANCEL_OPEN_DOCUMENT");
        cancels.put(33, "ERROR_OPEN_DOCUMENT_AUDIO: CANCEL_OPEN_DOCUMENT");
        cancels.put(35, "ERROR_LOAD_TEXT_UNKOWN: CANCEL_LOAD_TEXT");
        cancels.put(40, "ERROR_CREATE_DOCUMENT: CANCEL_CREATE_DOCUMENT");
        cancels.put(45, "ERROR_SAVE_TEXT_UNKOWN: CANCEL_SAVE_TEXT");
        cancels.put(50, "ERROR_OPEN_DOCUMENT_TREE: CANCEL_OPEN_FOLDER");
        cancels.put(49374, "RESULTS_QR_ZXING: ");
        for (Map.Entry<Integer, String> cancel : cancels.entrySet()) {
            // The listener name is the part before the colon, and it is registered before the
            // cancel is delivered.
            String name = cancel.getValue().substring(0, cancel.getValue().indexOf(':'));
            listen(name);
            deliver(cancel.getKey(), Activity.RESULT_CANCELED, null);
            assertEquals("Game." + cancel.getValue(), lastMessage());
        }

        // An unknown request code is not handled and returns false.
        assertFalse(PluginResultHandler.handleActivityResult(999, Activity.RESULT_OK, new Intent(), bridge.activity));
    }

    @Test
    public void galleryImageAnswersItsPathNameAndSize() throws Exception {
        File png = new File(dir, "wheel.png");
        // A real 3x2 PNG is written so that width and height can be read from the image itself.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // No "_size" column is given, so TestDocuments reports the file's length.
        Uri uri = TestDocuments.add(png, "_data", png.getPath(), "_display_name", "wheel.png", "mime_type", "image/png");
        listen("RESULTS_GALLERY");

        deliver(20, Activity.RESULT_OK, result(uri));

        // Request code 20 answers with JSON after the "Game.RESULTS_GALLERY: " prefix.
        JSONObject image = new JSONObject(lastMessage().substring("Game.RESULTS_GALLERY: ".length()));
        assertEquals(png.getPath(), image.getString("path"));
        assertEquals("wheel.png", image.getString("name"));
        assertEquals(3, image.getInt("width"));
        assertEquals(2, image.getInt("height"));
        assertEquals(png.length(), image.getLong("size"));
        assertEquals("image/png", image.getString("mimeType"));
        assertEquals(uri.toString(), image.getString("uri"));
    }

    @Test
    public void videoDocumentTakesWhatTheProviderLacksFromTheFile() throws Exception {
        // The file holds 64 zero bytes; its video metadata is registered by path with
        // Robolectric's metadata retriever.
        File video = write("spin.mp4", new byte[64]);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        // The artist "<unknown>" is dropped from the result (checked below).
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "<unknown>");
        // The provider gives a title and mime type but no display name or dimensions. Width,
        // height and duration come from the file's metadata, the name from the path "spin.mp4",
        // and the size 64 from the length.
        Uri uri = TestDocuments.add(video, "_data", video.getPath(), "mime_type", "video/mp4", "title", "Spin");
        listen("RESULTS_OPEN_DOCUMENT_VIDEO");

        deliver(32, Activity.RESULT_OK, result(uri));

        JSONObject info = new JSONObject(lastMessage().substring("Game.RESULTS_OPEN_DOCUMENT_VIDEO: ".length()));
        assertEquals(640, info.getInt("width"));
        assertEquals(360, info.getInt("height"));
        assertEquals(1500, info.getLong("duration"));
        assertEquals("Spin", info.getString("title"));
        assertEquals("spin.mp4", info.getString("name"));
        assertEquals(64, info.getLong("size"));
        assertFalse(info.has("artist"));
    }

    @Test
    public void openDocumentAnswersThePathOrJsonAndLoadTextReadsTheStoredEncoding() throws Exception {
        // The text is stored as Shift_JIS bytes, so it reads back right only when that encoding is
        // requested.
        File text = write("scores.txt", "ルーレット".getBytes("Shift_JIS"));
        Uri uri = TestDocuments.add(text, "_data", text.getPath(), "_display_name", "scores.txt", "mime_type", "text/plain");
        listen("RESULTS_OPEN_DOCUMENT", "RESULTS_LOAD_TEXT");

        // Request code 30 with no options answers with the document's file path.
        deliver(30, Activity.RESULT_OK, result(uri));
        assertEquals("Game.RESULTS_OPEN_DOCUMENT: " + text.getPath(), lastMessage());
        // The resultIsJson option switches the same request to JSON with the name and mime type.
        PluginResultHandler.putResult("RESULTS_OPEN_DOCUMENT", options("resultIsJson", true));
        deliver(30, Activity.RESULT_OK, result(uri));
        JSONObject info = new JSONObject(lastMessage().substring("Game.RESULTS_OPEN_DOCUMENT: ".length()));
        assertEquals("scores.txt", info.getString("name"));
        assertEquals("text/plain", info.getString("mimeType"));

        // The encoding option tells request code 35 how to decode the file's bytes.
        PluginResultHandler.putResult("RESULTS_LOAD_TEXT", options("encoding", "Shift_JIS"));
        deliver(35, Activity.RESULT_OK, result(uri));
        assertEquals("Game.RESULTS_LOAD_TEXT: ルーレット", lastMessage());
    }

    @Test
    public void saveTextWritesTheDocumentAndAnEmptyTextDeletesIt() throws Exception {
        File saved = write("save.txt", new byte[0]);
        Uri uri = TestDocuments.add(saved, "_display_name", "save.txt");
        listen("RESULTS_SAVE_TEXT", "ERROR_SAVE_TEXT_UNKOWN");

        // Request code 45 writes the text in the given encoding, here UTF-16LE, and answers with
        // the document's display name.
        PluginResultHandler.putResult("RESULTS_SAVE_TEXT", options("text", "Jackpot", "encoding", "UTF-16LE"));
        deliver(45, Activity.RESULT_OK, result(uri));
        assertEquals("Game.RESULTS_SAVE_TEXT: save.txt", lastMessage());
        assertEquals("Jackpot", new String(Files.readAllBytes(saved.toPath()), Charset.forName("UTF-16LE")));

        // Empty text deletes the document through the provider's deleteDocument call. It is then
        // reported on ERROR_SAVE_TEXT_UNKOWN with ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED.
        PluginResultHandler.putResult("RESULTS_SAVE_TEXT", options("text", ""));
        deliver(45, Activity.RESULT_OK, result(uri));
        assertEquals("Game.ERROR_SAVE_TEXT_UNKOWN: ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED", lastMessage());
        assertFalse(saved.exists());
    }

    @Test
    public void createDocumentOnlyUnderEmulatedStorage() throws Exception {
        File outside = write("outside.txt", new byte[0]);
        Uri denied = TestDocuments.add(outside, "_data", outside.getPath(), "mime_type", "text/plain");
        File inside = write("inside.txt", new byte[0]);
        // Only the "_data" path differs: it lies under /storage/emulated/0, while the real file
        // still sits in the files directory.
        Uri allowed = TestDocuments.add(inside, "_data", "/storage/emulated/0/Documents/inside.txt", "mime_type", "text/plain");
        listen("RESULTS_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT");

        // With a path outside emulated storage, the document is refused and its empty file is
        // deleted.
        deliver(40, Activity.RESULT_OK, result(denied));
        assertEquals("Game.ERROR_CREATE_DOCUMENT: ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED", lastMessage());
        assertFalse(outside.exists());
        // A document whose size the provider does not know is never taken for an empty one.
        File unknown = write("unknown.txt", new byte[0]);
        // A "_size" given as null makes the provider answer null rather than the file length, and
        // such a document is kept.
        deliver(40, Activity.RESULT_OK, result(TestDocuments.add(unknown, "_data", unknown.getPath(), "_size", null)));
        assertEquals("Game.ERROR_CREATE_DOCUMENT: ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED", lastMessage());
        assertTrue(unknown.exists());

        deliver(40, Activity.RESULT_OK, result(allowed));
        assertEquals("Game.RESULTS_CREATE_DOCUMENT: /storage/emulated/0/Documents/inside.txt", lastMessage());
        assertTrue(inside.exists());
    }

    @Test
    public void folderTreeAnswersThePathOrJson() throws Exception {
        // The tree Uri names "primary:Music", which maps to the Music folder under external
        // storage.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        String music = Environment.getExternalStorageDirectory().getPath() + "/Music";
        listen("RESULTS_OPEN_DOCUMENT_TREE");

        deliver(50, Activity.RESULT_OK, result(tree));
        assertEquals("Game.RESULTS_OPEN_DOCUMENT_TREE: " + music, lastMessage());

        // A plain true stored for this name switches request code 50 to JSON with the path, folder
        // name and decoded Uri.
        PluginResultHandler.putResult("RESULTS_OPEN_DOCUMENT_TREE", true);
        deliver(50, Activity.RESULT_OK, result(tree));
        JSONObject folder = new JSONObject(lastMessage().substring("Game.RESULTS_OPEN_DOCUMENT_TREE: ".length()));
        assertEquals(music, folder.getString("path"));
        assertEquals("Music", folder.getString("name"));
        assertEquals("content://com.android.externalstorage.documents/tree/primary:Music", folder.getString("decodedUri"));
    }

    @Test
    public void credentialsAnswerOnlyWhileAwaited() {
        listen("RESULTS_CONFIRM_DEVICE_CREDENTIALS");
        // The stored value is echoed back as the sessionID.
        PluginResultHandler.putResult("RESULTS_CONFIRM_DEVICE_CREDENTIALS", "session-7");
        // Request code 90 answers only while this flag is set. The first answer clears it, so the
        // second delivery sends nothing.
        PluginResultHandler.awaitingCredentials = true;

        deliver(90, Activity.RESULT_OK, null);
        deliver(90, Activity.RESULT_OK, null);

        assertEquals(Collections.singletonList(
                "Game.RESULTS_CONFIRM_DEVICE_CREDENTIALS: {\"status\":\"SUCCESS_CREDENTIALS\",\"sessionID\":\"session-7\"}"),
                LaunchedBridge.unityMessages());
        assertFalse(PluginResultHandler.awaitingCredentials);
    }

    @Test
    public void mediaColumnsAreRenamedAndCheckedOneByOne() throws Exception {
        // Column names are renamed (_display_name to name, _size to size, is_360_video to
        // is360video) and each value is checked on its own. The unparseable width "abc" is left
        // out, an empty orientation becomes 0, and "<UNKNOWN>" is dropped in either case.
        Map<String, String> columns = new HashMap<>();
        columns.put("_display_name", "a.mp3");
        columns.put("width", "abc");
        columns.put("_size", "12");
        columns.put("artist", "<UNKNOWN>");
        columns.put("is_360_video", "true");
        columns.put("orientation", "");
        JSONObject file = new JSONObject();

        PluginResultHandler.putMediaColumns(columns, file);

        assertEquals("a.mp3", file.getString("name"));
        assertEquals(12L, file.getLong("size"));
        assertEquals(0, file.getInt("orientation"));
        // "true" does not count as a 360 video; only "1" does, as the second call shows.
        assertFalse(file.getBoolean("is360video"));
        assertFalse(file.has("width"));
        assertFalse(file.has("artist"));
        columns.clear();
        columns.put("is_360_video", "1");
        columns.put("artist", "Band");
        // A second call on the same object overwrites the earlier values.
        PluginResultHandler.putMediaColumns(columns, file);
        assertTrue(file.getBoolean("is360video"));
        assertEquals("Band", file.getString("artist"));
    }
}
