/*
 * Supplies theme resources as a map keyed by the string constants below. getBackgroundResourceId
 * rebuilds that map on each call from the stored theme code, with drawable resource ids under most
 * keys and ARGB colors under the text-color keys. setBackground prefers a user image path stored
 * in AppPrefs over the given resource. isShowDivider derives divider visibility from the stored
 * application background setting. Time-text fonts come from typefaces held on HomeApplication, not
 * from the map.
 */
package jp.ne.brivario.home2.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import jp.ne.brivario.home2.HomeApplication;
import jp.ne.brivario.home2.R;

/**
 * テーマ管理ヘルパークラス
 */

public class ThemeHelper {

    /**テーマリソースのキー*/
    public static final String BACKGROUND = "background";
    /**
     * Each key names one entry of the getBackgroundResourceId map. Keys ending in TEXT_COLOR hold
     * color values, DIVIDER_IMAGE holds 0, and the rest hold drawable resource ids.
     */
    public static final String SETTING_BACKGROUND_OFF = "setting_background_off";
    public static final String SETTING_BACKGROUND_ON = "setting_background_on";
    public static final String SETTING_ICON = "setting_icon";
    public static final String SETTING_TEXT_COLOR = "setting_text_color";
    public static final String DIAL_BACKGROUND = "dial_background";
    public static final String DIAL_ICON = "dial_icon";
    public static final String DIAL_TEXT_COLOR = "dial_text_color";
    public static final String SPEED_DIAL_BACKGROUND = "speed_dial_background";
    /**
     * Constants ending in an underscore are not map keys themselves; numbered keys are built by
     * appending an index, e.g. this plus 2 gives "speed_dial_background_setting_2".
     */
    public static final String SPEED_DIAL_BACKGROUND_SETTING_ = "speed_dial_background_setting_";
    public static final String SPEED_DIAL_BACKGROUND_SETTING_1 = SPEED_DIAL_BACKGROUND_SETTING_ + 1;
    public static final String SPEED_DIAL_BACKGROUND_SETTING_2 = SPEED_DIAL_BACKGROUND_SETTING_ + 2;
    public static final String SPEED_DIAL_BACKGROUND_SETTING_3 = SPEED_DIAL_BACKGROUND_SETTING_ + 3;
    public static final String SPEED_DIAL_TEXT_COLOR = "speed_dial_text_color";
    public static final String SPEED_DIAL_IMAGE_ON = "speed_dial_image_on";
    public static final String SPEED_DIAL_IMAGE_OFF = "speed_dial_image_off";
    /**
     * getApplicationBackground and getSettingApplicationBackground build the same strings from
     * their index, so only indexes 1 to 6 find an entry.
     */
    public static final String APPLICATION_BACKGROUND_ = "application_background_";
    public static final String APPLICATION_BACKGROUND_1 = APPLICATION_BACKGROUND_ + 1;
    public static final String APPLICATION_BACKGROUND_2 = APPLICATION_BACKGROUND_ + 2;
    public static final String APPLICATION_BACKGROUND_3 = APPLICATION_BACKGROUND_ + 3;
    public static final String APPLICATION_BACKGROUND_4 = APPLICATION_BACKGROUND_ + 4;
    public static final String APPLICATION_BACKGROUND_5 = APPLICATION_BACKGROUND_ + 5;
    public static final String APPLICATION_BACKGROUND_6 = APPLICATION_BACKGROUND_ + 6;
    public static final String APPLICATION_BACKGROUND_SETTING_ = "application_background_setting_";
    public static final String APPLICATION_BACKGROUND_SETTING_1 = APPLICATION_BACKGROUND_SETTING_ + 1;
    public static final String APPLICATION_BACKGROUND_SETTING_2 = APPLICATION_BACKGROUND_SETTING_ + 2;
    public static final String APPLICATION_BACKGROUND_SETTING_3 = APPLICATION_BACKGROUND_SETTING_ + 3;
    public static final String APPLICATION_BACKGROUND_SETTING_4 = APPLICATION_BACKGROUND_SETTING_ + 4;
    public static final String APPLICATION_BACKGROUND_SETTING_5 = APPLICATION_BACKGROUND_SETTING_ + 5;
    public static final String APPLICATION_BACKGROUND_SETTING_6 = APPLICATION_BACKGROUND_SETTING_ + 6;
    public static final String APPLICATION_TEXT_COLOR = "application_text_color";
    public static final String MAIL_ICON_BACKGROUND = "mail_icon_background";
    public static final String MAIL_ICON = "mail_icon";
    public static final String FOOTER_BUTTON_TEXT_COLOR = "footer_button_text_color";
    /**
     * These three font keys appear only in the map returned by getTimeTextFont.
     */
    public static final String MTLMR3M_FONT = "mtlmr3m_font";
    public static final String ROBOTO_LIGHT_FONT = "roboto_light_font";
    public static final String ROBOTO_MEDIUM_FONT = "roboto_medium_font";
    public static final String INTERNET_ICON_BACKGROUND = "internet_icon_background";
    public static final String INTERNET_ICON = "internet_icon";
    public static final String CAMERA_ICON_BACKGROUND = "camera_icon_background";
    public static final String CAMERA_ICON = "camera_icon";
    public static final String APP_LIST_ICON_BACKGROUND = "app_list_icon_background";
    public static final String APP_LIST_ICON = "app_list_icon";
    public static final String DIVIDER_IMAGE = "divider_image";

