/*
 * Activity that Unity starts, forwarding Android callbacks to the plugin's static classes. Sensors
 * and battery monitoring stop on pause and start again on resume. Activity results, permission
 * results, key events and configuration changes are passed on, and shutdown releases every plugin
 * resource when the activity is destroyed.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import device.monitor.BatteryMonitor;
import device.monitor.CrashReporter;
import device.monitor.OrientationMonitor;
import device.monitor.VolumeKeyHandler;

/**
 * Unity のアプリが起動するアクティビティです。<br>
 * <br>
 * Android のコールバックをプラグインの各クラスへ渡します。<br>
 */
public class PluginBridge extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Replaces the default handler for every thread that has none of its own, so uncaught
		// exceptions go to CrashReporter.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
	}



	@Override
	protected void onPause()
	{
		super.onPause();
		AndroidSensor.onPause();
		BatteryMonitor.unregisterIfEnabled();
	}



	@Override
	protected void onResume()
	{
		super.onResume();
		AndroidSensor.onResume();
		BatteryMonitor.registerIfEnabled();
	}



	@Override
	protected void onDestroy()
	{
		// Plugin state is released before the superclass tears down the activity.
		shutdown();
		super.onDestroy();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A true result means the plugin owned the request code; other results still reach Unity's
		// activity.
		if (!PluginResultHandler.handleActivityResult(requestCode, resultCode, data, this))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AndroidPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}



	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// A true return from VolumeKeyHandler marks the event as handled, so Unity never sees it.
		return VolumeKeyHandler.onKeyEvent(event) || super.dispatchKeyEvent(event);
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		OrientationMonitor.onConfigurationChanged(newConfig);
	}



	/**
	 * デバッグログを出力します。
	 *
	 * @param message メッセージ
	 */
	public static void log(String message)
	{
		AndroidSystem.debug(message);
	}



	/**
	 * プラグインのすべてのリソースを解放します。
	 */
	public static void shutdown()
	{
		AndroidPermission.release();
		AndroidSensor.release();
		AndroidTextToSpeech.release();
		PluginResultHandler.clearListeners();
		VolumeKeyHandler.reset();
		OrientationMonitor.reset();
		BatteryMonitor.clearIfEnabled();
	}
}
