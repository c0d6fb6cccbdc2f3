/*
 * Drives a single shared TextToSpeech engine for Unity and reports lifecycle events to named Unity
 * methods with UnitySendMessage. The first startSpeak, or any call after an initialisation or
 * locale failure, builds the engine. Its asynchronous onInit picks a locale (the requested tag, or
 * else the system language with English as fallback), applies it and speaks the text. Later calls
 * reuse the engine: they stop current speech, register the progress listener again and speak with
 * the stored speed and pitch. Speed and pitch are clamped to 0.5–2.0 and reset by release; error
 * codes become names through TextToSpeechErrorTable and getErrorString, and tags such as "ja_JP"
 * are parsed by convertLocale and its split fallback.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * TextToSpeechに関するクラスです。<br>
 */
public final class AndroidTextToSpeech
{
	private static TextToSpeech mTextToSpeech;
	private static float speed = 1.0f;
	private static float pitch = 1.0f;
	/**
	 * Set when initialisation or locale selection fails, so that the next startSpeak discards the
	 * engine and builds a new one.
	 */
	private static boolean isErrorTextToSpeech;

	/**
	 * Maps the engine's error constants to their names for callback messages; getErrorString
	 * handles codes that are not in the table.
	 */
	public static final Map<Integer, String> TextToSpeechErrorTable = new HashMap<Integer, String>()
	{{
			put(Integer.valueOf(TextToSpeech.ERROR), "ERROR");
			put(Integer.valueOf(TextToSpeech.ERROR_INVALID_REQUEST), "ERROR_INVALID_REQUEST");
			put(Integer.valueOf(TextToSpeech.ERROR_NETWORK), "ERROR_NETWORK");
			put(Integer.valueOf(TextToSpeech.ERROR_NETWORK_TIMEOUT), "ERROR_NETWORK_TIMEOUT");
			put(Integer.valueOf(TextToSpeech.ERROR_NOT_INSTALLED_YET), "ERROR_NOT_INSTALLED_YET");
			put(Integer.valueOf(TextToSpeech.ERROR_OUTPUT), "ERROR_OUTPUT");
			put(Integer.valueOf(TextToSpeech.ERROR_SERVICE), "ERROR_SERVICE");
			put(Integer.valueOf(TextToSpeech.ERROR_SYNTHESIS), "ERROR_SYNTHESIS");
	}};



	/**
	 * ピッチを加算します。
	 *
	 * @param value 加算値
	 * @return 処理後の値
	 */
	public static final float addPitch(float value)
	{
		// setPitch clamps the sum, for example a pitch of 1.8 plus 0.5 gives 2.0.
		return setPitch(AndroidTextToSpeech.pitch + value);
	}



	/**
	 * 再生速度を加算します。
	 *
	 * @param value 加算値
	 * @return 処理後の値
	 */
	public static final float addSpeed(float value)
	{
		// The sum is clamped in the same way, for example a speed of 0.6 minus 0.3 gives 0.5.
		return setSpeed(AndroidTextToSpeech.speed + value);
	}



	/**
	 * 指定された言語コードタグに基づいて、ロケールオブジェクトに変換します。
	 *
	 * @param localeTag 言語コードタグ
	 * @return Localオブジェクト
	 */
	static Locale convertLocale(String localeTag)
	{
		Locale locale = null;
		// Underscores become hyphens, so "en_US" is read as the language tag "en-US".
		String languageTag = localeTag.replace('_', '-');

		locale = Locale.forLanguageTag(languageTag);
		// A locale whose string form is empty falls back to splitting the original string by hand.
		if (locale == null || Utils.isNullOrEmpty(locale.toString()))
		{
			locale = createLocaleBySplit(localeTag);
		}
		return locale;
	}



