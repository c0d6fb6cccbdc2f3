/*
 * Runs runtime permission requests one at a time from a static FIFO queue and reports each outcome
 * to a Unity callback as "PERMISSION_GRANTED" or "PERMISSION_DENIED". addRequest appends a
 * request, and processing starts only when the queue was empty before it. The head request is
 * checked, optionally explained in a rationale dialog, and then sent to the system with its own
 * request code. The head stays queued until onRequestPermissionsResult matches that code, or until
 * it resolves at once (already granted, or an exception), after which next() drops it and starts
 * the following one. The context from the latest addRequest is shared by every queued request and
 * must be an Activity for the dialog and the system request.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import device.monitor.DebugLog;

import java.util.LinkedList;
import java.util.List;

/**
 * ランタイムパーミッションに関するクラスです。<br>
 * <br>
 * リクエストをキューに登録し、順番に処理を行います。<br>
 * <br>
 * 処理の結果はコールバックで返され、その上でリクエストはキューから削除されます。<br>
 * <br>
 * パーミッションが拒否された場合でも、<br>
 * 常にコールバックを呼び出して処理を完了させます。<br>
 */
public final class AndroidPermission
{
	/**
	 * Request codes start above this base; the first request gets 1001 because getNewRequestCode
	 * pre-increments.
	 */
	private static final int REQUEST_CODE_BASE = 1000;
	private static int lastRequestCode = REQUEST_CODE_BASE;
	/**
	 * Index 0 is the request in progress; it is removed only by next(), after its callback has
	 * run.
	 */
	private static List<PermissionRequest> queue = new LinkedList<PermissionRequest>();
	/**
	 * Overwritten on every addRequest, so all queued requests are handled with the most recently
	 * supplied context.
	 */
	private static Context context;
	static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
	static final String PERMISSION_DENIED = "PERMISSION_DENIED";

	// 説明ダイアログのデフォルト値
	private static final String DEF_PERMISSION_RATIONALE_TITLE = "Permission is required";
	private static final String DEF_PERMISSION_RATIONALE_MESSAGE = "To use this function, please grant the following permission.";



	/**
	 * Unity側からパーミッションリクエストを追加します。
	 *
	 * @param context         コンテキスト
	 * @param permission      パーミッション名
	 * @param title           許可を促すダイアログのタイトル
	 * @param message         許可を促すダイアログのメッセージ内容
	 * @param callbackObject  Unity側のコールバックのあるゲームオブジェクトの名前
	 * @param callbackMethod  Unity側のコールバックのメソッド名
	 * @param dialogStyle     ダイアログのスタイル名
	 */
	public static void addRequest(Context context, String permission, String title,
			String message, String callbackObject, String callbackMethod, String dialogStyle)
	{
		// A request without a permission name or a callback target is dropped silently, because no
		// result could be delivered for it.
		if (Utils.isNullOrEmpty(permission) || Utils.isNullOrEmpty(callbackObject) ||
			Utils.isNullOrEmpty(callbackMethod))
		{
			return;
		}

		AndroidPermission.context = context;
		PermissionRequest request = new PermissionRequest(getNewRequestCode(),
				permission, callbackObject, callbackMethod, title, message, dialogStyle);
		queue.add(request);

		// 1つだけ追加された際にリクエストを開始させる
		if (queue.size() == 1)
		{
			start();
		}
	}



	/**
	 * 指定されたパーミッションの権限があるかチェックします。
	 *
	 * @param context    コンテキスト
	 * @param permission パーミッション名
	 * @return 権限があるとき true ,そうでないとき false
	 */
	public static final boolean checkPermission(Context context, String permission)
	{
		try
		{
			// The package manager is asked about this app's own package, so the answer is the
			// grant state of the running app.
			int result = context.getPackageManager().checkPermission(permission,
						context.getPackageName());
			return result == PackageManager.PERMISSION_GRANTED;
		}
		catch (Exception e)
		{
			if (DebugLog.enabled)
			{
				DebugLog.logIfEnabled("checkPermission failed:\n" + e.toString());
			}
			// Any failure, such as a null context, counts as not granted.
			return false;
		}
	}



