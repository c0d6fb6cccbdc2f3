/*
 * Bridges Android sensors to Unity callbacks through one lazily created listener instance and
 * static maps keyed by sensor type. setListener looks up the default sensor for a type and
 * registers it either as a continuous listener or, for types in triggerTypeTable, as a trigger. It
 * then records the clamped delay and a UnityCallback for that type. Events from either path become
 * a JSON string of type and values and are sent to that type's callback. onPause only unregisters,
 * keeping callbacks and delays so that onResume can re-register every type still in callbacks;
 * most public entry points return early until createInstance has run, and release clears all
 * state.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * センサーに関するクラスです。<br>
 * <br>
 * 通常のセンサーかトリガーセンサーかを判断するために<br>
 * triggerTypeTable をチェックします。<br>
 * このテーブルにトリガーのセンサータイプを追加すると<br>
 * クラス内部で自動的に requestTriggerSensor を行います。<br>
 */
@SuppressLint("NewApi")
public class AndroidSensor implements SensorEventListener {

	/**
	 * The types the caller listens to; restoreAllSensors rebuilds registrations from this map, and
	 * the TriggerListener receives the same map.
	 */
	private static final Map<Integer, UnityCallback> callbacks = new HashMap<Integer, UnityCallback>();

	/**
	 * Continuous sensors currently registered with the SensorManager; emptied on pause and
	 * refilled on resume.
	 */
	private static final Map<Integer, Sensor> sensors = new HashMap<Integer, Sensor>();

	/**
	 * Trigger sensors currently requested through triggerListener; emptied on pause and refilled
	 * on resume.
	 */
	private static final Map<Integer, Sensor> triggers = new HashMap<Integer, Sensor>();

	/**
	 * The clamped delay last used for each type, kept across a pause so that onResume registers at
	 * the same rate.
	 */
	private static final Map<Integer, Integer> sensorDelays = new HashMap<Integer, Integer>();

	/**
	 * Types listed here are registered with requestTriggerSensor instead of registerListener, both
	 * in setListener and in restoreAllSensors.
	 */
	private static final Set<Integer> triggerTypeTable = new HashSet<Integer>()
	{
		{
			add(Sensor.TYPE_SIGNIFICANT_MOTION);
		}
	};

	private static TriggerListener triggerListener;

	private static Context context;

	private static AndroidSensor instance;

	/** センサーリスンの最小遅延 */
	public static final int MIN_SENSOR_DELAY = 0;
	/** センサーリスンの最大遅延 */
	public static final int MAX_SENSOR_DELAY = 3;



	/**
	 * AndroidSensor クラスのインスタンスを初期化します。
	 *
	 * @param context コンテキスト
	 */
	private AndroidSensor(Context context) {
		// Stored statically; every SensorManager lookup in this class goes through this context.
		AndroidSensor.context = context;
		createTriggerListener();
	}



	/**
	 * AndroidSensor クラスのインスタンスを作成します。
	 *
	 * @param context コンテキスト
	 */
	public static final void createInstance(Context context) {
		// Only the first call takes effect; later contexts are ignored until release() clears the
		// instance.
		if (instance == null) {
			instance = new AndroidSensor(context);
		}
	}



	/**
	 * triggerListener を作成します。
	 */
	private static final void createTriggerListener() {
		if (triggerListener == null) {
			// The listener is given the callbacks map itself, so callbacks added or removed later
			// are visible to it too.
			triggerListener = new TriggerListener(callbacks);
		}
	}



	/**
	 * オブジェクトを破棄します。
	 */
	private static final void dispose() {
		// Unregistering runs first because it iterates sensors and triggers and needs the context,
		// which is nulled at the end.
		AndroidSensor.unregisterAllSensors();
		AndroidSensor.sensorDelays.clear();
		AndroidSensor.callbacks.clear();

		if (AndroidSensor.triggerListener != null) {
			AndroidSensor.triggerListener.release();
		}
		AndroidSensor.triggerListener = null;
		AndroidSensor.context = null;
		AndroidSensor.instance = null;
	}



