/*
 * At launch, fills the package-named prefs from the old per-activity pref files, but only when the
 * package file is empty. It then writes the VIEW intent's URI there under URLScheme, starts the
 * player activity with this intent's extras, and finishes.
 */
package com.calvotor.yts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/**
 * Launch activity that migrates prefs, saves an incoming link, starts the player activity and then
 * closes itself.
 */
public class YTSAppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();
		String action = intent.getAction();

		super.onCreate(savedInstanceState);

		// 端末上で使われる可能性のあるActivityクラスの名前一覧
		String[] activityClassNames = { "com.calvotor.yts.UnityPlayerActivity", "com.calvotor.yts.UnityPlayerNativeActivity", };
		// PrefsをすべてActivityクラスから抜き出して追加
		copyPlayerPrefs(this, activityClassNames);

		// Saved after copyPlayerPrefs, which copies nothing once the package prefs hold URLScheme.
		if (action.equals(Intent.ACTION_VIEW)) {
			// The full URI string is stored, not just its scheme.
			Uri uri = intent.getData();
			SaveToUnityPrefs(uri.toString());
		}

		// 実際に使うActivityをクラス名から解決する
		boolean useNativeKeyboard = false;
		Class<?> playerActivity;
		try {
			// useNativeKeyboard is fixed false, so index 0 always picks UnityPlayerActivity.
			playerActivity = Class.forName(activityClassNames[useNativeKeyboard ? 1 : 0]);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			finish();
			return; // 適切なクラスが見つからなかったので終了する
		}

		// 実際に使うActivityに切り替えるためのIntentを作成
		Intent newAct = new Intent(this, playerActivity);
		try {
			// Hides the transition so the hand-off from this short-lived activity isn't seen.
			newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// intentからextrasを取り出してnewActにも持たせる
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				newAct.putExtras(extras);
			}
			// 上で作成したIntentを使ってActivityを起動
			startActivity(newAct);
		} finally {
			// In finally so this activity closes even if startActivity throws.
			finish();
		}
	}

	/**
	 * 指定した名前空間に存在するPrefs（int, float, String）を、Unityが参照するPrefsにコピーする。Prefsがすでに存在すると何もしない。
	 * すでに存在するPrefsは上書きされない。
	 *
	 * @param context
	 *            コンテキスト。
	 * @param nameSpaces
	 *            コピー元の Prefs の名前空間（Activity クラスの名前とする。）クラス名と完全一致
	 */
	protected static void copyPlayerPrefs(Context context, String[] nameSpaces) {
		// Package-named file; any entry in it, of any type, skips the whole copy.
		SharedPreferences newPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		Map<String, ?> map = newPref.getAll();

		// 既に存在する場合は何もしない。
		if (!map.isEmpty())
			return;

		// One editor serves all namespaces, so a key present in both old files ends with the value
		// from the later name in the array.
		SharedPreferences.Editor newEdit = newPref.edit();
		// コピー開始
		for (String oldNameSpace : nameSpaces) {
			SharedPreferences oldPref = context.getSharedPreferences(oldNameSpace, Context.MODE_PRIVATE);
			map = oldPref.getAll();

			if (map.isEmpty())
				continue;

			for (Map.Entry<String, ?> entry : map.entrySet()) {
				Object v = entry.getValue();
				// Exact class checks; Boolean, Long and string-set values are not copied.
				if (v.getClass() == Integer.class) {
					newEdit.putInt(entry.getKey(), (Integer) v);
					continue;
				}
				if (v.getClass() == Float.class) {
					newEdit.putFloat(entry.getKey(), (Float) v);
					continue;
				}
				if (v.getClass() == String.class) {
					newEdit.putString(entry.getKey(), (String) v);
					continue;
				}
			}

			// Commits once per namespace; a namespace with no entries commits nothing.
			newEdit.commit();
		}
	}

	/**
	 * Unity側でURLSchemeを取得するためにPlayerPrefsに保存する
	 */
	private void SaveToUnityPrefs(String scheme) {
		Context context = getApplicationContext();
		SharedPreferences sPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putString("URLScheme", scheme);
		// commit writes synchronously, so the value is stored before onCreate goes on to start the
		// player activity.
		editor.commit();
	}
}