	/**
	 * 指定された言語コードタグに基づいて、ロケールオブジェクトを生成します。
	 *
	 * @param languageTag 言語コードタグ
	 * @return Localeオブジェクト
	 */
	static Locale createLocaleBySplit(String languageTag)
	{
		Locale locale = null;
		String[] tags = splitLocaleTag(languageTag);

		// One part gives a language-only locale; two or more parts use the first two as language
		// and country and ignore the rest.
		if (tags != null && tags.length == 1)
		{
			try
			{
				locale = new Locale(tags[0]);
			} catch (Exception ex) {
				locale = null;
			}

		}
		else if (tags != null && tags.length >= 2)
		{
			try
			{
				locale = new Locale(tags[0], tags[1]);
			} catch (Exception ex) {
				locale = null;
			}
		}
		return locale;
	}



	/**
	 * リソースを解放します。
	 */
	private static final void dispose()
	{
		// Speech is stopped before shutdown; each step is guarded so that a failure in one does
		// not skip the other, and the field is nulled either way.
		if (mTextToSpeech != null)
		{
			try
			{
				if (mTextToSpeech.isSpeaking())
				{
					mTextToSpeech.stop();
				}
			} catch(Exception ex) {}

			try
			{
				mTextToSpeech.shutdown();
			} catch(Exception ex) {}
		}
		mTextToSpeech = null;
	}



	/**
	 * TextToSpeechのエラーコードに対応する文字列を取得します。
	 *
	 * @param errorCode エラーコード
	 * @param errorStirng エラー文字列
	 * @return エラーコードの文字列
	 */
	public static final String getErrorString(int errorCode, String errorStirng)
	{
		// A known code's table name wins over the supplied string, except for the generic "ERROR".
		// Examples: the generic ERROR code with "ERROR_INIT" gives "ERROR_INIT"; ERROR_NETWORK
		// with "ERROR_INIT" gives "ERROR_NETWORK"; an unknown code with an empty string gives
		// "ERROR_UNKNOWN".
		String result = "ERROR_UNKNOWN";

		if (!Utils.isNullOrEmpty(errorStirng))
		{
			result = errorStirng;
		}
		if (TextToSpeechErrorTable.containsKey(Integer.valueOf(errorCode)))
		{
			result = TextToSpeechErrorTable.get(Integer.valueOf(errorCode));
		}
		if (result.equals("ERROR") && !Utils.isNullOrEmpty(errorStirng))
		{
			result = errorStirng;
		}
		return result;
	}



	/**
	 * 利用可能な言語を取得します。
	 *
	 * @return Localオブジェクト
	 */
	private static final Locale getLanguageAvailable()
	{
		Locale defaultLocale = Locale.getDefault();
		Locale selectLocale;
		// The system default is tried first, then English; null means neither is available, and
		// onInit then reports ERROR_LOCALE_NOT_AVAILABLE.
		boolean isAvailable = isTextToSpeechLocale(defaultLocale);

		if (isAvailable)
		{
			selectLocale = defaultLocale;
		}
		else
		{
			defaultLocale = Locale.ENGLISH;
			isAvailable = isTextToSpeechLocale(defaultLocale);
			selectLocale = !isAvailable ? null : defaultLocale;
		}
		return selectLocale;
	}



	/**
	 * 再生ピッチを取得します。
	 *
	 * @return ピッチ
	 */
	public static final float getPitch()
	{
		return pitch;
	}



	/**
	 * 再生速度を取得します。
	 *
	 * @return 再生速度
	 */
	public static final float getSpeed()
	{
		return speed;
	}



	/**
	 * TextToSpeechが指定されたロケールで使用できるかを取得します。
	 *
	 * @param locale ロケール
	 * @return 使用できる場合は true、しない場合はfalse
	 */
	private static final boolean isTextToSpeechLocale(Locale locale)
	{
		// Any result from LANG_AVAILABLE upward counts, which includes country and variant
		// matches; negative results such as missing data or an unsupported language do not, and a
		// null engine gives false.
		return (mTextToSpeech != null &&
               mTextToSpeech.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE);
	}



