/*
 * Receives one-shot trigger sensor events and passes the type and values to
 * AndroidSensor.sendEvent, with the callback registered for that sensor type.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import java.util.Map;

/**
 * トリガーセンサーのリスナーです。<br>
 * <br>
 * センサータイプに登録されたコールバックへ、AndroidSensor と同じ JSON を送ります。<br>
 */
final class TriggerListener extends TriggerEventListener
{
	private Map<Integer, UnityCallback> callbacks;



	TriggerListener(Map<Integer, UnityCallback> callbacks)
	{
		this.callbacks = callbacks;
	}



	@Override
	public void onTrigger(TriggerEvent event)
	{
		int type = event.sensor.getType();
		// After release the map is null, so a late trigger finds no callback and is dropped.
		UnityCallback callback = (callbacks != null) ? callbacks.get(Integer.valueOf(type)) : null;

		if (callback != null)
		{
			AndroidSensor.sendEvent(callback, type, event.values);
		}
	}



	/**
	 * リスナーを解放します。以後のトリガーは送られません。
	 */
	void release()
	{
		callbacks = null;
	}
}
