package jp.jallatix.plugin.android.fantomPlugin;

import device.monitor.MessageSender;

/**
 * Unity 側のコールバックです。<br>
 * <br>
 * MessageSender の別名で、ゲームオブジェクト名とメソッド名に戻り値を送ります。<br>
 */
public class UnityCallback extends MessageSender
{
	public UnityCallback()
	{
	}



	/**
	 * @param gameObject コールバックを受け取るオブジェクトの名前
	 * @param method     コールバックを呼び出すメソッドの名前
	 */
	public UnityCallback(String gameObject, String method)
	{
		setCallback(gameObject, method);
	}



	/**
	 * コールバック先を設定します。
	 *
	 * @param gameObject コールバックを受け取るオブジェクトの名前
	 * @param method     コールバックを呼び出すメソッドの名前
	 */
	public void setCallback(String gameObject, String method)
	{
		this.target = gameObject;
		this.method = method;
	}



	/**
	 * コールバックで送る戻り値を設定します。
	 *
	 * @param value 戻り値
	 */
	public void setReturnValue(String value)
	{
		setMessage(value);
	}



	/**
	 * コールバックを呼び出します。
	 */
	public void invoke()
	{
		send();
	}
}
