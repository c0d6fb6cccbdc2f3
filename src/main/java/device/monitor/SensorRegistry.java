/*
 * Keeps static bookkeeping for device sensors. sensorListeners and sensorDelays record which
 * sensor types are wanted and at what rate, activeSensors holds the sensors currently registered
 * with the SensorManager, and triggers holds senders keyed by name. stopAllSensors unregisters the
 * active set but keeps the listeners and delays, so startAllSensors can register the same types
 * again; reset also drops the listeners, delays and context. All three public calls act only when
 * isEnabled returns true, and each needs the context to be set.
 */
package device.monitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.jallatix.plugin.android.fantomPlugin.PluginBridge;

public abstract class SensorRegistry implements SensorEventListener {
    private static Context context;
    private static final Map<Integer, MessageSender> sensorListeners = new HashMap();
    private static final Map<Integer, Sensor> activeSensors = new HashMap();
    private static final Map<String, MessageSender> triggers = new HashMap();
    private static final Map<Integer, Integer> sensorDelays = new HashMap();
    /**
     * Sensor types that restoreAllSensors skips, so they never enter activeSensors.
     */
    private static final Set<Integer> IGNORED_SENSOR_TYPES = new HashSet<Integer>() {
        {
            add(Sensor.TYPE_SIGNIFICANT_MOTION);
        }
    };

    /**
     * Unregisters before clearing the context, because unregisterAllSensors reads it.
     */
    private static final void clear() {
        unregisterAllSensors();
        sensorDelays.clear();
        sensorListeners.clear();
        context = null;
    }

    public static final boolean isEnabled() {
        return false;
    }

    public static void stopAllSensors() {
        if (isEnabled()) {
            unregisterAllSensors();
        }
    }

    public static final void startAllSensors() {
        if (isEnabled()) {
            restoreAllSensors();
        }
    }

    public static final void reset() {
        if (isEnabled()) {
            clear();
        }
    }

    private static final void restoreAllSensors() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Iterator<Map.Entry<Integer, MessageSender>> it = sensorListeners.entrySet().iterator();
        while (it.hasNext()) {
            // Each entry has its own try block, so a failure, such as a type with no stored delay,
            // skips only that sensor.
            try {
                int sensorType = it.next().getKey().intValue();
                Sensor defaultSensor = sensorManager.getDefaultSensor(sensorType);
                if (IGNORED_SENSOR_TYPES.contains(Integer.valueOf(sensorType))) {
                    continue;
                } else {
                    sensorManager.registerListener(null, defaultSensor, sensorDelays.get(Integer.valueOf(sensorType)).intValue());
                    activeSensors.put(Integer.valueOf(sensorType), defaultSensor);
                }
            } catch (Exception ignored) {
            }
        }
        // Logs how many sensors ended up active and how many triggers are held.
        PluginBridge.log("AndroidSensor restoreAllSensors : sensors.size = " + activeSensors.size() + ", triggers.size = " + triggers.size());
    }

    private static final void unregisterAllSensors() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Iterator<Sensor> it = activeSensors.values().iterator();
        while (it.hasNext()) {
            try {
                sensorManager.unregisterListener(null, it.next());
            } catch (Exception ignored) {
            }
        }
        // Clearing after the loop keeps the iterator valid. The triggers are dropped too, while
        // sensorListeners and sensorDelays stay for the next restore.
        activeSensors.clear();
        triggers.clear();
        PluginBridge.log("AndroidSensor unregisterAllSensors.");
    }
}
