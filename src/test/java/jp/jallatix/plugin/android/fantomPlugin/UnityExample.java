package jp.jallatix.plugin.android.fantomPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start (README): launches PluginBridge, calls the plug-in as Unity's scripts do, lets the
 * stand-in device answer, and prints every line that Unity would receive. Plain "mvn test" does
 * not run it; "mvn -q test -Dtest=UnityExample" does.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Rule
    public final LaunchedBridge bridge = new LaunchedBridge();

    @Test
    public void playUnitysPart() {
        PluginBridge activity = bridge.activity;

        // Unity asks for the microphone; the user grants it.
        AndroidPermission.addRequest(activity, Manifest.permission.RECORD_AUDIO, "Microphone",
                "The wheel listens for your voice.", "PermissionManager", "OnPermission", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Unity listens to the accelerometer; the phone is tilted.
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        AndroidSensor.createInstance(activity);
        AndroidSensor.setListener(Sensor.TYPE_ACCELEROMETER, 1, "Wheel", "OnTilt");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0.25f, 9.5f, 1.0f}).build());

        // Unity speaks the result; the speech engine starts, speaks and finishes.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        AndroidTextToSpeech.startSpeak(activity, "You won ten coins!", "Speaker", "OnSpeechError",
                "OnSpeechStart", "OnSpeechDone", "OnSpeechStop");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        engine.getUtteranceProgressListener().onStart(activity.getPackageName());
        engine.getUtteranceProgressListener().onDone(activity.getPackageName());

        System.out.println("Spoken: " + engine.getLastSpokenText());
        System.out.println("Unity received:");
        for (String line : LaunchedBridge.unityMessages()) {
            System.out.println("  " + line);
        }
    }
}
