/*
 * Offers two logging paths: logIfEnabled sends text through a MessageSender while the static
 * enabled flag is on, and append and logLine collect text in one shared StringBuilder.
 */
package device.monitor;

public abstract class DebugLog {
    public static boolean enabled = false;
    private static final MessageSender logger = new MessageSender();
    private static final StringBuilder buffer = new StringBuilder(1024);

    public static final void logIfEnabled(Object obj) {
        if (enabled) {
            // Calls toString on obj, so obj must not be null.
            logger.setMessage(obj.toString()).send();
        }
    }

    public static final void logLine(Object obj) {
        append(obj, true);
    }

    public static final void append(Object obj, boolean newLine) {
        StringBuilder builder = buffer.append(obj);
        if (!newLine) {
            return;
        }
        builder.append("\n");
    }
}