	/**
	 * リソースを解放します。
	 */
	public static final void release()
	{
		dispose();
		// Speed and pitch return to 1.0 only here; dispose alone keeps them.
		AndroidTextToSpeech.pitch = 1.0f;
		AndroidTextToSpeech.speed = 1.0f;
	}



	/**
	 * ピッチを設定します。
	 *
	 * @param value ピッチ
	 * @return 制限後の値
	 */
	public static final float setPitch(float value)
	{
		// Limited to 0.5–2.0; the engine receives the value on the next speak.
		pitch = Utils.clamp(value, 0.5f, 2.0f);
		return pitch;
	}



	/**
	 * 再生速度を設定します。
	 *
	 * @param value 再生速度
	 * @return 制限後の値
	 */
	public static final float setSpeed(float value)
	{
		speed = Utils.clamp(value, 0.5f, 2.0f);
		return speed;
	}



	/**
	 * UtteranceProgressListenerを設定します。
	 *
	 * @param tts TextToSpeechオブジェクト
	 * @param gameObject   コールバックを受け取るオブジェクトの名前
	 * @param errorMethod  コールバックを受け取るエラーメソット
	 * @param startMethod  コールバックを受け取る開始メソット
	 * @param doneMethod   コールバックを受け取る完了メソット
	 * @param stopMethod   コールバックを受け取る停止メソット
	 * @return ステータス（成功の場合は TextToSpeech.SUCCESS）
	 */
	private static final int setUtteranceProgressListener(TextToSpeech tts, final String gameObject,
			final String errorMethod, final String startMethod, final String doneMethod, final String stopMethod)
	{
		// TextToSpeech.ERROR is returned if the call throws.
		int status = TextToSpeech.ERROR;

		try
		{
			// Setting the listener replaces any earlier one, so the method names from the latest
			// startSpeak apply to later utterances.
			status = tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
			{
				/**
				 * 音声再生が停止された時に発生する
				 *
				 * @param utteranceId ID
				 * @param interrupted 中断された場合は true
				 */
				@Override
				public void onStop(String utteranceId, boolean interrupted)
				{
					// Each callback fires only when both the object name and its own method name
					// are non-empty.
					if (!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(stopMethod))
					{
						String message = "onStop";
						// The message is "INTERRUPTED" when speech was cut off in progress,
						// otherwise "onStop".
						if (interrupted)
						{
							message = "INTERRUPTED";
						}
						UnityPlayer.UnitySendMessage(gameObject, stopMethod, message);
					}
				}



				/**
				 * 音声再生開始時に発生する
				 *
				 * @param utteranceId ID
				 */
				@Override
				public void onStart(String utteranceId)
				{
					if (!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(startMethod))
					{
						UnityPlayer.UnitySendMessage(gameObject, startMethod, "onStart");
					}
				}



				/**
				 * 音声再生エラー発生時に発生する
				 *
				 * @param utteranceId ID
				 */
				@Override
				public void onError(String utteranceId)
				{
				}



				/**
				 * 音声再生完了時に発生する
				 *
				 * @param utteranceId ID
				 */
				@Override
				public void onDone(String utteranceId)
				{
					if (!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(doneMethod))
					{
						UnityPlayer.UnitySendMessage(gameObject, doneMethod, "onDone");
					}
				}



				/**
				 * 音声再生エラー発生時に発生する
				 *
				 * @param utteranceId ID
				 * @param status TextToSpeech のエラーコード
				 */
				@Override
				public void onError(String utteranceId, int status)
				{
					if (!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(errorMethod))
					{
						// The fallback string appears only when the code is the generic ERROR or
						// is not in the table.
						String message = AndroidTextToSpeech.getErrorString(status,
								"ERROR_UTTERANCEPROGRESS_LISTENER");

						UnityPlayer.UnitySendMessage(gameObject, errorMethod,
								message + ", status = " + status);
					}
				}
			});
		} catch (Exception ex) {
			status = TextToSpeech.ERROR;
		}
		return status;
	}



	/**
	 * テキストを読み上げます。
	 *
	 * @param text テキスト
	 * @param packageName パッケージ名
	 */
	private static final void speak(String text, String packageName)
	{
		if (mTextToSpeech != null)
		{
			// Rate and pitch are applied before every utterance, so changes made through setSpeed
			// or setPitch reach the engine.
			mTextToSpeech.setSpeechRate(speed);
			mTextToSpeech.setPitch(pitch);

			if (!Utils.isNullOrEmpty(text))
			{
				// QUEUE_FLUSH drops anything still queued; the package name is passed as the
				// utterance ID that the progress callbacks receive.
				mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, packageName);
			}
		}
	}



	/**
	 * 指定された言語コードタグを分割します。
	 *
	 * @param localeTag 言語コードタグ
	 * @return タグの配列
	 */
	static String[] splitLocaleTag(String localeTag)
	{
		if ( Utils.isNullOrEmpty(localeTag) )
		{
			return null;
		}
		// Splits on underscore or hyphen; String.split drops trailing empty parts, so "ja_" gives
		// ["ja"] and "-" gives an empty array.
		String[] tags = localeTag.split("[_\\-]");

		if (tags.length == 1) {
			// A single part is kept unless it is empty.
			tags = Utils.isNullOrEmpty(tags[0]) == false ? tags : null;
		}
		else {
			if (tags.length >= 2)
			{
				// "_JP" splits to ["", "JP"] and is rejected because the language part is empty.
				if ( Utils.isNullOrEmpty(tags[0]) )
				{
					tags = null;
				}
				else
				{
					// An empty second part, as in "ja--JP", keeps only the language: ["ja"].
					tags = Utils.isNullOrEmpty(tags[1]) == false ? tags : new String[]{tags[0]};
				}
			}
			else
			{
				// Zero parts, for example from "_", give null.
				tags = null;
			}
		}
		return tags;
	}



   /**
	* システム言語で音声合成を開始します。
	*
	* @param context コンテキスト
	* @param text テキスト
	* @param gameObject   コールバックを受け取るオブジェクトの名前
	* @param errorMethod  コールバックを受け取るエラーメソット
	* @param startMethod  コールバックを受け取る開始メソット
	* @param doneMethod   コールバックを受け取る完了メソット
	* @param stopMethod   コールバックを受け取る停止メソット
	*/
   public static final void startSpeak(Context context, String text, String gameObject,
		   String errorMethod, String startMethod, String doneMethod, String stopMethod)
   {
	   // A null locale makes onInit choose the system language or English.
	   startSpeak(context, text, null, gameObject, errorMethod, startMethod, doneMethod, stopMethod);
   }



	/**
	 * 指定されたロケールで音声合成を開始します。
	 *
	 * @param context コンテキスト
	 * @param text テキスト
	 * @param locale 言語コードタグ（空の場合はシステム言語）
	 * @param gameObject   コールバックを受け取るオブジェクトの名前
	 * @param errorMethod  コールバックを受け取るエラーメソット
	 * @param startMethod  コールバックを受け取る開始メソット
	 * @param doneMethod   コールバックを受け取る完了メソット
	 * @param stopMethod   コールバックを受け取る停止メソット
	 */
	public static final void startSpeak(final Context context, final String text,
			final String locale, final String gameObject, final String errorMethod,
			final String startMethod, final String doneMethod, final String stopMethod)
	{
		// A new engine is built only when none exists or the previous one failed; the requested
		// locale is applied only on this path.
		if (mTextToSpeech == null || isErrorTextToSpeech)
		{
			// Releases a failed engine before replacing it.
			dispose();
			try
			{
				// The constructor returns before initialisation finishes; onInit runs later with
				// the result, and only then is the text spoken.
				mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener()
				{
					@Override
					public void onInit(int status)
					{
						if (status == TextToSpeech.SUCCESS)
						{
							Locale locale_;

							if (Utils.isNullOrEmpty(locale))
							{
								locale_ = AndroidTextToSpeech.getLanguageAvailable();
							}
							else
							{
								locale_ = AndroidTextToSpeech.convertLocale(locale);
							}
							if (locale_ != null)
							{
								AndroidTextToSpeech.isErrorTextToSpeech = false;
								mTextToSpeech.setLanguage(locale_);

								if (!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(errorMethod))
								{
									// A successful initialisation is also reported to errorMethod,
									// as "SUCCESS_INIT" with the chosen locale.
									UnityPlayer.UnitySendMessage(gameObject, errorMethod,
											"SUCCESS_INIT, status = " + status + ", Locale = " + locale_);
								}
								AndroidTextToSpeech.speak(text, context.getPackageName());
							}
							else
							{
								// The text is not spoken; the flag makes the next startSpeak
								// rebuild the engine.
								AndroidTextToSpeech.isErrorTextToSpeech = true;

								if (!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(errorMethod))
								{
									UnityPlayer.UnitySendMessage(gameObject, errorMethod,
											"ERROR_LOCALE_NOT_AVAILABLE, status = " + status + ", Locale = " + locale_);
								}
							}
						}
						else
						{
							AndroidTextToSpeech.isErrorTextToSpeech = true;
							if (!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(errorMethod))
							{
								String message = AndroidTextToSpeech.getErrorString(status, "ERROR_INIT");
								UnityPlayer.UnitySendMessage(gameObject, errorMethod,
										message + ", status = " + status);
							}
						}
					}
				});
			}
			catch (Exception ex)
			{
				if (!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(errorMethod))
				{
					UnityPlayer.UnitySendMessage(gameObject, errorMethod, "ERROR_INIT");
				}
				// No engine is left behind, so the next call tries construction again.
				mTextToSpeech = null;
				return;
			}
			// The progress listener is registered right after construction, before onInit has run,
			// and only when at least one callback method is named.
			if ( !Utils.isNullOrEmpty(errorMethod) || !Utils.isNullOrEmpty(startMethod) ||
				 !Utils.isNullOrEmpty(doneMethod) ||!Utils.isNullOrEmpty(stopMethod) )
			{
				int status = setUtteranceProgressListener(mTextToSpeech, gameObject,
										errorMethod, startMethod, doneMethod, stopMethod);

				if (status != TextToSpeech.SUCCESS &&
					!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(errorMethod))
				{
					String message = getErrorString(status, "ERROR_UTTERANCEPROGRESS_LISTENER_REGISTER");
					UnityPlayer.UnitySendMessage(gameObject, errorMethod,
							message + ", status = " + status);
				}
			}
		}
		else
		{
			// Cuts off current speech first; speak also flushes the queue.
			AndroidTextToSpeech.stopSpeak();
			if ( !Utils.isNullOrEmpty(errorMethod) || !Utils.isNullOrEmpty(startMethod) ||
				 !Utils.isNullOrEmpty(doneMethod) ||!Utils.isNullOrEmpty(stopMethod) )
			{
				int status = setUtteranceProgressListener(mTextToSpeech, gameObject,
										errorMethod, startMethod, doneMethod, stopMethod);

				if (status != TextToSpeech.SUCCESS &&
					!Utils.isNullOrEmpty(gameObject) && !Utils.isNullOrEmpty(errorMethod))
				{
					String message = getErrorString(status, "ERROR_UTTERANCEPROGRESS_LISTENER_REGISTER");
					UnityPlayer.UnitySendMessage(gameObject, errorMethod,
							message + ", status = " + status);
					// On this path, a listener registration failure ends the call without
					// speaking.
					return;
				}
			}
			// 他のロケールが選択された事は考慮しない
			speak(text, context.getPackageName());
		}
	}



	/**
	 * 音声合成を停止します。
	 */
	public static final void stopSpeak()
	{
		if (mTextToSpeech != null)
		{
			// Does nothing when no engine exists or nothing is being spoken.
			if ( mTextToSpeech.isSpeaking() )
			{
				try
				{
					mTextToSpeech.stop();
				} catch (Exception ex) {
				}
			}
		}
	}
}