    /**
     * 背景画像を取得する
     * @param context コンテキスト
     * @return 背景のDrawable
     */
    public static Drawable getBackgroundResource(Context context) {
        // This is the bundled background drawable; a stored background image path is applied only
        // by setBackground.
        return ContextCompat.getDrawable(context, R.drawable.background);
    }

    /**
     * サムネイル用の背景画像を取得する
     *
     * @param context コンテキスト
     * @param parent 対象のView
     * @return 背景のDrawable
     */
    public static Drawable getThumbnailResource(Context context, View parent) {
        // Resolves the same drawable as getBackgroundResource.
        return ContextCompat.getDrawable(context, R.drawable.background);
    }

    /**
     * 区切り線を表示するかどうか判断する
     * @param context コンテキスト
     * @param index 位置
     * @return true:区切り線を表示する、false:表示しない
     */
    public static boolean isShowDivider(Context context, int index) {
        // Dividers show only when no background image path is stored and the application
        // background setting is non-zero.
        SharedPreferences pref = AppPrefs.getSharedPreferences(context);
        //背景画像が未設定で、アプリ背景が設定されているか判定
        if (TextUtils.isEmpty(pref.getString(AppPrefs.BACKGROUND_IMAGE_PATH, null))
                && pref.getInt(AppPrefs.HOME_APPLICATION_BACKGROUND, 0) !=0) {
            int cnt = pref.getInt(AppPrefs.HOME_APPLICATION_BACKGROUND, -1);
            //設定値を3で割った余りで表示する位置を決める
            switch (cnt % 3) {
                // A setting of 3 or 6 shows every divider, 4 shows them from index 3, and 5 from
                // index 2. A negative setting gives a negative remainder, falls to default and
                // shows none.
                case 0:
                    return true;
                case 1:
                    return index > 2;
                case 2:
                    return index > 1;
                default:
                    break;
            }
        }
        //それ以外は区切り線を表示しない
        return false;
    }

    /**
     * 時計表示用のフォントを取得する
     * @return キー別のフォント
     */
    public static Map<String, Typeface> getTimeTextFont() {
        // A new map on each call, holding whatever the HomeApplication fields refer to at that
        // moment.
        Map<String, Typeface> map = new HashMap<>();
        map.put(ROBOTO_MEDIUM_FONT, HomeApplication.mRobotoMedium);
        map.put(ROBOTO_LIGHT_FONT, HomeApplication.mRobotoLight);
        map.put(MTLMR3M_FONT, HomeApplication.mMTLmr3);
        return map;
    }

