/*
 * Tracks app updates through one stored version name. versionUp seeds the value on first run,
 * isVersionUp compares the stored value with the running version from InformationHelper, and
 * setCurrentVersion overwrites it once the caller has handled an update.
 */
package jp.ne.brivario.home2.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jp.ne.brivario.home2.model.LauncherAppState;

/**
 * バージョンアップ判定ヘルパークラス
 * The last recorded version name is kept under AppPrefs.KEY_VERSION_NAME.
 */
public class VersionUpHelper {

    /**
     * バージョンアップ時の処理.
     * Records the running version when none is stored yet, so a fresh install shows no update
     * notice. Uses the context LauncherAppState holds, so setApplicationContext must come first.
     */
    public static void versionUp() {
        Context context = LauncherAppState.getInstance().getContext();
        // The key is checked with contains rather than for a value, so an existing record is never
        // overwritten here, even an old version name.
        if (!AppPrefs.getSharedPreferences(context).contains(AppPrefs.KEY_VERSION_NAME)) {
            setCurrentVersion(context);
        }
    }

    /**
     * 記録済みのバージョンと実行中のバージョンが異なるか判定する.
     *
     * @param context 文脈
     * @return バージョンアップ後の初回起動の場合true
     */
    public static boolean isVersionUp(Context context) {
        String stored = AppPrefs.getSharedPreferences(context).getString(AppPrefs.KEY_VERSION_NAME, null);
        // TextUtils.equals accepts nulls, so with nothing stored the result is true unless
        // getVersionName also returns null.
        return !TextUtils.equals(stored, InformationHelper.getVersionName(context));
    }

    /**
     * 実行中のバージョンを記録する.
     *
     * @param context 文脈
     */
    public static void setCurrentVersion(Context context) {
        SharedPreferences.Editor editor = AppPrefs.getSharedPreferences(context).edit();
        editor.putString(AppPrefs.KEY_VERSION_NAME, InformationHelper.getVersionName(context));
        // commit writes synchronously, so the new version is saved before the method returns.
        editor.commit();
    }
}
