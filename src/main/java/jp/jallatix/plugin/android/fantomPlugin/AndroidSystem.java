/*
 * Static helpers for the plugin: debug output to logcat under one fixed tag, and alert dialog
 * builders themed by a style name looked up at run time.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/**
 * システムに関するクラスです。<br>
 */
public final class AndroidSystem
{
	private static final String TAG = "fantomPlugin";



	private AndroidSystem()
	{
	}



	/**
	 * デバッグログを出力します。
	 *
	 * @param message メッセージ
	 */
	public static void debug(String message)
	{
		Log.d(TAG, message);
	}



	/**
	 * 指定されたスタイルの AlertDialog.Builder を生成します。<br>
	 * スタイルが空、または見つからない場合は標準のスタイルになります。
	 *
	 * @param context コンテキスト
	 * @param style   スタイル名
	 * @return AlertDialog.Builder
	 */
	public static AlertDialog.Builder createAlertDialogBuilder(Context context, String style)
	{
		if (!Utils.isNullOrEmpty(style))
		{
			// The style is looked up by name among the app's own resources; 0 means no such style,
			// so the default builder is used.
			int themeId = context.getResources().getIdentifier(style, "style",
					context.getPackageName());
			if (themeId != 0)
			{
				return new AlertDialog.Builder(context, themeId);
			}
		}
		return new AlertDialog.Builder(context);
	}
}