    /**
     * 背景を設定する。背景画像が設定されていればそれを使う
     * @param context コンテキスト
     * @param view 対象のView
     * @param resourceId 背景のリソースID
     */
    public static void setBackground(Context context, View view, int resourceId) {
        SharedPreferences pref = AppPrefs.getSharedPreferences(context);
        String backgroundPath = pref.getString(AppPrefs.BACKGROUND_IMAGE_PATH, null);
        // A missing or empty path uses the given resource.
        if (TextUtils.isEmpty(backgroundPath)) {
            view.setBackgroundResource(resourceId);
        } else {
            // createFromPath returns null when the file cannot be read or decoded, e.g. after it
            // was deleted.
            Drawable background = Drawable.createFromPath(backgroundPath);
            // 保存済みのパスから読み込めなかった場合は設定を削除する
            if (background != null) {
                view.setBackground(background);
            } else {
                // commit writes synchronously, so the stale path is gone before the fallback is
                // applied, and later calls skip the failing decode.
                pref.edit().remove(AppPrefs.BACKGROUND_IMAGE_PATH).commit();
                view.setBackgroundResource(resourceId);
            }
        }
    }

    /**
     * アプリケーション背景のリソースIDを取得する
     * @param context コンテキスト
     * @param index 番号(1~6)
     * @return リソースID
     */
    public static int getApplicationBackground(Context context, int index) {
        // An index outside 1 to 6 has no key, so map.get returns null and unboxing to int throws
        // NullPointerException.
        Map<String, Integer> map = getBackgroundResourceId(context);
        return map.get(APPLICATION_BACKGROUND_ + index);
    }

    /**
     * 設定画面用のアプリケーション背景のリソースIDを取得する
     * @param context コンテキスト
     * @param index 番号(1~6)
     * @return リソースID
     */
    public static int getSettingApplicationBackground(Context context, int index) {
        // The whole map is rebuilt and the preferences read again on each lookup; the same index
        // rule as getApplicationBackground applies.
        Map<String, Integer> map = getBackgroundResourceId(context);
        return map.get(APPLICATION_BACKGROUND_SETTING_ + index);
    }

