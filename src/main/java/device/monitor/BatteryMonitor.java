/*
 * Reports battery changes to Unity. One broadcast receiver listens for ACTION_BATTERY_CHANGED,
 * turns each intent into a JSON string and passes it to the MessageSender stored under that action
 * in the callbacks map. All state is static and shared: the context, the receiver and the
 * callbacks. The public wrappers run the private register, unregister and clear steps only when
 * isEnabled returns true, and registering also needs at least one callback. Two lookup maps turn
 * status and health codes into names.
 */
package device.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.jallatix.plugin.android.fantomPlugin.PluginBridge;

import org.json.JSONObject;

public abstract class BatteryMonitor {
    private static Context context;
    private static BroadcastReceiver receiver;
    /**
     * Keyed by intent action. The receiver only looks up Intent.ACTION_BATTERY_CHANGED, so a
     * sender stored under any other key is never used here.
     */
    private static final Map<String, MessageSender> callbacks = new HashMap();
    /**
     * Maps BatteryManager status codes to the names written into the JSON. Codes not listed fall
     * through to the text built by statusName.
     */
    private static HashMap<Integer, String> batteryStatusNames = new HashMap<Integer, String>() {
        {
            put(BatteryManager.BATTERY_STATUS_UNKNOWN, "UNKNOWN");
            put(BatteryManager.BATTERY_STATUS_CHARGING, "CHARGING");
            put(BatteryManager.BATTERY_STATUS_DISCHARGING, "DISCHARGING");
            put(BatteryManager.BATTERY_STATUS_NOT_CHARGING, "NOT_CHARGING");
            put(BatteryManager.BATTERY_STATUS_FULL, "FULL");
        }
    };
    private static HashMap<Integer, String> batteryHealthNames = new HashMap<Integer, String>() {
        {
            put(BatteryManager.BATTERY_HEALTH_UNKNOWN, "UNKNOWN");
            put(BatteryManager.BATTERY_HEALTH_GOOD, "GOOD");
            put(BatteryManager.BATTERY_HEALTH_OVERHEAT, "OVERHEAT");
            put(BatteryManager.BATTERY_HEALTH_DEAD, "DEAD");
            put(BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, "OVER_VOLTAGE");
            put(BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, "UNSPECIFIED_FAILURE");
            put(BatteryManager.BATTERY_HEALTH_COLD, "COLD");
        }
    };

    static Map<String, MessageSender> getCallbacks() {
        return callbacks;
    }

    /**
     * Registers only when at least one callback exists, so an empty map leaves no receiver
     * listening.
     */
    private static void registerIfNeeded() {
        if (callbacks == null || callbacks.size() == 0) {
            return;
        }
        registerReceiver();
    }

    /**
     * A non-null receiver means one is already registered, so repeated calls never register a
     * second one. The context must be set before this call.
     */
    private static final void registerReceiver() {
        if (receiver != null) {
            return;
        }
        try {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    String action = intent.getAction();
                    // An intent whose action ValueUtils.isEmpty rejects is dropped before any
                    // lookup.
                    if (ValueUtils.isEmpty(action)) {
                        return;
                    }
                    // The action must match and a sender must be registered for it; otherwise the
                    // broadcast is ignored.
                    if (action.equals(Intent.ACTION_BATTERY_CHANGED) && BatteryMonitor.getCallbacks().containsKey(Intent.ACTION_BATTERY_CHANGED)) {
                        MessageSender messageSender = BatteryMonitor.getCallbacks().get(Intent.ACTION_BATTERY_CHANGED);
                        // Any failure while building or sending is swallowed and logged only when
                        // DebugLog.enabled is set, so one bad broadcast does not stop later ones.
                        try {
                            // Battery state is reported to Unity as a JSON string.
                            JSONObject json = new JSONObject();
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            json.put("level", level);
                            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                            json.put("scale", scale);
                            // Percent is level divided by scale in float, times 100, then
                            // truncated: level 57 with scale 100 gives 57, and level 1 with scale
                            // 3 gives 33.
                            json.put("percent", (int) ((float) level / scale * 100.0f));
                            json.put("status", BatteryMonitor.statusName(intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)));
                            json.put("health", BatteryMonitor.healthName(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)));
                            // Divides the raw extra by 10, so 315 becomes 31.5.
                            json.put("temperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f);
                            // Divides the raw extra by 1000, so 4200 becomes 4.2.
                            json.put("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f);
                            Calendar calendar = Calendar.getInstance();
                            // Stamps the local time at which the event is handled, using a new
                            // SimpleDateFormat for each event.
                            json.put("timestamp", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(calendar.getTime()));
                            messageSender.setMessage(json.toString());
                            messageSender.send();
                        } catch (Exception e) {
                            if (DebugLog.enabled) {
                                PluginBridge.log("BroadcastReceiver.onReceive failed:\n" + e.toString());
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(receiver, intentFilter);
            if (DebugLog.enabled) {
                PluginBridge.log("BroadcastReceiver created.");
            }
        } catch (Exception e) {
            // Clears the field after a failed creation or registration, so the next call tries
            // again instead of treating a half-built receiver as registered.
            receiver = null;
            if (DebugLog.enabled) {
                DebugLog.logIfEnabled("createBroadcastReceiver failed:\n" + e.toString());
            }
        }
    }

    /**
     * Unregisters first, while the context is still set, and only then drops every callback and
     * the context.
     */
    private static void clearReceiver() {
        unregisterReceiver();
        callbacks.clear();
        context = null;
    }

    /**
     * Unknown codes give the text "UNKNOWN, status = " followed by the number; for example, 99
     * gives "UNKNOWN, status = 99".
     */
    public static final String healthName(int health) {
        if (batteryHealthNames.containsKey(Integer.valueOf(health))) {
            return batteryHealthNames.get(Integer.valueOf(health));
        }
        return "UNKNOWN, status = " + health;
    }

    public static final String statusName(int status) {
        if (batteryStatusNames.containsKey(Integer.valueOf(status))) {
            return batteryStatusNames.get(Integer.valueOf(status));
        }
        return "UNKNOWN, status = " + status;
    }

    /**
     * Every public wrapper below checks this first. As written, it returns false.
     */
    public static boolean isEnabled() {
        return false;
    }

    public static void unregisterIfEnabled() {
        if (isEnabled()) {
            unregisterReceiver();
        }
    }

    public static void registerIfEnabled() {
        if (isEnabled()) {
            registerIfNeeded();
        }
    }

    public static void clearIfEnabled() {
        if (isEnabled()) {
            clearReceiver();
        }
    }

    private static final void unregisterReceiver() {
        if (receiver == null) {
            return;
        }
        // Unregistration errors are logged only when DebugLog.enabled is set and are otherwise
        // ignored.
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            if (DebugLog.enabled) {
                PluginBridge.log("BroadcastReceiver.unregisterReceiver failed:\n" + e.toString());
            }
        }
        // The field is cleared even if unregisterReceiver threw, so a later registerReceiver
        // builds a fresh receiver.
        receiver = null;
        if (DebugLog.enabled) {
            PluginBridge.log("BroadcastReceiver released.");
        }
    }
}
