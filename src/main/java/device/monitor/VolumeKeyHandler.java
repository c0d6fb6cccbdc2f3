/*
 * Turns volume key presses into Unity messages. onKeyEvent sends on release through volumeUpSender
 * or volumeDownSender, whichever matches and is set, and its boolean result depends on the
 * consumeKeys flag. The release methods and reset clear the senders and null the fields, after
 * which the send methods do nothing.
 */
package device.monitor;

import android.view.KeyEvent;

public abstract class VolumeKeyHandler {
    private static MessageSender volumeUpSender;
    private static MessageSender volumeDownSender;
    public static boolean consumeKeys = true;

    // Senders fire on key release.
    public static boolean onKeyEvent(KeyEvent keyEvent) {
        // Only releases send messages.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // On press no message is sent. For either volume key the result is true when
            // consumeKeys is false and false when it is true, and any other key falls through to
            // false.
            int keyCode = keyEvent.getKeyCode();
            if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !consumeKeys) {
                    return true;
                }
            } else {
                if (consumeKeys) {
                    return false;
                }
                return true;
            }
        } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            // On release the matching sender fires first, then the same consumeKeys rule sets the
            // result. Other keys and actions return false.
            int keyCode = keyEvent.getKeyCode();
            if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    sendVolumeDown();
                    if (!consumeKeys) {
                        return true;
                    }
                }
            } else {
                sendVolumeUp();
                if (!consumeKeys) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final void sendVolumeDown() {
        if (volumeDownSender != null) {
            volumeDownSender.send();
        }
    }

    public static final void sendVolumeUp() {
        if (volumeUpSender != null) {
            volumeUpSender.send();
        }
    }

    public static final void reset() {
        releaseVolumeUp();
        releaseVolumeDown();
    }

    /**
     * Clears the sender's target, method and message before dropping the reference.
     */
    public static final void releaseVolumeDown() {
        if (volumeDownSender != null) {
            volumeDownSender.clear();
            volumeDownSender = null;
        }
    }

    public static final void releaseVolumeUp() {
        if (volumeUpSender != null) {
            volumeUpSender.clear();
            volumeUpSender = null;
        }
    }
}
