/*
 * Drives AndroidTextToSpeech through Robolectric's speech engine and checks the lines Unity
 * receives through LaunchedBridge. Each test starts speech through the plug-in, then fires the
 * engine's init listener and progress listener by hand in the order a real engine would. Languages
 * must be made available before onInit fires, because the locale is checked at init. Pitch and
 * speed are static state of AndroidTextToSpeech that release() puts back to 1.0.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's speech engine never calls onInit by itself and knows no language: each test plays
 * the engine's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidTextToSpeechTest {
    @Rule
    public final LaunchedBridge bridge = new LaunchedBridge();

    /**
     * Uses game object "Game" with the callbacks OnError, OnStart, OnDone and OnStop, then returns
     * the shadow of the newest engine, which is the one to drive next.
     */
    private ShadowTextToSpeech startSpeak(String text) {
        AndroidTextToSpeech.startSpeak(bridge.activity, text, "Game", "OnError", "OnStart", "OnDone", "OnStop");
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void speaksAtTheSetPitchAndSpeedAndReportsProgress() {
        // Without this, a successful init still fails the locale check and nothing is spoken, as
        // the second test shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Speed starts at 1.0, so adding 0.25 gives 1.25; the engine's parameters hold both values
        // in hundredths, 150 and 125 (checked below).
        AndroidTextToSpeech.setPitch(1.5f);
        AndroidTextToSpeech.addSpeed(0.25f);
        ShadowTextToSpeech engine = startSpeak("Spin the wheel");
        // The text is held until init succeeds, and only then spoken in the default locale.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(Locale.getDefault(), engine.getCurrentLanguage());
        assertEquals("Spin the wheel", engine.getLastSpokenText());
        // The pitch and rate that were passed to the engine are read by reflection from the
        // TextToSpeech object's "mParams" Bundle.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt("pitch"));
        assertEquals(125, params.getInt("rate"));

        UtteranceProgressListener progress = engine.getUtteranceProgressListener();
        progress.onStart("u");
        progress.onDone("u");
        // onStop with interrupted true reports INTERRUPTED; with false it reports onStop.
        progress.onStop("u", true);
        progress.onStop("u", false);
        progress.onError("u", TextToSpeech.ERROR_NETWORK);
        // Init success goes to the error callback too, with status 0 and the locale; errors give
        // their name and status, for example ERROR_NETWORK with -6.
        assertEquals(Arrays.asList(
                "Game.OnError: SUCCESS_INIT, status = 0, Locale = " + Locale.getDefault(),
                "Game.OnStart: onStart", "Game.OnDone: onDone", "Game.OnStop: INTERRUPTED",
                "Game.OnStop: onStop", "Game.OnError: ERROR_NETWORK, status = -6"), LaunchedBridge.unityMessages());

        // A ready engine speaks the next text at once.
        assertSame(engine, startSpeak("Again"));
        assertEquals("Again", engine.getLastSpokenText());

        // Resetting pitch and speed here keeps the static values from reaching the next test.
        AndroidTextToSpeech.release();
        assertTrue(engine.isShutdown());
        assertEquals(1.0f, AndroidTextToSpeech.getPitch(), 0f);
        assertEquals(1.0f, AndroidTextToSpeech.getSpeed(), 0f);
    }

    @Test
    public void missingLocaleOrFailedInitIsReportedAndTheNextStartBuildsANewEngine() {
        // No language was made available, so this init is refused: nothing is spoken and
        // ERROR_LOCALE_NOT_AVAILABLE is reported with Locale = null.
        ShadowTextToSpeech engine = startSpeak("Hello");
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(engine.getLastSpokenText());

        // An engine that failed its init is shut down, and the next start builds a new one.
        ShadowTextToSpeech next = startSpeak("Hello");
        assertNotSame(engine, next);
        assertTrue(engine.isShutdown());
        // TextToSpeech.ERROR (-1) is reported as ERROR_INIT with status -1.
        next.getOnInitListener().onInit(TextToSpeech.ERROR);

        // A tag that begins with a separator names no locale.
        AndroidTextToSpeech.startSpeak(bridge.activity, "Hello", "-US", "Game", "OnError", null, null, null);
        // This overload takes a locale tag before the callback names; the start, done and stop
        // callbacks are null here, so only OnError is used.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(Arrays.asList("Game.OnError: ERROR_LOCALE_NOT_AVAILABLE, status = 0, Locale = null",
                "Game.OnError: ERROR_INIT, status = -1",
                "Game.OnError: ERROR_LOCALE_NOT_AVAILABLE, status = 0, Locale = null"), LaunchedBridge.unityMessages());
    }

    @Test
    public void errorNamesLocaleTagsAndClamping() {
        // A known code gives its own name and ignores the fallback. TextToSpeech.ERROR gives the
        // fallback, or "ERROR" when the fallback is null. An unknown code such as 5 gives the
        // fallback, or "ERROR_UNKNOWN".
        assertEquals("ERROR_NETWORK", AndroidTextToSpeech.getErrorString(-6, "X"));
        assertEquals("ERROR_INIT", AndroidTextToSpeech.getErrorString(TextToSpeech.ERROR, "ERROR_INIT"));
        assertEquals("ERROR", AndroidTextToSpeech.getErrorString(TextToSpeech.ERROR, null));
        assertEquals("CUSTOM", AndroidTextToSpeech.getErrorString(5, "CUSTOM"));
        assertEquals("ERROR_UNKNOWN", AndroidTextToSpeech.getErrorString(5, null));

        // Tags split on "-" or "_". An empty trailing part is dropped ("en-" gives {"en"}), while
        // an empty first part, a lone separator or an empty tag give null.
        assertArrayEquals(new String[]{"en", "US"}, AndroidTextToSpeech.splitLocaleTag("en-US"));
        assertArrayEquals(new String[]{"en"}, AndroidTextToSpeech.splitLocaleTag("en-"));
        assertNull(AndroidTextToSpeech.splitLocaleTag("-US"));
        assertNull(AndroidTextToSpeech.splitLocaleTag("_"));
        assertNull(AndroidTextToSpeech.splitLocaleTag(""));
        assertEquals(Locale.JAPAN, AndroidTextToSpeech.convertLocale("ja_JP"));
        // Only the first two parts are used, so the trailing "x" is dropped.
        assertEquals(new Locale("zz", "ZZ"), AndroidTextToSpeech.createLocaleBySplit("zz_ZZ_x"));

        // Pitch is capped at 2.0 and speed has a floor of 0.5. Adding 0.5 to a pitch of 2.0 stays
        // 2.0, and adding 0.5 to a speed of 0.5 gives 1.0.
        assertEquals(2.0f, AndroidTextToSpeech.setPitch(3f), 0f);
        assertEquals(2.0f, AndroidTextToSpeech.addPitch(0.5f), 0f);
        assertEquals(0.5f, AndroidTextToSpeech.setSpeed(0.1f), 0f);
        assertEquals(1.0f, AndroidTextToSpeech.addSpeed(0.5f), 0f);
    }
}
