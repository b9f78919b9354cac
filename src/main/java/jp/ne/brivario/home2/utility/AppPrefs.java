/*
 * Holds the key names and fixed values used with the app's default SharedPreferences, along with
 * an accessor for that preferences file and a reader for the dial-app setting. Every caller of
 * getSharedPreferences gets the same file, so all keys here share one namespace. Callers append
 * the suffix constants to a slot number, which gives keys such as "2_appName".
 */
package jp.ne.brivario.home2.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

    /**
     * 背景画像 SharedPreferences KEY.
     */
    public static final String BACKGROUND_IMAGE_PATH = "backgroundImagePath";

    /**
     * Holds the key name only. The stored value's type is decided by whichever code writes it.
     */
    public static final String KEY_LAST_STORE_UPDATE = "last_store_update";

    /**
     * Key dial app.
     */
    public static final String KEY_DIAL_APP = "dial_app";

    /**
     * 電話と融合 Setting key.
     */
    public static final String KEY_FUSION_SETTING = "advanced_setting_fusion_radio_button";

    /**
     * 加入者網接続先接頭辞 Setting key.
     */
    public static final String KEY_NET_URL = "advanced_setting_internet_base_url";

    public static final String KEY_DIAL_PREFIX = "dial_prefix";

    /**
     * 最後に記録したバージョン名 Setting key (VersionUpHelper).
     */
    public static final String KEY_VERSION_NAME = "version_name";

    /**
     * The values stored under KEY_DIAL_APP and returned by getDialApp.
     */
    public static final int DIAL_APP_DEFAULT = 0;
    public static final int DIAL_APP_IN_APP = 1;

    /**
     * SendMail reads this key to get the display name for the From header.
     */
    public static final String SENDER_EDIT_TEXT = "sender_edit_text";

    public static SharedPreferences getSharedPreferences(Context context) {
        // getDefaultSharedPreferences returns the process-wide file named after the package with a
        // "_preferences" suffix, so writes through any caller are seen by all.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * ダイアルとの電話アプリ.
     *
     * @param pref the pref
     * @return the dial app
     */
    public static int getDialApp(SharedPreferences pref) {
        // The -1 default marks the key as absent. A stored value is returned unchanged even if it
        // is neither 0 nor 1, and getInt throws ClassCastException if the key holds a non-int.
        int i = pref.getInt(KEY_DIAL_APP, -1);
        if (i == -1) {
            // When no dial-app choice is stored, the fusion radio setting decides instead.
            i = pref.getInt(KEY_FUSION_SETTING, -1);
            // With neither key stored, the in-app dialer is the default.
            if (i == -1) {
                return DIAL_APP_IN_APP;
            } else if (i == DIAL_APP_IN_APP) {
                // A fusion value of 1 maps to the in-app dialer.
                return DIAL_APP_IN_APP;
            } else {
                // Any other fusion value, for example 0, maps to DIAL_APP_DEFAULT.
                return DIAL_APP_DEFAULT;
            }
        }
        return i;
    }


    /**
     * ホームアプリケーションSharedPreferences_背景
     */
    public static final String HOME_APPLICATION_BACKGROUND = "home_application_background";

    /**
     * ホームアプリケーションSharedPreferences_アプリケーションメール_名
     */
    public static final String EMAIL_APPLICATION_NAME = "emailApplicationName";

    /**
     * ホームアプリケーションSharedPreferences_アプリケーションメール_タイトル
     */
    public static final String EMAIL_APPLICATION_TITLE = "emailApplicationTitle";

    /**
     * ホームアプリケーションSharedPreferences_アプリケーション_接尾辞_名
     */
    public static final String APPLICATION_NAME_SUFFIX = "_appName";

    /**
     * ホームアプリケーションSharedPreferences_アプリケーション_接尾辞_タイトル
     */
    public static final String APPLICATION_TITLE_SUFFIX = "_appTitle";

    /**
     * ホームアプリケーションSharedPreferences_アプリケーション名称_接尾辞_名
     */
    public static final String USE_APPLICATION_NAME_SUFFIX = "_useApplicationName";

    /**
     * ホームアプリケーションSharedPreferences_アプリケーションタイトル_接尾辞_名
     */
    public static final String USE_APPLICATION_TITLE_SUFFIX = "_useApplicationTitle";

    /**
     * ホームアプリケーション　テーマコード 代替コード 通常
     */
    public static final int THEME_CODE_NORMAL = 0;

    /**
     * ホームアプリケーション　テーマコード 代替コード お試し版
     */
    public static final int THEME_CODE_TRIAL = 2;

    /**
     * ホームアプリケーションSharedPreferences テーマコード キー
     */
    public static final String THEME_CODE = "theme_code";

    /**
     * ホームアプリケーションSharedPreferences スピードダイヤル 接尾辞_名
     */
    public static final String SPEEDDIAL_NAME_SUFFIX = "_name";

    /**
     * ホームアプリケーションSharedPreferences スピードダイヤル 接尾辞_電話番号
     */
    public static final String SPEEDDIAL_NUMBER_SUFFIX = "_tel";

    /**
     * ホームアプリケーションSharedPreferences_アプリケーション履歴の最大数
     */
    public static final int APPLICATION_HISTORY_MAX_NUMBER = 5;

    /**
     * ホームアプリケーションSharedPreferences_アプリケーション変更有無 キー
     */
    public static final String IS_CHANGE_APP = "isCangeApp";

    /**
     * ホームアプリケーションSharedPreferences_天気コード キー
     */
    public static final String WEATHER_CODE = "weather_code";

    /**
     * ホームアプリケーションSharedPreferences_天気コード 未取得状態デフォルト値
     */
    public static final int DEFAULT_WEATHER_CODE = 0;
}
