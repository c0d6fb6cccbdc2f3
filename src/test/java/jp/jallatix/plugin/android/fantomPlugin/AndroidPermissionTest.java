/*
 * Tests AndroidPermission's request queue under Robolectric, with answers delivered through
 * PluginBridge.onRequestPermissionsResult. A granted permission is answered at once. The others
 * are asked one at a time, each with the next request code, and each answer goes to the Unity
 * callback as PERMISSION_GRANTED or PERMISSION_DENIED. A rationale dialog comes first when the
 * system wants one, and a request without a callback object is dropped.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionTest {
    @Rule
    public final LaunchedBridge bridge = new LaunchedBridge();

    private ShadowActivity activity;

    /** The device has granted CAMERA, and no other permission yet. */
    @Before
    public void setUp() {
        activity = shadowOf(bridge.activity);
        shadowOf(bridge.activity.getPackageManager()).getInternalMutablePackageInfo(bridge.activity.getPackageName())
                .requestedPermissions = new String[]{CAMERA};
    }

    private void request(String permission, String method) {
        // With these null arguments, a rationale dialog falls back to its default title and
        // message.
        AndroidPermission.addRequest(bridge.activity, permission, null, null, "Game", method, null);
    }

    private void answer(int requestCode, String permission, int grant) {
        bridge.activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{grant});
    }

    @Test
    public void grantedAnswersAtOnceAndQueuedRequestsAreAskedInTurn() {
        request(CAMERA, "OnCamera");
        // CAMERA is already granted, so the answer arrives without the system being asked.
        assertEquals(Arrays.asList("Game.OnCamera: PERMISSION_GRANTED"), LaunchedBridge.unityMessages());
        assertNull(activity.getLastRequestedPermission());

        request(RECORD_AUDIO, "OnAudio");
        request(ACCESS_FINE_LOCATION, "OnLocation");
        // Only the head of the queue is asked; ACCESS_FINE_LOCATION waits behind RECORD_AUDIO.
        ShadowActivity.PermissionsRequest first = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, first.requestedPermissions);

        // A result for another request code leaves the head waiting.
        answer(first.requestCode + 100, RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, LaunchedBridge.unityMessages().size());

        // Answering the head reports it and moves on, asking for ACCESS_FINE_LOCATION with a
        // request code one higher.
        answer(first.requestCode, RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals("Game.OnAudio: PERMISSION_GRANTED", LaunchedBridge.unityMessages().get(1));
        ShadowActivity.PermissionsRequest second = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, second.requestedPermissions);
        assertEquals(first.requestCode + 1, second.requestCode);

        answer(second.requestCode, ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertEquals("Game.OnLocation: PERMISSION_DENIED", LaunchedBridge.unityMessages().get(2));
    }

    @Test
    public void rationaleDialogWithDefaultTextsComesBeforeTheRequest() {
        // When a rationale is due, the dialog is shown and the system request waits until the
        // dialog is dismissed.
        shadowOf(bridge.activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        request(RECORD_AUDIO, "OnAudio");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("Permission is required", shown.getTitle().toString());
        assertEquals("To use this function, please grant the following permission.", shown.getMessage().toString());
        assertNull(activity.getLastRequestedPermission());

        dialog.dismiss();
        // Running the main looper lets the dismissal complete, and only then is the request sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{RECORD_AUDIO}, activity.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void requestWithoutCallbackObjectIsDropped() {
        // A null callback object drops RECORD_AUDIO without asking the system, and the queue stays
        // free for the CAMERA request after it.
        AndroidPermission.addRequest(bridge.activity, RECORD_AUDIO, null, null, null, "OnAudio", null);
        request(CAMERA, "OnCamera");

        assertNull(activity.getLastRequestedPermission());
        assertEquals(Collections.singletonList("Game.OnCamera: PERMISSION_GRANTED"), LaunchedBridge.unityMessages());
    }
}
