package device.monitor;

import com.unity3d.player.UnityPlayer;

/**
 * Holds a Unity target, method and message; send and setMessage return this for chaining.
 */
public class MessageSender {
    public String method;
    public String target;
    public String message = "";

    /**
     * Also nulls the message; send then does nothing until target and method are set again.
     */
    public void clear() {
        this.target = null;
        this.method = null;
        this.message = null;
    }

    // Sends the message to the Unity object only when both target and method are set.
    public MessageSender send() {
        if (!ValueUtils.isEmpty(this.target) && !ValueUtils.isEmpty(this.method)) {
            UnityPlayer.UnitySendMessage(this.target, this.method, this.message);
        }
        return this;
    }

    public MessageSender setMessage(String str) {
        this.message = str;
        return this;
    }
}
