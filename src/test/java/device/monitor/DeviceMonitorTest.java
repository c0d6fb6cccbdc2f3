/*
 * Robolectric tests for the device.monitor helpers with a launched PluginBridge.
 * LaunchedBridge.unityMessages records each message Unity would receive as "target.method:
 * message". The tests cover when MessageSender actually sends, the DebugLog switch, which volume
 * keys are consumed, and the battery status, battery health and orientation names.
 */
package device.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Collections;

import jp.jallatix.plugin.android.fantomPlugin.LaunchedBridge;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorTest {
    @Rule
    public final LaunchedBridge bridge = new LaunchedBridge();

    @After
    public void restoreDefaults() {
        // These are static fields, so without this reset each test's changes would carry into the
        // next.
        VolumeKeyHandler.consumeKeys = true;
        DebugLog.enabled = false;
    }

    @Test
    public void messageSenderNeedsTargetAndMethodUntilCleared() {
        MessageSender sender = new MessageSender().setMessage("spin");
        // Sends without a target, without a method, and after clear produce nothing; only the
        // third send, with both set, is recorded.
        sender.send();
        sender.target = "Game";
        sender.send();
        sender.method = "OnSpin";
        sender.send();
        sender.clear();
        sender.send();
        assertEquals(Collections.singletonList("Game.OnSpin: spin"), LaunchedBridge.unityMessages());
    }

    @Test
    public void debugLogSendsOnlyWhenEnabled() {
        // The logger is a private static MessageSender, reached by reflection to give it a target.
        MessageSender logger = ReflectionHelpers.getStaticField(DebugLog.class, "logger");
        logger.target = "Console";
        logger.method = "OnLog";
        DebugLog.logIfEnabled("hidden");
        DebugLog.enabled = true;
        DebugLog.logIfEnabled("shown");
        // Clearing the static logger keeps its target from reaching later tests.
        logger.clear();
        assertEquals(Collections.singletonList("Console.OnLog: shown"), LaunchedBridge.unityMessages());
    }

    @Test
    public void volumeKeysAreConsumedOnlyWhenConsumeKeysIsFalse() {
        int[] volumeKeys = {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};
        // With consumeKeys false, both presses and releases of the volume keys are reported as
        // handled by the activity; other keys are not.
        VolumeKeyHandler.consumeKeys = false;
        for (int key : volumeKeys) {
            assertTrue(bridge.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(bridge.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        assertFalse(VolumeKeyHandler.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(VolumeKeyHandler.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));

        // With consumeKeys true, the handler claims no volume key, so dispatch passes them on.
        VolumeKeyHandler.consumeKeys = true;
        for (int key : volumeKeys) {
            assertFalse(VolumeKeyHandler.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertFalse(VolumeKeyHandler.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
    }

    @Test
    public void batteryAndOrientationNames() {
        // Status codes 1 to 5 have names, and 9 falls back to "UNKNOWN, status = 9"; health 0
        // falls back the same way, while orientation 3 gives plain "UNKNOWN".
        assertEquals(Arrays.asList("UNKNOWN", "CHARGING", "DISCHARGING", "NOT_CHARGING", "FULL", "UNKNOWN, status = 9"),
                Arrays.asList(BatteryMonitor.statusName(1), BatteryMonitor.statusName(2), BatteryMonitor.statusName(3),
                        BatteryMonitor.statusName(4), BatteryMonitor.statusName(5), BatteryMonitor.statusName(9)));
        assertEquals(Arrays.asList("GOOD", "OVERHEAT", "DEAD", "OVER_VOLTAGE", "UNSPECIFIED_FAILURE", "COLD", "UNKNOWN, status = 0"),
                Arrays.asList(BatteryMonitor.healthName(2), BatteryMonitor.healthName(3), BatteryMonitor.healthName(4),
                        BatteryMonitor.healthName(5), BatteryMonitor.healthName(6), BatteryMonitor.healthName(7),
                        BatteryMonitor.healthName(0)));
        assertEquals(Arrays.asList("UNDEFINED", "PORTRAIT", "LANDSCAPE", "UNKNOWN"),
                Arrays.asList(OrientationMonitor.orientationName(0), OrientationMonitor.orientationName(1),
                        OrientationMonitor.orientationName(2), OrientationMonitor.orientationName(3)));
    }
}
