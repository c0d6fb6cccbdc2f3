/*
 * Tests AndroidSensor under Robolectric against a shadow SystemSensorManager that records delays
 * and trigger requests. The device has two accelerometers and one significant-motion sensor.
 * Continuous sensors are registered with SensorManager and report to Unity as JSON with type and
 * values. A trigger sensor goes through a trigger request and a TriggerListener, and release
 * cancels the request and silences the listener.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSensorTest.DeviceSensors.class)
public class AndroidSensorTest {
    @Rule
    public final LaunchedBridge bridge = new LaunchedBridge();

    private ShadowSensorManager sensors;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);

    @Before
    public void setUp() {
        sensors = shadowOf(bridge.activity.getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
        // A second sensor of the same type checks that types, not sensors, are counted, so the
        // available types number 2.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(motion);
        DeviceSensors.requested.clear();
        AndroidSensor.createInstance(bridge.activity);
    }

    @Test
    public void listenerSendsEventsAsJsonUntilRemoved() {
        assertEquals(2, AndroidSensor.getAvailableTypes().length);
        assertTrue(AndroidSensor.isSupported(Sensor.TYPE_ACCELEROMETER));
        assertFalse(AndroidSensor.isSupported(Sensor.TYPE_LIGHT));
        // TYPE_ALL stands for every sensor and is not itself supported.
        assertFalse(AndroidSensor.isSupported(Sensor.TYPE_ALL));

        // A delay below the range ends as SENSOR_DELAY_FASTEST and one above it as
        // SENSOR_DELAY_NORMAL, read from the last delay the shadow saw.
        AndroidSensor.setListener(Sensor.TYPE_ACCELEROMETER, -2, "Game", "OnAccel");
        assertEquals(SensorManager.SENSOR_DELAY_FASTEST, DeviceSensors.delay);
        AndroidSensor.setListener(Sensor.TYPE_ACCELEROMETER, 9, "Game", "OnAccel");
        assertEquals(SensorManager.SENSOR_DELAY_NORMAL, DeviceSensors.delay);
        // Setting a listener twice for one type leaves the type registered once.
        assertArrayEquals(new int[]{Sensor.TYPE_ACCELEROMETER}, AndroidSensor.getRegisteredTypes());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{1.5f, -2.0f, 9.75f}).build());
        // Float values appear in their shortest form, so -2.0 is written as -2.
        assertEquals(Arrays.asList("Game.OnAccel: {\"type\":1,\"values\":[1.5,-2,9.75]}"),
                LaunchedBridge.unityMessages());

        AndroidSensor.removeListener(Sensor.TYPE_ACCELEROMETER);
        // Removing the listener unregisters it from the sensor manager as well as dropping the
        // type.
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(0, AndroidSensor.getRegisteredTypes().length);
    }

    @Test
    public void significantMotionTriggerReachesUnityUntilReleased() {
        AndroidSensor.setListener(Sensor.TYPE_SIGNIFICANT_MOTION, 3, "Game", "OnMotion");
        // The significant-motion sensor is a trigger sensor, so it appears among the shadow's
        // trigger requests.
        Map<TriggerEventListener, Sensor> triggers = DeviceSensors.requested;
        assertEquals(motion, triggers.values().iterator().next());
        TriggerEventListener listener = triggers.keySet().iterator().next();
        // TriggerEvent has no public constructor; the argument 1 sizes its values array.
        TriggerEvent event = ReflectionHelpers.callConstructor(TriggerEvent.class, ClassParameter.from(int.class, 1));
        event.sensor = motion;
        event.values[0] = 1.0f;

        listener.onTrigger(event);
        assertEquals(Arrays.asList("Game.OnMotion: {\"type\":17,\"values\":[1]}"), LaunchedBridge.unityMessages());

        AndroidSensor.release();
        assertFalse(AndroidSensor.isCreated());
        // Release cancels the trigger request, and the listener kept from before sends nothing
        // more when it is called directly.
        assertTrue(triggers.isEmpty());
        listener.onTrigger(event);
        assertEquals(1, LaunchedBridge.unityMessages().size());
    }

    /**
     * Plays the device's sensors: keeps the delay of the last registration, and takes trigger
     * requests, which Robolectric's sensor manager cannot serve (it has no native event queue).
     */
    @Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
    public static class DeviceSensors extends ShadowSensorManager {
        /**
         * Static so the test can read what the shadow instance recorded; setUp clears it because
         * it outlives each test.
         */
        static final Map<TriggerEventListener, Sensor> requested = new HashMap<>();
        static int delay;

        @Override
        @Implementation
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            delay = rate;
            // Passing on to the parent shadow keeps sendSensorEventToListeners and getListeners
            // working.
            return super.registerListener(listener, sensor, rate);
        }

        @Implementation
        protected boolean requestTriggerSensorImpl(TriggerEventListener listener, Sensor sensor) {
            requested.put(listener, sensor);
            // True reports the request to the caller as accepted.
            return true;
        }

        @Implementation
        protected boolean cancelTriggerSensorImpl(TriggerEventListener listener, Sensor sensor, boolean disable) {
            // Cancelling succeeds only for a listener that was requested.
            return requested.remove(listener) != null;
        }
    }
}