	/**
	 * 使用可能なセンサータイプのリストを取得します。
	 *
	 * @return センサータイプの配列
	 */
	public static final int[] getAvailableTypes() {
		if (!AndroidSensor.isCreated()) {
			return new int[0];
		}
		SensorManager sensorManager = (SensorManager) AndroidSensor.context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);

		Set<Integer> set = new HashSet<Integer>();
		// Sized for one entry per sensor; several sensors of one type leave unused slots, which
		// are trimmed below. Example: types 1, 1, 4 give a set of size 2, and result [1, 4, 0] is
		// copied into [1, 4].
		int[] result = new int[list.size()];
		int count = 0;

		for (Sensor sensor : list) {
			int type = sensor.getType();

			if (!set.contains(type)) {
				set.add(type);
				result[count] = type;
				count++;
			}
		}

		int uniqueCount = set.size();

		if (uniqueCount < list.size()) {
			int[] temp = new int[uniqueCount];

			System.arraycopy(result, 0, temp, 0, uniqueCount);
			result = temp;
		}
		return result;
	}



	/**
	 * 現在登録されているセンサータイプのリストを取得します。
	 *
	 * @return センサータイプの配列
	 */
	public static final int[] getRegisteredTypes() {
		if (!AndroidSensor.isCreated()) {
			return new int[0];
		}
		int index = 0;
		// The order follows HashMap key iteration, so callers should not rely on it.
		int[] types = new int[AndroidSensor.callbacks.size()];

		for (Integer type : AndroidSensor.callbacks.keySet()) {
			types[index] = type.intValue();
			index++;
		}
		return types;
	}



	/**
	 * 指定されたセンサータイプのSensorオブジェクトを取得します。
	 *
	 * @param sensorType センサータイプ
	 * @return Sensorオブジェクト
	 */
	private static final Sensor getSensor(int sensorType) {
		// Zero and TYPE_ALL are not concrete sensor types, so both are reported as unsupported.
		if (sensorType == 0 || sensorType == Sensor.TYPE_ALL) {
			return null;
		}
		try {
			SensorManager sensorManager = (SensorManager) AndroidSensor.context.getSystemService(Context.SENSOR_SERVICE);
			return sensorManager.getDefaultSensor(sensorType);
		} catch (Exception e) {
			// Any failure, including a null context before createInstance, is reported as no
			// sensor.
			return null;
		}
	}



	/**
	 * AndroidSensor クラスのインスタンスが存在するかを取得します。
	 *
	 * @return インスタンスが存在する場合は true、しない場合はfalse
	 */
	public static final boolean isCreated() {
		return (AndroidSensor.instance != null);
	}



	/**
	 * 指定したセンサータイプがサポートされているかを取得します。
	 *
	 * @param sensorType センサータイプ
	 * @return サポートされている場合は true、しない場合はfalse
	 */
	public static final boolean isSupported(int sensorType) {
		return AndroidSensor.getSensor(sensorType) != null;
	}



	/**
	 * 一時停止時の処理を行います。
	 */
	public static void onPause() {
		if (!AndroidSensor.isCreated()) {
			return;
		}
		AndroidSensor.unregisterAllSensors();
	}



	/**
	 * 再開時の処理を行います。
	 */
	public static final void onResume() {
		if (!AndroidSensor.isCreated()) {
			return;
		}
		AndroidSensor.restoreAllSensors();
	}



	/**
	 * リソースを解放します。
	 */
	public static final void release() {
		if (!AndroidSensor.isCreated()) {
			return;
		}
		AndroidSensor.dispose();
	}



	/**
	 * 指定されたセンサータイプのリスナーを削除します。
	 *
	 * @param sensorType センサータイプ
	 */
	public static final void removeListener(int sensorType) {
		if (!AndroidSensor.isCreated()) {
			return;
		}
		try {
			SensorManager sensorManager = (SensorManager) AndroidSensor.context.getSystemService(Context.SENSOR_SERVICE);

			// 登録されている場合、リスナーとセンサーを削除
			if (AndroidSensor.sensors.containsKey(sensorType)) {
				// A type sits in either sensors or triggers, chosen by triggerTypeTable, so the
				// else-if covers whichever registration exists.
				sensorManager.unregisterListener(AndroidSensor.instance, AndroidSensor.sensors.get(sensorType));
				AndroidSensor.sensors.remove(sensorType);
			}

			// 登録されている場合、トリガーセンサーを削除
			else if (AndroidSensor.triggers.containsKey(sensorType)) {
				if (AndroidSensor.triggerListener != null) {
					sensorManager.cancelTriggerSensor(AndroidSensor.triggerListener, AndroidSensor.triggers.get(sensorType));
				}
				AndroidSensor.triggers.remove(sensorType);
			}
		} catch (Exception e) {
		}
		// 登録されている場合、遅延を削除
		if (AndroidSensor.sensorDelays.containsKey(sensorType)) {
			// Delays and callbacks are removed even if unregistering threw, so the type is no
			// longer restored on resume.
			AndroidSensor.sensorDelays.remove(sensorType);
		}
		// 登録されている場合、コールバックを削除
		if (AndroidSensor.callbacks.containsKey(sensorType)) {
			AndroidSensor.callbacks.remove(sensorType);
		}
	}



	/**
	 * すべてのセンサーを復元します。
	 */
	private static final void restoreAllSensors()
	{
		SensorManager sensorManager = (SensorManager)AndroidSensor.context.
										getSystemService(Context.SENSOR_SERVICE);

		// The keys of callbacks decide what is restored; a type whose registration throws is
		// skipped here and tried again on the next resume.
		for (Map.Entry<Integer, UnityCallback> entry : AndroidSensor.callbacks.entrySet())
		{
			try
			{
				int type = entry.getKey().intValue();
				Sensor sensor = sensorManager.getDefaultSensor(type);

				if (AndroidSensor.triggerTypeTable.contains(Integer.valueOf(type)))
				{
					if (AndroidSensor.triggerListener != null)
					{
						sensorManager.requestTriggerSensor(AndroidSensor.triggerListener, sensor);
						AndroidSensor.triggers.put(Integer.valueOf(type), sensor);
					}
				}
				else
				{
					// Uses the delay that setListener saved; every type with a callback has one.
					sensorManager.registerListener(AndroidSensor.instance, sensor,
							AndroidSensor.sensorDelays.get(Integer.valueOf(type)).intValue());
					AndroidSensor.sensors.put(Integer.valueOf(type), sensor);
				}
			} catch (Exception e) {}
		}
		AndroidSystem.debug("AndroidSensor restoreAllSensors : sensors.size = " +
				AndroidSensor.sensors.size() + ", triggers.size = " + AndroidSensor.triggers.size());
	}



	/**
	 * 指定されたセンサータイプのリスナーを設定します。
	 *
	 * @param sensorType センサータイプ
	 * @param sensorDelay センサーのデータレート
	 * @param gameObject コールバックを受け取るオブジェクトの名前
	 * @param method コールバックを呼び出すメソッドの名前
	 */
	public static final void setListener(int sensorType, int sensorDelay, String gameObject, String method) {
		if (!AndroidSensor.isCreated()) {
			return;
		}
		// Unsupported types return before any existing listener is touched.
		Sensor sensor = AndroidSensor.getSensor(sensorType);

		if (sensor == null) {
			return;
		}
		// 登録済みの場合は削除
		if (AndroidSensor.sensors.containsKey(sensorType) || AndroidSensor.triggers.containsKey(sensorType)) {
			// Registering a type again replaces the old registration instead of adding a second
			// one.
			AndroidSensor.removeListener(sensorType);
		}
		try {
			SensorManager sensorManager = (SensorManager) AndroidSensor.context.getSystemService(Context.SENSOR_SERVICE);

			// Out-of-range delays are clamped, for example 7 becomes 3 and -1 becomes 0.
			sensorDelay = Utils.clamp(sensorDelay, AndroidSensor.MIN_SENSOR_DELAY, AndroidSensor.MAX_SENSOR_DELAY);

			// トリガー型の場合、triggerListener で登録
			if (AndroidSensor.triggerTypeTable.contains(sensorType)) {
				if (AndroidSensor.triggerListener == null) {
					// Without a trigger listener, nothing is registered and no callback is stored.
					return;
				}
				sensorManager.requestTriggerSensor(AndroidSensor.triggerListener, sensor);
				AndroidSensor.triggers.put(sensorType, sensor);
			} else {
				sensorManager.registerListener(AndroidSensor.instance, sensor, sensorDelay);
				AndroidSensor.sensors.put(sensorType, sensor);
			}
			AndroidSensor.sensorDelays.put(sensorType, sensorDelay);
		} catch (Exception e) {
			// On failure the callback is not stored, so the type is not restored on resume.
			return;
		}
		UnityCallback callback = new UnityCallback(gameObject, method);

		// Replaces any earlier callback for this type with the new target.
		AndroidSensor.callbacks.put(sensorType, callback);
		AndroidSystem.debug("AndroidSensor setListener : type = " + sensorType + ", sensors.size = " +
				AndroidSensor.sensors.size() + ", triggers.size = " + AndroidSensor.triggers.size());
	}



	/**
	 * すべてのセンサーの登録を解除します。
	 */
	private static final void unregisterAllSensors()
	{
		SensorManager sensorManager = (SensorManager)AndroidSensor.context.
										getSystemService(Context.SENSOR_SERVICE);

		for (Sensor sensor : AndroidSensor.sensors.values())
		{
			try
			{
				sensorManager.unregisterListener(AndroidSensor.instance, sensor);
			} catch (Exception e) {
			}
		}

		if (AndroidSensor.triggerListener != null)
		{
			for (Sensor sensor : AndroidSensor.triggers.values())
			{
				try
				{
					sensorManager.cancelTriggerSensor(AndroidSensor.triggerListener, sensor);
				} catch (Exception e) {
				}
			}
		}
		// Only the active registrations are cleared; callbacks and sensorDelays stay so that
		// restoreAllSensors can rebuild them.
		AndroidSensor.sensors.clear();
		AndroidSensor.triggers.clear();

		AndroidSystem.debug("AndroidSensor unregisterAllSensors.");
	}



	/** センサーの変更を監視します。
	 *
	 *  @param sensorEvent 受信したセンサーイベント
	 */
	@Override
	public void onSensorChanged(SensorEvent sensorEvent)
	{
		int eventType = sensorEvent.sensor.getType();

		// Events for types without a callback are ignored.
		if (AndroidSensor.callbacks.containsKey(Integer.valueOf(eventType)))
		{
			UnityCallback callback = AndroidSensor.callbacks.get(Integer.valueOf(eventType));

			sendEvent(callback, eventType, sensorEvent.values);
		}
	}



	/**
	 * センサーの値を JSON にしてコールバックに送ります。トリガーセンサーの TriggerListener も使います。
	 *
	 * @param callback    コールバック
	 * @param eventType   センサータイプ
	 * @param eventValues センサーの値
	 */
	static void sendEvent(UnityCallback callback, int eventType, float[] eventValues)
	{
		try
		{
			JSONObject json = new JSONObject();

			// Produces, for example, {"type":1,"values":[0.1,9.8,0.2]}, with one array entry per
			// float in the event.
			json.put("type", eventType);
			JSONArray values = new JSONArray();

			for (int i = 0, n = eventValues.length; i < n; i++)
			{
				values.put(i, eventValues[i]);
			}
			json.put("values", values);

			// The JSON is set as the callback's return value before invoke delivers it.
			callback.setReturnValue(json.toString());
			callback.invoke();
		} catch (Exception e) {}
	}



	/**
	 * リスナーのセンサー精度が変わった場合に呼び出されます。
	 *
	 * @param sensor   SensorEventのオリジナルSensorオブジェクト。
	 * @param accuracy 新しい精度。
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
