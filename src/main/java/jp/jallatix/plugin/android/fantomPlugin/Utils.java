package jp.jallatix.plugin.android.fantomPlugin;

import device.monitor.ValueUtils;

/**
 * 汎用の処理をまとめたクラスです。<br>
 */
public final class Utils
{
	private Utils()
	{
	}



	/**
	 * 文字列が null または空かを取得します。
	 *
	 * @param value 文字列
	 * @return null または空の場合は true
	 */
	public static boolean isNullOrEmpty(String value)
	{
		return ValueUtils.isEmpty(value);
	}



	/**
	 * 値を min から max の範囲に制限します。
	 */
	public static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}



	/**
	 * 値を min から max の範囲に制限します。
	 */
	public static float clamp(float value, float min, float max)
	{
		return Math.max(min, Math.min(max, value));
	}
}
