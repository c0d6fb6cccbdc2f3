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
            put(-1, "ERROR");
            put(-8, "ERROR_INVALID_REQUEST");
            put(-6, "ERROR_NETWORK");
            put(-7, "ERROR_NETWORK_TIMEOUT");
            put(-9, "ERROR_NOT_INSTALLED_YET");
            put(-5, "ERROR_OUTPUT");
            put(-4, "ERROR_SERVICE");
            put(-3, "ERROR_SYNTHESIS");
        }
    };

    /**
     * Each step has its own try so shutdown runs even if stop fails; the field is nulled in every
     * case.
     */
    private static final void shutdownTts() {
        TextToSpeech textToSpeech = tts;
        if (textToSpeech != null) {
            try {
                if (textToSpeech.isSpeaking()) {
                    tts.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                tts.shutdown();
            } catch (Exception ignored) {
            }
        }
        tts = null;
    }

    public static final void reset() {
        shutdownTts();
        // Also restores pitch and speech rate to their starting value of 1.0.
        pitch = 1.0f;
        speechRate = 1.0f;
    }
}
