/*
 * Holds one static TextToSpeech engine with its speech rate and pitch, plus a public map from
 * TextToSpeech error codes to their names. reset shuts the engine down and sets rate and pitch
 * back to 1.0.
 */
package device.monitor;

import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Map;

public abstract class TtsController {
    private static TextToSpeech tts;
    private static float speechRate = 1.0f;
    private static float pitch = 1.0f;
    public static final Map<Integer, String> errorNames = new HashMap<Integer, String>() {
        {
            put(TextToSpeech.ERROR, "ERROR");
            put(TextToSpeech.ERROR_INVALID_REQUEST, "ERROR_INVALID_REQUEST");
            put(TextToSpeech.ERROR_NETWORK, "ERROR_NETWORK");
            put(TextToSpeech.ERROR_NETWORK_TIMEOUT, "ERROR_NETWORK_TIMEOUT");
            put(TextToSpeech.ERROR_NOT_INSTALLED_YET, "ERROR_NOT_INSTALLED_YET");
            put(TextToSpeech.ERROR_OUTPUT, "ERROR_OUTPUT");
            put(TextToSpeech.ERROR_SERVICE, "ERROR_SERVICE");
            put(TextToSpeech.ERROR_SYNTHESIS, "ERROR_SYNTHESIS");
        }
    };

    private static final void shutdownTts() {
        if (tts != null) {
            // Stop and shutdown sit in separate try blocks, so a failing stop still lets shutdown
            // run.
            try {
                if (tts.isSpeaking()) {
                    tts.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                tts.shutdown();
            } catch (Exception ignored) {
            }
        }
        // The field is nulled even if shutdown threw. When tts is already null, this line is the
        // only effect.
        tts = null;
    }

    public static final void reset() {
        shutdownTts();
        pitch = 1.0f;
        speechRate = 1.0f;
    }
}