    /**
     * テーマコードに応じたリソースIDと色の一覧を取得する
     *
     * @param context コンテキスト
     * @return キー別のリソースIDと色
     */
    public static Map<String, Integer> getBackgroundResourceId(Context context) {
        SharedPreferences pref = AppPrefs.getSharedPreferences(context);
        // A missing theme code falls back to THEME_CODE_NORMAL. Only THEME_CODE_TRIAL changes any
        // value below, and every other code gets the normal set.
        int themeCode = pref.getInt(AppPrefs.THEME_CODE, AppPrefs.THEME_CODE_NORMAL);
        Map<String, Integer> map = new HashMap<String, Integer>();

        // 背景
        map.put(BACKGROUND, R.drawable.background);
        // 設定ボタン
        map.put(SETTING_BACKGROUND_OFF, R.drawable.bg_setting);
        map.put(SETTING_BACKGROUND_ON, R.drawable.bg_back);
        map.put(SETTING_ICON, R.drawable.icon_setting);
        // Color.WHITE is an ARGB color int, not a resource id, so callers must treat text-color
        // entries as colors.
        map.put(SETTING_TEXT_COLOR, Color.WHITE);
        // ダイヤルボタン
        int id = (themeCode == AppPrefs.THEME_CODE_TRIAL) ? R.drawable.call_button_trial : R.drawable.call_button;
        map.put(DIAL_BACKGROUND, id);
        map.put(DIAL_ICON, R.drawable.phone_big);
        map.put(DIAL_TEXT_COLOR, Color.WHITE);
        // スピードダイヤル背景
        id = (themeCode == AppPrefs.THEME_CODE_TRIAL) ? R.drawable.call_button_background_trial : R.drawable.call_button_background;
        map.put(SPEED_DIAL_BACKGROUND, id);
        // スピードダイヤル設定画面の背景
        id = (themeCode == AppPrefs.THEME_CODE_TRIAL) ? R.drawable.call_button_trial : R.drawable.call_button;
        // The three speed-dial setting backgrounds reuse the dial button drawable chosen for the
        // theme.
        map.put(SPEED_DIAL_BACKGROUND_SETTING_1, id);
        map.put(SPEED_DIAL_BACKGROUND_SETTING_2, id);
        map.put(SPEED_DIAL_BACKGROUND_SETTING_3, id);
        map.put(SPEED_DIAL_TEXT_COLOR, Color.WHITE);
        // スピードダイヤル画像
        if (themeCode == AppPrefs.THEME_CODE_TRIAL) { // Trial
            map.put(SPEED_DIAL_IMAGE_ON, R.drawable.call_button_background_trial);
            map.put(SPEED_DIAL_IMAGE_OFF, R.drawable.phone_small_off);
        } else {
            map.put(SPEED_DIAL_IMAGE_ON, R.drawable.call_button_background);
            map.put(SPEED_DIAL_IMAGE_OFF, R.drawable.phone_small_off);
        }
        // アプリケーション背景
        id = R.drawable.bg_app;
        // All six application backgrounds share bg_app; only the settings variants below differ
        // per index.
        map.put(APPLICATION_BACKGROUND_1, id);
        map.put(APPLICATION_BACKGROUND_2, id);
        map.put(APPLICATION_BACKGROUND_3, id);
        map.put(APPLICATION_BACKGROUND_4, id);
        map.put(APPLICATION_BACKGROUND_5, id);
        map.put(APPLICATION_BACKGROUND_6, id);
        // 設定画面のアプリケーション背景
        map.put(APPLICATION_BACKGROUND_SETTING_1, R.drawable.bg_app_setting1);
        map.put(APPLICATION_BACKGROUND_SETTING_2, R.drawable.bg_app_setting2);
        map.put(APPLICATION_BACKGROUND_SETTING_3, R.drawable.bg_app_setting3);
        map.put(APPLICATION_BACKGROUND_SETTING_4, R.drawable.bg_app_setting4);
        map.put(APPLICATION_BACKGROUND_SETTING_5, R.drawable.bg_app_setting5);
        map.put(APPLICATION_BACKGROUND_SETTING_6, R.drawable.bg_app_setting6);
        map.put(APPLICATION_TEXT_COLOR, Color.WHITE);
        // メールアイコン
        map.put(MAIL_ICON_BACKGROUND, R.drawable.bg_mail);
        map.put(MAIL_ICON, R.drawable.icon_mail);
        // フッターボタンの文字色
        map.put(FOOTER_BUTTON_TEXT_COLOR, Color.WHITE);
        // インターネットアイコン
        map.put(INTERNET_ICON_BACKGROUND, R.drawable.bg_internet);
        map.put(INTERNET_ICON, R.drawable.icon_internet);
        // カメラアイコン
        map.put(CAMERA_ICON_BACKGROUND, R.drawable.bg_camera);
        map.put(CAMERA_ICON, R.drawable.icon_camera);
        // アプリ一覧アイコン
        map.put(APP_LIST_ICON_BACKGROUND, R.drawable.bg_app_list);
        map.put(APP_LIST_ICON, R.drawable.icon_app_list);

        // 区切り線画像
        map.put(DIVIDER_IMAGE, 0);

        return map;
    }

    public static int getTimeTextColor() {
        // Opaque black in ARGB, the same value as Color.BLACK, whatever the theme code.
        return 0xFF000000;
    }

    public static int getTapActionLayer() {
        // An XML resource id, not a drawable, and the same for every theme.
        return R.xml.frame;
    }


}
