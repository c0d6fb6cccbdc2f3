/*
 * Checks that PluginBridge passes its lifecycle on to the plug-in and handles crashes. Pausing and
 * resuming the activity registers and unregisters the sensor listener. Destroying it runs the
 * plug-in's shutdown, which drops the sensor instance and clears result listeners. Sensors are
 * driven through Robolectric's sensor manager, and Unity's side is read from the log.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import device.monitor.CrashReporter;
import device.monitor.MessageSender;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest {
    @Rule
    public final LaunchedBridge bridge = new LaunchedBridge();

    @Test
    public void lifecycleReachesThePluginAndDestroyShutsItDown() {
        ShadowSensorManager sensors = shadowOf(bridge.activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        AndroidSensor.createInstance(bridge.activity);
        AndroidSensor.setListener(Sensor.TYPE_ACCELEROMETER, 3, "Game", "OnSensor");
        MessageSender wifi = new UnityCallback("Game", "OnWifi");
        PluginResultHandler.addListener("RESULTS_WIFI_SETTINGS", wifi);

        // Pause unregisters the sensor listener, and resume registers it again with the manager.
        bridge.controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        bridge.controller.resume();
        assertEquals(1, sensors.getListeners().size());
        // The event reaches Unity as JSON with the sensor type (1 for the accelerometer) and its
        // values; 1.0 and 2.0 print without a fraction.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.5f, 1.0f, 2.0f}).build());
        assertEquals(Arrays.asList("Game.OnSensor: {\"type\":1,\"values\":[0.5,1,2]}"),
                LaunchedBridge.unityMessages());

        // The full path down to destroy runs shutdown, which clears the sensor instance, its
        // listener and the wifi callback's target.
        bridge.controller.pause().stop().destroy();
        assertFalse(AndroidSensor.isCreated());
        assertTrue(sensors.getListeners().isEmpty());
        assertNull(wifi.target);
    }

    @Test
    public void uncaughtExceptionWritesTheReportShowsToastAndFinishes() throws Exception {
        // PluginBridge installs a CrashReporter as the default handler when it is created, and
        // LaunchedBridge restores the earlier handler after each test.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReporter);

        // Calling the handler directly plays out a crash on the current thread.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken wheel"));

        // The report is the only file in external storage. Its name holds two groups of six
        // digits, and its text starts with the exception and then its stack. The path is shown in
        // a toast, and the activity finishes.
        File[] reports = Environment.getExternalStorageDirectory().listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName(), reports[0].getName().matches("java_error_report_\\d{6}-\\d{6}\\.txt"));
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report.startsWith("java.lang.IllegalStateException: broken wheel"));
        assertTrue(report.contains("at jp.jallatix.plugin.android.fantomPlugin.PluginBridgeTest"));
        assertEquals("Error Report : " + reports[0].getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(bridge.activity.isFinishing());
    }
}