	/**
	 * キューの先頭のリクエストに対して、<br>
	 * パーミッションの権限チェックを行い、<br>
	 * 許可を受け付けていない場合、<br>
	 * 許可画面をリクエストしてユーザーの許可を促します。<br>
	 * <br>
	 * もし、許可画面のリクエスト時に既に許可されていた場合、<br>
	 * 即座にコールバックを呼び出して処理を完了させます。
	 *
	 * @param request パーミッションリクエスト
	 */
	private static void checkPermissionAndRequest(final PermissionRequest request)
	{
		boolean isPermissionGranted = checkPermission(context, request.permission);

		if (!isPermissionGranted)
		{
			try
			{
				// The cast needs the stored context to be an Activity; if it is not, the exception
				// is caught below and the request is reported as denied.
				if (((Activity)context).shouldShowRequestPermissionRationale(request.permission))
				{
					// タイトルが空の場合、デフォルトを適用する
					if (Utils.isNullOrEmpty(request.title))
					{
						request.title = DEF_PERMISSION_RATIONALE_TITLE;
					}
					// メッセージが空の場合、デフォルトを適用する
					if (Utils.isNullOrEmpty(request.message))
					{
						request.message = DEF_PERMISSION_RATIONALE_MESSAGE;
					}

					// 説明ダイアログ表示
					AndroidSystem.createAlertDialogBuilder(context, request.dialogStyle)
							.setTitle(request.title)
							.setMessage(request.message)
							.setPositiveButton("OK", null)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								// The system request is sent when the dialog is dismissed, not
								// from the OK button, so closing the dialog in any way still leads
								// to the permission screen.
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									// 許可画面表示
									requestPermission(context, request.requestCode,
											request.permission);
								}
							})
							.show();
				}
				else
				{
					// 許可画面表示
					requestPermission(context, request.requestCode, request.permission);
				}
			}
			catch (Exception e)
			{
				// This is reached only while not granted, so it always reports PERMISSION_DENIED;
				// the callback runs and the queue advances so later requests are not blocked.
				request.setResult(isPermissionGranted ? PERMISSION_GRANTED : PERMISSION_DENIED);
				request.invokeCallback();
				next();
			}
		}
		else
		{
			// Already granted: no UI is shown and the queue advances at once.
			request.setResult(PERMISSION_GRANTED);
			request.invokeCallback();
			next();
		}
	}



	/**
	 * 新しいリクエストコードを取得して返します。
	 *
	 * @return リクエストコード
	 */
	private static int getNewRequestCode()
	{
		// Each call yields a code one higher than the last, so a late result for an earlier
		// request cannot match the current head.
		return ++lastRequestCode;
	}



	/**
	 * 次のリクエストを開始します。
	 */
	private static void next()
	{
		if (queue.size() > 0)
		{
			// The finished head is removed first, so start() sees the next waiting request, or
			// does nothing on an empty queue.
			queue.remove(0);
			start();
		}
	}



	/**
	 * 許可リクエストの結果を受け取り、<br>
	 * コールバックを呼び出します。<br>
	 * <br>
	 * パーミッションが拒否された場合でも、<br>
	 * 常にコールバックを呼び出して処理を完了させます。
	 *
	 * @param requestCode  リクエストコード
	 * @param permissions  パーミッション名
	 * @param grantResults 処理結果 PERMISSION_GRANTED または PERMISSION_DENIED
	 * @return リクエストコードが一致したとき true
	 * @see Activity#onRequestPermissionsResult(int, String[], int[])
	 */
	static final boolean onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// With no pending request, for example after release(), the result is not consumed.
		if (queue.size() == 0)
		{
			return false;
		}

		// Only the first entry is read because each system request asks for exactly one
		// permission; an empty array counts as denied.
		boolean isGranted = grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED;

		// 最初のリクエストのコールバック呼び出し
		PermissionRequest request = queue.get(0);

		// A code that does not belong to the head leaves the queue untouched and returns false.
		if (requestCode == request.requestCode)
		{
			request.setResult(isGranted ? PERMISSION_GRANTED : PERMISSION_DENIED);
			request.invokeCallback();
			next();
			return true;
		}
		return false;
	}



	/**
	 * リソースを解放します。<br>
	 * <br>
	 * キューを空にし、コンテキストの参照を外します。<br>
	 */
	static void release()
	{
		// Pending requests are discarded without their callbacks being invoked.
		queue.clear();
		context = null;
	}



	/**
	 * パーミッションの許可を求めるシステム画面を表示します。
	 *
	 * @param context     コンテキスト
	 * @param requestCode リクエストコード
	 * @param permission  パーミッション名
	 * @see Activity#requestPermissions(String[], int)
	 */
	private static void requestPermission(Context context, int requestCode, String permission)
	{
		try
		{
			((Activity)context).requestPermissions(new String[] {permission}, requestCode);
		}
		catch (Exception e){}
	}



	/**
	 * リクエストを開始します。
	 */
	private static void start()
	{
		if (queue.size() > 0)
		{
			// Only the head is processed, and it stays in the queue while the system screen is
			// open.
			checkPermissionAndRequest(queue.get(0));
		}
	}



	/**
	 * パーミッションリクエストのデータを格納するクラスです。
	 */
	private static class PermissionRequest
	{
		public int requestCode;
		public String permission;
		public String title;
		public String message;
		public String dialogStyle;
		public UnityCallback callback = new UnityCallback();



		/**
		 * PermissionRequest クラスのインスタンスを初期化します。
		 * @param requestCode    リクエストコード
		 * @param permission     パーミッション名
		 * @param callbackObject   Unity側のゲームオブジェクトの名前
		 * @param callbackMethod   Unity側で呼び出すメソッドの名前
		 * @param title         許可ダイアログのタイトル
		 * @param message       許可ダイアログのメッセージ内容
		 * @param dialogStyle   ダイアログのスタイル名
		 */
		public PermissionRequest(int requestCode, String permission, String callbackObject,
								String callbackMethod, String title, String message, String dialogStyle)
		{
			this.requestCode = requestCode;
			this.permission = permission;
			this.title = title;
			this.message = message;
			this.dialogStyle = dialogStyle;

			callback.setCallback(callbackObject, callbackMethod);
			// The callback starts as denied, so it reports denial unless setResult records a
			// grant.
			callback.setReturnValue(PERMISSION_DENIED);
		}



		/**
		 * コールバックを呼び出します。
		 */
		public void invokeCallback()
		{
			callback.invoke();
		}



		/**
		 * 処理結果を設定します。
		 *
		 * @param result 処理結果
		 */
		public void setResult(String result)
		{
			callback.setReturnValue(result);
		}
	}

}
