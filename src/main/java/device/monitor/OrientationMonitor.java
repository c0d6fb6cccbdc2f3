/*
 * Tracks screen orientation in static maps keyed by the string "orientation": pendingChanges holds
 * the MessageSender to notify, and lastOrientation holds the last orientation seen.
 * onConfigurationChanged compares a new Configuration against the stored value and sends the
 * orientation name when it differs. reset clears both maps and the context. Both public entry
 * points act only when isEnabled returns true.
 */
package device.monitor;

import android.content.Context;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

public abstract class OrientationMonitor {
    private static Context context;
    private static final Map<String, MessageSender> pendingChanges = new HashMap();
    private static final Map<String, Integer> lastOrientation = new HashMap();
    private static final Map<Integer, String> orientationNames = new HashMap<Integer, String>() {
        {
            put(Configuration.ORIENTATION_PORTRAIT, "PORTRAIT");
            put(Configuration.ORIENTATION_LANDSCAPE, "LANDSCAPE");
            put(Configuration.ORIENTATION_UNDEFINED, "UNDEFINED");
        }
    };

    private static void clearAll() {
        pendingChanges.clear();
        lastOrientation.clear();
        context = null;
    }

    public static final String orientationName(int orientation) {
        if (orientationNames.containsKey(orientation)) {
            return orientationNames.get(orientation);
        }
        return "UNKNOWN";
    }

    public static boolean isEnabled() {
        return false;
    }

    // Notifies the registered sender only when the orientation actually changed.
    public static void onConfigurationChanged(Configuration configuration) {
        if (isEnabled()) {
            if (pendingChanges.containsKey("orientation")) {
                // A change is sent only when a baseline value is already stored. This method
                // updates the baseline but never creates it.
                if (lastOrientation.containsKey("orientation")) {
                    // The stored Integer is unboxed, so this compares values: a stored 1
                    // (portrait) and a new 2 (landscape) stores 2 and sends LANDSCAPE.
                    if (lastOrientation.get("orientation") != configuration.orientation) {
                        lastOrientation.put("orientation", configuration.orientation);
                        MessageSender messageSender = pendingChanges.get("orientation");
                        messageSender.setMessage(orientationName(configuration.orientation));
                        messageSender.send();
                    }
                }
            }
        }
    }

    public static void reset() {
        if (isEnabled()) {
            clearAll();
        }
    }
}
