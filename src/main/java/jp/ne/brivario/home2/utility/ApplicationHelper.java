/*
 * Static helpers that launch apps and intents for the home screen and look up resources by name.
 * Most launch paths end in startActivityForIntent, which fills in the data URI and target package
 * and turns any launch failure into a toast. startActivityByApplicationName adds install and
 * validity checks through PackageHelper and can record the launch in the home-screen history.
 * Missing apps are sent to the Google Play page built by gotoPlayStore. Shortcut slots 1 to 6 are
 * stored in the default preferences under keys such as "3_appName", and replaceDefaultApplication
 * rewrites them through fixed old-to-new maps.
 */
package jp.ne.brivario.home2.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.activity.MainActivity;
import jp.ne.brivario.home2.activity.SettingActivity;
import jp.ne.brivario.home2.activity.WebViewActivity;
import jp.ne.brivario.home2.model.LauncherModel;

public class ApplicationHelper {

    /**
     * 指定された名称で文字列マスタのIDを取得する.
     *
     * @param context the context
     * @param name nameID
     * @return the string by id name
     */
    public static String getStringByIdName(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, so the name must exist as a string resource.
        return context.getString(getIdByName(context, name, "string"));
    }

    /**
     * 指定された名称でIDを取得する.
     *
     * @param context the context
     * @param name nameID
     * @return the id by name
     */
    public static Integer getIdByName(Context context, String name) {
        return getIdByName(context, name, "id");
    }
    public static Integer getIdByName(Context context, String name, String type) {
        // This is a lookup by name at runtime that returns 0 when no resource of that type exists
        // in this package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 指定されたIDでIntegerマスタの値を取得する.
     *
     * @param context the context
     * @param id the id
     * @return the integer
     */
    public static Integer getIntegerById(Context context, Integer id) {
        return context.getResources().getInteger(id);
    }

    /**
     * 通話状態を取得する.
     *
     * @return Boolean trueの場合通話中です falseの場合未通話状態
     */
    public static Boolean isCalling(Context context) {
        // Ringing and off-hook both count as calling. Only CALL_STATE_IDLE returns false.
        return (((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Returns three strings. The first two are the same number with dashes removed and its prefix
     * stripped by PhoneNumberHelper, and the third is the confirmation message.
     */
    public static String[] createConfirmDialogText(Context context, String telNumber, String nameText, boolean isSendMail) {
        String [] textList = new String[3];

        // For example, "03-1234-5678" becomes "0312345678" before prefix removal.
        String sendTel = telNumber.replace("-", "");
        textList[0] = PhoneNumberHelper.removePrefixNumberAuto(context, sendTel);
        textList[1] = textList[0];
        // An empty name, or a name that is just the number itself, picks the message without a
        // name so the number is not shown twice.
        if (TextUtils.isEmpty(nameText) ||nameText.equals(textList[1])) {
            textList[2] = String.format(context.getString(R.string.speed_call_message_no_name), PhoneNumberHelper.formatTelNumber(context, textList[1], false));
        } else {
            textList[2] = String.format(context.getString(R.string.speed_call_message), nameText, PhoneNumberHelper.formatTelNumber(context, textList[1], false));
        }

        return textList;
    }

    /**
     * Rewrites stored shortcut names and titles in slots 1 to 6 using the two single-entry maps
     * below.
     */
    public static void replaceApplication(Context context) {
        Map<String, String> mapForName = replaceMapForApplicationName();
        Map<String, String> mapForTitle = replaceMapForApplicationTitle();
        replaceDefaultApplication(context, mapForName, mapForTitle);
    }

    public static void startAllApplication(Context context, String appTitle, String appName) {

        // Two names are handled without PackageHelper: one opens a URL through startYouTube, and
        // the other opens an in-app WebView page.
        if (appName.equals(context.getString(R.string.default_application_catv_name))) {
            String appUrl = context.getString(R.string.default_application_catv_url);
            startYouTube(context, appUrl);
        } else if (appName.equals(context.getString(R.string.default_application_brivario_mypage_name))) {
            // マイページ開く処理
            Intent intent = new Intent();
            intent.setClassName(context, WebViewActivity.class.getCanonicalName());
            String url = context.getString(R.string.default_application_brivario_mypage_url);
            intent.putExtra(WebViewActivity.URL_EXTRA, url);
            startActivityForIntent(context, intent, appName, "");
        } else {
            // 存在しない場合と不正なアプリ場合はデフォルトアプリに起動
            if (!PackageHelper.getInstance(context).isInstalledApplication(context, appName)) {
                startDefaultApplication(context, appName);
            } else {
                startActivityByApplicationName(context, appName, "", "",
                        appTitle, LauncherModel.APPLICATION_HISTORY_ON);
            }
        }
    }

    private static void startDefaultApplication(Context context, String appName) {
        // 各クライアント毎のデフォルトアプリ設定
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // 銀行アプリ
        if (appName.equals(context.getString(R.string.default_application_iyobank_name))) {
            // An empty URL resource means that this build has no web page for the app, so the Play
            // Store page is opened instead.
            if (TextUtils.isEmpty(context.getString(R.string.default_application_iyobank_url))) {
                gotoPlayStore(context, appName);
            } else {
                startActivityForIntent(context, intent, context.getString(R.string.default_application_iyobank_url), "");
            }
        } else if (appName.equals(context.getString(R.string.default_application_ehimebank_name))) {
            // 銀行アプリ
            if (TextUtils.isEmpty(context.getString(R.string.default_application_ehimebank_url))) {
                gotoPlayStore(context, appName);
            } else {
                startActivityForIntent(context, intent, context.getString(R.string.default_application_ehimebank_url), "");
            }
        } else if (appName.equals(context.getString(R.string.default_application_name1)) ||
                appName.equals(context.getString(R.string.default_application_name2)) ||
                appName.equals(context.getString(R.string.default_application_name3))) {

            // ストア関連のアプリはストアアプリから起動
            if (PackageHelper.getInstance(context).isInstalledApplication(context, LauncherModel.STORE_PACKAGE)) {
                // Store-related apps are opened through the store package when it is installed.
                // History is off here, so these launches are not recorded.
                startActivityByApplicationName(context, LauncherModel.STORE_PACKAGE, "", "",
                        "", LauncherModel.APPLICATION_HISTORY_OFF);
            } else {
                gotoPlayStore(context, appName);
            }
        } else {
            gotoPlayStore(context, appName);
        }
    }

    /**
     * Keys are names loaded from string resources. If two of these resources hold the same text,
     * the later put overwrites the earlier icon.
     */
    protected static HashMap<String, Integer> createMapForApplicationIcon(Context context) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put(context.getString(R.string.default_application_iyobank_name), R.drawable.icon_iyobank);
        map.put(context.getString(R.string.default_application_ehimebank_name), R.drawable.icon_ehimebank);
        map.put(context.getString(R.string.default_application_ehimenewspaper_name), R.drawable.icon_ehime_np);
        map.put(context.getString(R.string.default_application_buzzer_name), R.drawable.icon_buzzer);
        map.put(context.getString(R.string.default_application_notification_mail_name), R.drawable.icon_reassure);
        map.put(context.getString(R.string.default_application_brivario_mypage_name), R.drawable.icon_mypage);
        map.put(context.getString(R.string.default_application_brivario_user_page_name), R.drawable.icon_catv);
        map.put(context.getString(R.string.default_application_catv_name), R.drawable.icon_catv);
        map.put(context.getString(R.string.default_application_album_name), R.drawable.icon_album);
        map.put(context.getString(R.string.default_application_freewifi_name), R.mipmap.ic_launcher_freewifi);
        map.put(context.getString(R.string.default_application_name1), R.mipmap.ic_agephone);
        map.put(context.getString(R.string.default_application_name2), R.mipmap.ic_welby);
        map.put(context.getString(R.string.default_application_name3), R.mipmap.ic_launcher_freewifi);
        return map;
    }

    public static Drawable getIcon(Context context , String appName) {
        HashMap<String, Integer> map = createMapForApplicationIcon(context);
        return getIcon(context, map, appName);
    }

    /**
     * Maps one stored shortcut title to its replacement. Titles that are not in the map are left
     * alone.
     */
    protected static Map<String, String> replaceMapForApplicationTitle() {
        Map<String, String> replaceMapForApplicationTitle = new HashMap<String, String>();
        replaceMapForApplicationTitle.put("SMARTalk", "AGEphone");
        return replaceMapForApplicationTitle;
    }

    /**
     * Maps one old package name to LauncherModel.AGE_PHONE_PACKAGE.
     */
    protected static Map<String, String> replaceMapForApplicationName() {
        Map<String, String> replaceMapForApplicationName = new HashMap<String, String>();
        replaceMapForApplicationName.put("jp.co.fusioncom.smartalk.android", LauncherModel.AGE_PHONE_PACKAGE);
        return replaceMapForApplicationName;
    }

    protected static void replaceDefaultApplication(Context context, Map<String, String> mapForAppName,
                                                    Map<String, String> mapForAppTitle) {

        SharedPreferences prefs = AppPrefs.getSharedPreferences(context);
        SharedPreferences.Editor editPrefs = prefs.edit();
        boolean isUpdated = false;

        // For slots 1 to 6, keys such as "1_appName" and "1_appTitle" are checked on their own, so
        // a name can be replaced while its title is kept. An absent key reads as "", which no map
        // contains.
        for (int i = 1; i <= 6; i++) {
            String orgAppName = prefs.getString(i + AppPrefs.APPLICATION_NAME_SUFFIX, "");
            if (mapForAppName.containsKey(orgAppName)) {
                editPrefs.putString(i + AppPrefs.APPLICATION_NAME_SUFFIX, mapForAppName.get(orgAppName));
                isUpdated = true;
            }

            String orgAppTitle = prefs.getString(i + AppPrefs.APPLICATION_TITLE_SUFFIX, "");
            if (mapForAppTitle.containsKey(orgAppTitle)) {
                editPrefs.putString(i + AppPrefs.APPLICATION_TITLE_SUFFIX, mapForAppTitle.get(orgAppTitle));
                isUpdated = true;
            }
        }

        // The commit is synchronous and happens only when at least one value changed, which avoids
        // a disk write on every call.
        if (isUpdated) {
            editPrefs.commit();
        }

    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);

        context.startActivity(intent);
    }


    public static void startAgePhone(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity. Both cases go to the Play Store.
            Intent intent = manager.getLaunchIntentForPackage(LauncherModel.AGE_PHONE_PACKAGE);
            if (intent != null) {
                intent.setPackage(LauncherModel.AGE_PHONE_PACKAGE);
                // CLEAR_TASK together with NEW_TASK restarts the app's task from its launcher
                // activity instead of resuming its last screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } else {
                gotoPlayStore(context, LauncherModel.AGE_PHONE_PACKAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            gotoPlayStore(context, LauncherModel.AGE_PHONE_PACKAGE);
        }
    }

    public static void startAgePhoneWithPhoneNumber(Context context, String tel) {
        // The number is appended to the scheme as is, without encoding, so it should contain only
        // characters that are valid in a URI.
        String schemeString = "agephone://" + tel;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeString));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(LauncherModel.AGE_PHONE_PACKAGE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // If no activity in that package handles the scheme, startActivity throws, and the Play
        // Store page is opened instead.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            gotoPlayStore(context, LauncherModel.AGE_PHONE_PACKAGE);
        }
    }

    public static void startEmergencyDial(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            // The resource must be a flattened component in "package/class" form for
            // unflattenFromString to parse it.
            i.setComponent(ComponentName.unflattenFromString(context
                    .getString(R.string.emergency_dialer_name)));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            e.getStackTrace();
            Toast.makeText(context,
                    context.getString(R.string.no_start_emergency_dialer),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shorthand with an empty package and title, so that any failure dialog shows only the fixed
     * message.
     */
    public static void startActivityByApplicationName(Context context, String appName, String url, boolean isHistory) {
        startActivityByApplicationName(context, appName, url, "", "", isHistory);
    }

    public static void startActivityByApplicationName(Context context, String appName, String url, String pkg, String appTitle, Boolean isHistory) {

        // パッケージ名が不正の場合
        if (TextUtils.isEmpty(PackageHelper.getPackageName(context, appName))) {
            // A name that PackageHelper cannot resolve to a package is ignored silently, with no
            // dialog or toast.
            return;
        }

        // This launch intent is used unless PackageHelper supplies a specific activity class
        // below.
        Intent intent = PackageHelper.getInstance(context).getLaunchIntentForPackage(PackageHelper.getPackageName(context, appName));

        // Not-installed and installed-but-invalid apps each get a one-button dialog that starts
        // with appTitle.
        if (!PackageHelper.getInstance(context).isInstalledApplication(context, PackageHelper.getPackageName(context, appName))) {
            // アプリがインストールされていません
            showMessageDialog(context, appTitle + "  " + context.getString(R.string.uninstalled_mail_application));
        } else {
            PackageHelper packageHelper = PackageHelper.getInstance(context);
            if (packageHelper.isValidApplication(PackageHelper.getPackageName(context, appName))) {
                // メール機能考慮
                if (!TextUtils.isEmpty(PackageHelper.getName(context, appName))) {
                    // クラス名を指定して起動する
                    intent = new Intent(Intent.ACTION_MAIN);
                    // An explicit MAIN/LAUNCHER intent for the named class lets an app with
                    // several launcher entries open the intended one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClassName(PackageHelper.getPackageName(context, appName), PackageHelper.getName(context, appName));
                }
                // The url and pkg arguments, when not empty, are applied to whichever intent was
                // chosen.
                startActivityForIntent(context, intent, url, pkg);
                // Auto-unboxing means that isHistory must not be null. Callers pass the
                // LauncherModel history constants.
                if (isHistory) {
                    // ホーム画面のアプリケーション履歴に登録する
                    InformationHelper.saveApplicationHistory(context, appName, appTitle);
                }

            } else {
                showMessageDialog(context, appTitle + "  " + context.getString(R.string.unavailable_mail_application));
            }
        }
    }

    private static void showMessageDialog(Context context, String message) {
        DialogFragmentHelper.showDialog(context, DialogFragmentHelper.createMessageDialog(context, message, "OK"));

    }

    /**
     * Unlike startApplication, a missing app only shows a toast and never opens the store.
     */
    public static void startApplicationNotOpenedGooglePlay(Context context, String appTitle, String appName) {

        if (PackageHelper.getInstance(context).isInstalledApplication(context, appName)) {
            startActivityByApplicationName(context, appName, "", "", appTitle, LauncherModel.APPLICATION_HISTORY_ON);
        } else {
            InformationHelper.showToast(context, context.getString(R.string.start_application_error_message));
        }
    }

    public static void startYouTube(Context context, String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The intent is limited to the YouTube package only when it is installed and valid.
        // Otherwise the URL is left to any app that can view it.
        if (PackageHelper.getInstance(context).isInstalledApplication(context, context.getString(R.string.youtube_application_name))) {
            PackageHelper packageHelper = PackageHelper.getInstance(context);
            if (packageHelper.isValidApplication(context.getString(R.string.youtube_application_name))) {
                startActivityForIntent(context, intent, url, context.getString(R.string.youtube_application_name));
            } else {
                startActivityForIntent(context, intent, url, "");
            }
        } else {
            startActivityForIntent(context, intent, url, "");
        }
    }

    public static void startApplication(Context context, String appTitle, String appName) {
        if (PackageHelper.getInstance(context).isInstalledApplication(context, appName)) {
            startActivityByApplicationName(context, appName, "", "", appTitle, LauncherModel.APPLICATION_HISTORY_ON);
        } else {
            gotoPlayStore(context, appName);
        }
    }

    public static void gotoPlayStore(Context context, String appName) {
        // GooglePlayのアプリページを開く
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL is the Play Store prefix resource, followed by the package name that
        // PackageHelper resolves for appName and a parameter for the Japanese-language page.
        String url = context.getString(R.string.googleplay_application_url)
                + PackageHelper.getPackageName(context, appName) + "&hl=ja";
        // Restricting the intent to the Play Store package means that, without that app,
        // startActivityForIntent shows its error toast.
        ApplicationHelper.startActivityForIntent(context, intent, url, context.getString(R.string.googleplay_application_name));
    }

    public static void startActivityForIntent(Context context, Intent intent) {
        startActivityForIntent(context, intent, "", "");
    }

    public static void startActivityForIntent(Context context, Intent intent, String url, String packageName) {

        try {
            // setData replaces any data already on the intent. Empty url or packageName values
            // leave the intent as it was.
            if (!TextUtils.isEmpty(url)) {
                intent.setData(Uri.parse(url));
            }

            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }

            // 本体カメラ対応
            if (intent.getExtras() == null && android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(intent.getAction())) {
                // This boolean extra is added only for the still-image camera action and only when
                // the intent carries no other extras, so extras that the caller set are left
                // alone.
                intent.putExtra("jp.co.sharp.android.camera.EXTRA_SAFE_LAUNCH", true);
            }

            context.startActivity(intent);

        } catch (Exception e) {
            // Resets the launch flag on MainActivity so that a failed launch does not leave it
            // marked as in progress.
            MainActivity.isApplicationStart = false;
            InformationHelper.showToast(context, context.getString(R.string.application_start_err));
        }
    }

    public static void startSelfHomeActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    public static String getFacebookUrl(Context context, String appName) {
        return context.getString(R.string.facebook_page_url);
    }

    protected static Drawable getIcon(Context context, HashMap<String, Integer> map, String appName) {
        if (!TextUtils.isEmpty(appName)) {

            // インストールされているアプリのアイコン情報、対象外アプリの場合はnullが返却される
            if(PackageHelper.getInstance(context).getIcon(context, appName) != null) {
                // PackageHelper returns null for apps outside its scope, and in that case the
                // bundled icon map is used instead.
                return PackageHelper.getInstance(context).getIcon(context, appName);
            }
        }

        // An empty name, or a name that is not in the map, falls through to the generic no-name
        // icon, so the result is never null for a known resource.
        if (!TextUtils.isEmpty(appName) && map.containsKey(appName)) {
            return ContextCompat.getDrawable(context, map.get(appName));

        } else {
            return ContextCompat.getDrawable(context, R.drawable.icon_noname);
        }
    }

    protected static void setVisibleModeSettingForm(SettingActivity context, int viewId, int mode) {
        // Does nothing when the activity is null or the view id is not in its layout, so forms
        // that lack the view are skipped.
        if (context != null && context.findViewById(viewId) != null) {
            context.findViewById(viewId).setVisibility(mode);
        }
    }

    public static int getTapActionLayer() {
            return R.xml.frame;
        }
}
