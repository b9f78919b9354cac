/*
 * Wraps one PackageManager, held in static fields, to list launchable activities by intent
 * category, split names of the form package + divider + class into their parts, load icons and
 * labels, and start apps. startApplication is the entry point: it compares the given name with
 * built-in names from string resources and routes to the gallery, calculator, contacts, calendar,
 * reassurance mail, bookmark, user page or a generic launch. The reassurance mail flow reads
 * recipients and templates from shared preferences through createList, then chains an address list
 * dialog, a template list dialog and a confirm dialog before SendMail sends and its listener
 * reports the result. isInstalledApplication reads the static manager directly, so getInstance or
 * getIcon must have run first.
 */
package jp.ne.brivario.home2.utility;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.sun.mail.smtp.SMTPSendFailedException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.activity.BaseActivity;
import jp.ne.brivario.home2.activity.ReassureSettingActivity;
import jp.ne.brivario.home2.activity.WebViewActivity;
import jp.ne.brivario.home2.fragment.BaseDialogFragment;
import jp.ne.brivario.home2.fragment.ListDialogFragment;
import jp.ne.brivario.home2.fragment.OneButtonDialogFragment;
import jp.ne.brivario.home2.fragment.ProgressDialogFragment;
import jp.ne.brivario.home2.fragment.TwoButtonDialogFragment;
import jp.ne.brivario.home2.model.LauncherModel;
import jp.ne.brivario.home2.task.SendMail;

/**
 * 端末のアプリケーション関連の操作ヘルバークラス.
 */
public class PackageHelper {
    /**
     * PackageHelperのインスタンス.
     */
    private static PackageHelper mInstance;
    /**
     * PackageManager.
     */
    private static PackageManager mPackageManager;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    private PackageHelper(final Context context) {
        // The manager is static, but getInstance builds only one instance, so the manager from the
        // first context passed in is the one kept in the static field.
        mPackageManager = context.getPackageManager();
    }

    /**
     * PackageHelperインスタンスを取得する.
     *
     * @param context コンテキスト
     * @return PackageHelperのインスタンス
     */
    public static PackageHelper getInstance(Context context) {
        // Lazy singleton: the context given on later calls is ignored, because only the first call
        // reaches the constructor.
        if (mInstance == null) {
            mInstance = new PackageHelper(context);
        }
        return mInstance;
    }

    /**
     * アプリケーション一覧を取得する.
     *
     * @return アプリケーション一覧
     */
    public List<ResolveInfo> getApplicationList() {
        // ACTION_MAIN plus CATEGORY_LAUNCHER matches the activities a home screen shows as app
        // entries.
        return getApplicationList(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * ホームアプリケーション一覧を取得する.
     *
     * @return ホームアプリケーション一覧
     */
    public List<ResolveInfo> getHomeApplicationList() {
        return getApplicationList(Intent.CATEGORY_HOME);
    }

    /**
     * 電卓アプリケーション一覧を取得する.
     *
     * @return 電卓アプリケーション一覧
     */
    public List<ResolveInfo> getCalculatorApplicationList() {
        return getApplicationList(Intent.CATEGORY_APP_CALCULATOR);
    }

    /**
     * カレンダーアプリケーション一覧を取得する.
     *
     * @return カレンダーアプリケーション一覧
     */
    public List<ResolveInfo> getCalendarApplicationList() {
        return getApplicationList(Intent.CATEGORY_APP_CALENDAR);
    }

    /**
     * メッセージアプリケーションを取得する.
     *
     * @param context コンテキスト
     * @return メッセージアプリケーション
     */
    private ResolveInfo getMessageApplication(Context context) {
        // The prefix is compared with the activity class name (activityInfo.name), not the package
        // name, and the first match in query order wins.
        String messagePrefix = context.getString(R.string.prefix_message_name);
        // アプリケーション一覧からメッセージアプリケーションを探す
        for (ResolveInfo messageApp : getApplicationList()) {
            // クラス名が接頭辞に一致する場合、そのアプリケーションを返す
            if (messageApp.activityInfo.name.startsWith(messagePrefix)) {
                return messageApp;
            }
        }
        // Null when no launcher activity's class name starts with the prefix; callers check for
        // this.
        return null;
    }


    /**
     * NXメールアプリケーションを取得する.
     *
     * @param context コンテキスト
     * @return NXメールアプリケーション
     */
    private ResolveInfo getNXMailApplication(Context context) {
        String mail = context.getString(R.string.nx_mail_id);
        // Both resource strings are used as class-name prefixes, and a match on either one is
        // accepted.
        String m03Mail = context.getString(R.string.nx_mail_m03_id);
        // アプリケーション一覧からNXメールアプリケーションを探す
        for (ResolveInfo mailApp : getApplicationList()) {
            // アプリケーションがNXメールの場合、そのアプリケーションを返す
            if (mailApp.activityInfo.name.startsWith(mail) || mailApp.activityInfo.name.startsWith(m03Mail)) {
                return mailApp;
            }
        }
        return null;
    }

    /**
     * メールアプリケーション一覧を取得する.
     *
     * @param context コンテキスト
     * @return メールアプリケーション一覧
     */
    public List<ResolveInfo> getEmailApplicationList(Context context) {
        // The query result is copied into a fresh ArrayList so that entries can be appended to it
        // below.
        List<ResolveInfo> emailApplicationList = new ArrayList<>();
        emailApplicationList.addAll(getApplicationList(Intent.CATEGORY_APP_EMAIL));

        // メッセージアプリケーションが含まれていない場合
        if (!hasMessageApplication(context, emailApplicationList)) {
            // メッセージアプリケーションを追加する
            ResolveInfo messageApplication = getMessageApplication(context);
            // The add happens only when no email-category activity shares the message app's
            // package (see hasMessageApplication), so that package is not listed twice. The lookup
            // can still give null, and then nothing is added.
            if (messageApplication != null) {
                emailApplicationList.add(messageApplication);
            }
        }

        // NXメールアプリケーションが存在する場合
        if (isInstalledApplication(context, context.getString(R.string.nx_mail_id)) || isInstalledApplication(context, context.getString(R.string.nx_mail_m03_id))) {
            // NXメールアプリケーションを追加する
            ResolveInfo nxMailApplication = getNXMailApplication(context);
            // The installed check above treats the resource strings as package names, but
            // getNXMailApplication matches them as class-name prefixes among launcher activities,
            // so this lookup can still return null.
            if (nxMailApplication != null) {
                emailApplicationList.add(nxMailApplication);
            }
        }

        // Order: email-category activities first, then the message app, then the
        // getNXMailApplication result.
        return emailApplicationList;
    }

    /**
     * インストール済みのアプリケーションかどうかを返す
     *
     * @param context     コンテキスト
     * @param application アプリケーション名
     * @return インストール済みのアプリケーションかどうか
     */
    public static boolean isInstalledApplication(Context context, final String application) {
        // getApplicationInfo throws NameNotFoundException when the package is absent. The class
        // part is dropped first, so package + divider + class checks only the package.
        try {
            // 存在チェックする
            mPackageManager.getApplicationInfo(PackageHelper.getPackageName(context, application), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 表示可能なアプリケーションかどうかを返す.
     *
     * @param application アプリケーション名
     * @return 表示可能なアプリケーションかどうか
     */
    public boolean isValidApplication(final String application) {
        // DEFAULT counts as enabled because an app whose state was never changed reports DEFAULT.
        // Any disabled state gives false. An unknown package makes the platform call throw
        // IllegalArgumentException, which is not caught here.
        return (mPackageManager.getApplicationEnabledSetting(application) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || mPackageManager.getApplicationEnabledSetting(application) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * アプリのIntentを返す.
     *
     * @param application アプリケーション名
     * @return Intent
     */
    public Intent getLaunchIntentForPackage(final String application) {
        // The platform returns null when the package is unknown or has no launchable activity.
        return mPackageManager.getLaunchIntentForPackage(application);
    }

    /**
     * アプリケーションのパッケージ名からアプリケーションアイコンを取得する.<br>
     * 対象のアプリケーションにクラス指定がある場合はクラスのアイコンを取得し、クラス指定がない場合はパッケージのアイコンを取得する.
     *
     * @param context コンテキスト
     * @param application アプリケーション名
     * @return アプリケーションアイコン
     */
    public static Drawable getIcon(Context context, String application) {
        try {
            // getIcon is static and can run before getInstance, so it fills the shared manager
            // itself when needed.
            if (mPackageManager == null) {
                mPackageManager = context.getPackageManager();
            }
            PackageInfo packageInfo = null;
            try {
                // GET_ACTIVITIES fills packageInfo.activities. Any failure leaves packageInfo
                // null, and the code falls through to the package icon.
                packageInfo = mPackageManager.getPackageInfo(PackageHelper.getPackageName(context, application), PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                // 取得できない場合はパッケージのアイコンを使う
            }
            if (packageInfo != null && packageInfo.activities != null) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    // The activity icon is used only when the name holds a class and that class is
                    // one of the package's activities. For example, package + divider + one of its
                    // activity classes gives that activity's icon, while a bare package name gives
                    // the package icon.
                    if (activityInfo != null && !TextUtils.isEmpty(activityInfo.name)
                            && !TextUtils.isEmpty(PackageHelper.getName(context, application)) && activityInfo.name.equals(PackageHelper.getName(context, application))) {
                        return activityInfo.loadIcon(mPackageManager);
                    }
                }
            }
            // Throws NameNotFoundException for a missing package, which is caught below.
            return mPackageManager.getApplicationIcon(PackageHelper.getPackageName(context, application));
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback placeholder drawable held by BaseActivity.
            return BaseActivity.mNullImage;
        }
    }

    /**
     * アプリケーション名を取得する.<br>
     *
     * @param packageName 対象のアプリケーションのパッケージ名
     * @return アプリケーション名
     */
    public String getLabel(final String packageName) {
        try {
            // The label comes from the first broadcast receiver the package declares, not from the
            // application entry. A package with no receivers (null array), a missing package, or a
            // label that is not a String all throw here and give "".
            return (String) mPackageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers[0].loadLabel(mPackageManager);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * アプリケーション一覧を取得する
     *
     * @param category カテゴリ
     * @return アプリケーション一覧
     */
    private List<ResolveInfo> getApplicationList(final String category) {
        // 端末に存在するアプリケーションを取得する
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(category);
        // Flags 0 applies no MATCH_DEFAULT_ONLY filter, and the platform decides the result order.
        return mPackageManager.queryIntentActivities(intent, 0);
    }

    /**
     * メッセージアプリケーションがリストに含まれているかどうかを返す
     *
     * @param context         コンテキスト
     * @param application     アプリケーションの一覧
     * @return 含まれているかどうか
     */
    private boolean hasMessageApplication(Context context, final List<ResolveInfo> application) {
        // If the message app cannot be found, this returns false, and getEmailApplicationList then
        // gets null again and adds nothing.
        ResolveInfo app = getMessageApplication(context);
        if (app != null) {
            // メッセージアプリケーションが含まれている場合
            for (ResolveInfo emailApp : application) {
                // The match is by package, so any activity from the same package already in the
                // list counts as present.
                if (app.activityInfo.packageName.equals(emailApp.activityInfo.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * アプリケーションのパッケージ名を返す.
     *
     * @param context     コンテキスト
     * @param application アプリケーション名
     * @return パッケージ名
     */
    public static String getPackageName(Context context, final String application) {
        // パッケージ名とクラス名の文字列からパッケージ名を取得する
        try {
            // split treats the divider as a regular expression, and only the part before the first
            // divider is returned. Example: "pkg" + divider + "Cls" gives "pkg", and a name with
            // no divider comes back unchanged. A null name throws NullPointerException, which is
            // not caught.
            if (application.contains(context.getString(R.string.application_divider))) {
                String[] packageName = application.split(context.getString(R.string.application_divider));
                return packageName[0];
            } else {
                return application;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Reached when the name is the divider alone: split drops trailing empty strings and
            // returns an empty array, so index 0 throws.
            return "";
        }
    }

    /**
     * アプリケーションのクラス名を返す.
     *
     * @param context     コンテキスト
     * @param application アプリケーション名
     * @return クラス名
     */
    public static String getName(Context context, final String application) {
        // パッケージ名とクラス名の文字列からクラス名を取得する
        try {
            // A class part is needed after the divider. "pkg" + divider with nothing after splits
            // to one element, so [1] throws and "" is returned. With more than one divider, only
            // the second segment is returned, so callers get "" whenever there is no class.
            if (application.contains(context.getString(R.string.application_divider)) && application.split(context.getString(R.string.application_divider))[1].length() > 0) {
                String[] className = application.split(context.getString(R.string.application_divider));
                return className[1];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return "";
        }
        return "";
    }

    /**
     * ギャラリーを起動する.
     */
    public static void startGallery(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("image/*");
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, 0);

        // With no match the user gets a toast, and nothing is launched.
        if (0 >= resInfoList.size()) {
            // ギャラリーが見つから無い時
            InformationHelper.showToast(context, context.getString(R.string.gallery_start_err));
        } else {
            // The loop breaks after one pass, so only the first resolved package is launched, with
            // an empty class name and history off.
            for (ResolveInfo launchable : resInfoList) {
                ApplicationHelper.startActivityByApplicationName(context, launchable.activityInfo.packageName, "", LauncherModel.APPLICATION_HISTORY_OFF);
                break;
            }
        }
    }

    /**
     * 電卓を起動する.
     */
    public static void startCalculator(Context context) {
        // 電卓一覧を取得する
        List<ResolveInfo> calculatorList = getInstance(context).getCalculatorApplicationList();
        // Launches only the first calculator. An empty list does nothing and shows no message,
        // unlike startGallery.
        for (ResolveInfo launchable : calculatorList) {
            ApplicationHelper.startActivityByApplicationName(context, launchable.activityInfo.packageName, "", LauncherModel.APPLICATION_HISTORY_OFF);
            break;
        }
    }

    /**
     * 連絡帳を起動する.
     */
    public static void startContacts(Context context) {
        // 連絡帳を起動する
        Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
        // The system resolves which app handles viewing the contacts content URI.
        ApplicationHelper.startActivityForIntent(context, intent);
    }

    /**
     * カレンダーを起動する.
     */
    public static void startCalendar(Context context) {
        // カレンダーリストを取得する
        List<ResolveInfo> calendarList = getInstance(context).getCalendarApplicationList();
        // Same pattern as startCalculator: first calendar only, and silent when none is found.
        for (ResolveInfo launchable : calendarList) {
            ApplicationHelper.startActivityByApplicationName(context, launchable.activityInfo.packageName, "", LauncherModel.APPLICATION_HISTORY_OFF);
            break;
        }
    }

    /**
     * 最近使用したアプリケーションからの除外対象化どうか
     */
    public static Boolean isIgnoreApplication(Context context, final String packageName) {
        // Exact, case-sensitive match against the array resource. A null packageName throws once
        // the array has an entry.
        String[] ignoreApplication = context.getResources().getStringArray(R.array.ignore_recent_used_application_list);
        for (String ignorePackage : ignoreApplication) {
            if (packageName.equals(ignorePackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * アプリ設定画面を開く.
     */
    private static void moveSettingWindow(final BaseActivity activity) {
        Intent intent = new Intent();
        // The target is an activity of this app's own package. NEW_TASK lets the same intent work
        // from a non-activity context as well.
        intent.setClassName(activity, ReassureSettingActivity.class.getCanonicalName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 見守りメールテンプレート設定画面に遷移する
        ApplicationHelper.startActivityForIntent(activity, intent);
    }

    /**
     * 見守りメール連絡帳を起動する.
     */
    public static void startSendReassuranceMail(final BaseActivity activity) {
        // Parallel lists: nameList[i] pairs with addressList[i], and titleList[i] with
        // templateList[i]. createList keeps them aligned by adding to both lists of a pair or to
        // neither.
        final List<String> nameList = new ArrayList<>();
        final List<String> addressList = new ArrayList<>();
        final List<String> titleList = new ArrayList<>();
        final List<String> templateList = new ArrayList<>();
        // 宛先のリストを作成する
        createList(activity, addressList, nameList, "address_button", "address_name",
                LauncherModel.ADDRESS_SETTING_COUNT, true);
        // メールテンプレートのリストを作成する
        createList(activity, templateList, titleList, "safety_body", "safety_subject",
                LauncherModel.REASSURANCE_MAIL_TEMPLATE_COUNT, false);

        // エラーダイアログを生成する
        final OneButtonDialogFragment errorMessageDialogFragment = new OneButtonDialogFragment();
        // The error dialog's button always leads to the settings screen, whichever error text it
        // shows.
        errorMessageDialogFragment.setButtonTitle(activity.getString(R.string.setting));
        errorMessageDialogFragment.setClickListener(new OneButtonDialogFragment.OnClickListener() {
            @Override
            public void onClick() {
                errorMessageDialogFragment.dismiss();
                // 見守りメール設定画面の遷移
                moveSettingWindow(activity);
            }
        });

        // The address error wins. Example: with both lists empty the address message stays; with
        // addresses present but no templates it is overwritten by the template message.
        if (addressList.isEmpty() || templateList.isEmpty()) {
            // 宛先またはテンプレートが設定されていない場合はエラーダイアログを表示する
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            // 宛先が設定されていないエラーを設定する
            errorMessageDialogFragment.setMessage(activity.getString(R.string.nothing_address_errror));

            // メールテンプレートが設定されていないエラーを表示する
            if (!addressList.isEmpty()) {
                errorMessageDialogFragment.setMessage(activity.getString(R.string.nothing_templete_error));
            }
            ft.add(errorMessageDialogFragment, null);
            // commitAllowingStateLoss avoids an IllegalStateException when the state is already
            // saved; the dialog may then be lost on restore.
            ft.commitAllowingStateLoss();
        } else {
            // 宛先選択画面のダイアログを生成する
            final ListDialogFragment settingAddressDialogFragment = new ListDialogFragment();
            settingAddressDialogFragment.setTitle(activity.getString(R.string.select_address));
            // Only names are shown; the tapped position indexes back into addressList.
            settingAddressDialogFragment.setItemList(nameList);
            settingAddressDialogFragment.setPositiveButtonTitle(activity.getString(R.string.setting));
            settingAddressDialogFragment.setNegativeButtonTitle(activity.getString(R.string.close));

            // 送信確認ダイアログを生成する
            final TwoButtonDialogFragment confirmDialogFragment = new TwoButtonDialogFragment();
            confirmDialogFragment.setTitle(activity.getString(R.string.check_submit));
            confirmDialogFragment.setPositiveButtonTitle(activity.getString(R.string.submit));
            confirmDialogFragment.setNegativeButtonTitle(activity.getString(R.string.close));

            // 宛先選択画面のダイアログの押下処理
            settingAddressDialogFragment.setClickListener(new ListDialogFragment.OnClickListener() {
                // The settings button opens settings without closing this list dialog.
                @Override
                public void onClickPositive() {
                    // 見守りメール設定画面の遷移
                    moveSettingWindow(activity);
                }

                @Override
                public void onClickNegative() {
                    settingAddressDialogFragment.dismiss();
                }

                @Override
                public void onClickItem(AdapterView<?> parent, View v, final int position, long id) {
                    // The template lists are cleared and rebuilt on every address tap, so they
                    // follow the current preferences (for example after a visit to settings) and
                    // do not collect duplicates.
                    titleList.clear();
                    templateList.clear();
                    // メールテンプレートのリストを作成する
                    createList(activity, templateList, titleList, "safety_body", "safety_subject",
                            LauncherModel.REASSURANCE_MAIL_TEMPLATE_COUNT, false);
                    // テンプレート選択画面のダイアログを生成する
                    final ListDialogFragment settingTemplateDialogFragment = new ListDialogFragment();
                    settingTemplateDialogFragment.setTitle(activity.getString(R.string.select_template));
                    // The items shown are template bodies (safety_body values in templateList);
                    // titleList holds the matching subjects at the same positions.
                    settingTemplateDialogFragment.setItemList(templateList);
                    settingTemplateDialogFragment.setPositiveButtonTitle(activity.getString(R.string.setting));
                    settingTemplateDialogFragment.setNegativeButtonTitle(activity.getString(R.string.close));

                    // The address dialog is closed before the template dialog is shown, so only
                    // one list is on screen at a time.
                    settingAddressDialogFragment.dismiss();

                    // クリックされた宛先を取得する
                    final String name = nameList.get(position);
                    // Captured as final Strings for the nested listeners; later rebuilds of the
                    // lists do not change them.
                    final String mailAddress = addressList.get(position);
                    // テンプレート選択画面のダイアログの押下処理
                    settingTemplateDialogFragment.setClickListener(new ListDialogFragment.OnClickListener() {
                        @Override
                        public void onClickPositive() {
                            // 見守りメール設定画面の遷移
                            moveSettingWindow(activity);
                        }

                        @Override
                        public void onClickNegative() {
                            settingTemplateDialogFragment.dismiss();
                        }

                        @Override
                        public void onClickItem(AdapterView<?> parent, View v, final int position, long id) {

                            settingTemplateDialogFragment.dismiss();
                            // 送信元の情報を取得する
                            SharedPreferences preferences = AppPrefs.getSharedPreferences(activity);
                            // The sender is read when a template is tapped, not when the flow
                            // starts.
                            String sender = preferences.getString(AppPrefs.SENDER_EDIT_TEXT, "");

                            // 送信元の情報がない場合、送信元を設定していない旨のエラーダイアログを生成します。
                            if (TextUtils.isEmpty(sender)) {
                                // The resource string itself is passed as the exception object,
                                // and showErrorDialog recognizes it by equals.
                                showErrorDialog(activity, activity.getString(R.string.sender_not_found));

                            } else {
                                // クリックされたメールを取得する
                                final String mailTitle = titleList.get(position);
                                // These are the lists rebuilt at the address tap, so position
                                // matches the template list that was shown.
                                final String mailContents = templateList.get(position);
                                // The message has three lines: recipient name, subject and body.
                                // The one confirmDialogFragment is reused, and its message and
                                // listener are replaced on each template tap.
                                String message = activity.getString(R.string.to) + name + "\n"
                                        + activity.getString(R.string.subject) + mailTitle + "\n"
                                        + activity.getString(R.string.body) + mailContents + "\n";

                                // 送信確認ダイアログを生成する
                                confirmDialogFragment.setMessage(message);
                                // 送信確認ダイアログの押下処理
                                confirmDialogFragment.setClickListener(
                                        new TwoButtonDialogFragment.OnClickListener() {
                                            @Override
                                            public void onClickPositive() {
                                                confirmDialogFragment.dismiss();

                                                // The progress dialog is added before the send
                                                // starts so that it covers the whole wait.
                                                final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
                                                progressDialogFragment.setMode(ProgressDialogFragment.MAIL);
                                                // プログレスダイアログを表示します。
                                                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                                                ft.add(progressDialogFragment, null);
                                                ft.commitAllowingStateLoss();

                                                // 見守りメールを送信する
                                                SendMail sendMail = new SendMail();
                                                sendMail.setAddress(mailAddress);
                                                sendMail.setTitle(mailTitle);
                                                // The signature is appended only to the sent body;
                                                // the confirm dialog shows the body without it.
                                                sendMail.setContents(mailContents + activity.getString(R.string.signature));
                                                sendMail.setSendListener(new SendMail.OnSendListener() {
                                                    @Override
                                                    public void onReceiveResponse(final Object response) {
                                                        // プログレスダイアログを破棄する
                                                        if (progressDialogFragment != null) {
                                                            // dismissAllowingStateLoss lets the dismissal go
                                                            // through even after the activity has saved its
                                                            // state.
                                                            progressDialogFragment.dismissAllowingStateLoss();
                                                        }
                                                        // メール送信後画面が終了している場合は処理を行わない
                                                        if (activity.isDestroyed()) {
                                                            return;
                                                        }
                                                        // A null response means success. Any other object
                                                        // goes to showErrorDialog, which picks the text by
                                                        // its value or type.
                                                        if (null == response) {
                                                            // 送信完了のメッセージを表示する
                                                            InformationHelper.showToast(activity, activity.getString(R.string.success_sending));
                                                        } else {
                                                            // 送信失敗エラーダイアログを生成する
                                                            showErrorDialog(activity, response);
                                                        }
                                                    }
                                                });
                                                sendMail.execute();
                                            }

                                            @Override
                                            public void onClickNegative() {
                                                confirmDialogFragment.dismiss();
                                            }
                                        }
                                );
                                // 送信確認ダイアログを表示する
                                showDialogFragment(activity, confirmDialogFragment, BaseDialogFragment.CHECK_SUBMIT_TAG);
                            }
                        }
                    });
                    // テンプレート選択画面のダイアログを表示する
                    showDialogFragment(activity, settingTemplateDialogFragment, BaseDialogFragment.SETTING_TEMPLATE_TAG);
                }
            });

            // 宛先選択画面のダイアログを表示する
            showDialogFragment(activity, settingAddressDialogFragment, BaseDialogFragment.SETTING_ADDRESS_TAG);
        }
    }

    /**
     * 送信失敗エラーダイアログを生成する.
     *
     * @param activity  親となるアクティビティ
     * @param exception Exception
     */
    private static final void showErrorDialog(final Activity activity, final Object exception) {
        // 送信失敗エラーダイアログを表示する
        final OneButtonDialogFragment sendFailureExceptionDialog = new OneButtonDialogFragment();

        // The sentinel string is checked first with equals, and the rest goes by instanceof:
        // SMTPSendFailedException gives the server text and SocketTimeoutException the timeout
        // text. Each text puts the failure_sending string into a format resource.
        if (exception.equals(activity.getString(R.string.sender_not_found))) {
            // 送信元が設定されていない場合のメッセージを表示する
            sendFailureExceptionDialog.setMessage(
                    activity.getString(R.string.sender_error, activity.getString(R.string.failure_sending))
            );
        } else if (exception instanceof SMTPSendFailedException) {
            // SMTPサーバー応答エラーを表示する
            sendFailureExceptionDialog.setMessage(
                    activity.getString(R.string.server_error, activity.getString(R.string.failure_sending))
            );
        } else if (exception instanceof SocketTimeoutException) {
            // タイムアウトエラーを表示する
            sendFailureExceptionDialog.setMessage(
                    activity.getString(R.string.timeout_error, activity.getString(R.string.failure_sending))
            );
        } else {
            // Any other object, including exceptions of other types, gets the generic message.
            sendFailureExceptionDialog.setMessage(
                    activity.getString(R.string.unknown_error, activity.getString(R.string.failure_sending))
            );
        }
        // ボタンのタイトルを設定する
        sendFailureExceptionDialog.setButtonTitle(activity.getString(R.string.ok));
        // ダイアログの押下処理
        sendFailureExceptionDialog.setClickListener(new OneButtonDialogFragment.OnClickListener() {
            @Override
            public void onClick() {
                sendFailureExceptionDialog.dismiss();
            }
        });
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(sendFailureExceptionDialog, null);
        // Committed with state loss allowed, so showing the dialog after onSaveInstanceState does
        // not throw.
        ft.commitAllowingStateLoss();
    }

    /**
     * リストを生成する
     *
     * @param context          コンテキスト
     * @param firstParameters  firstKeyの値を格納するリスト
     * @param secondParameters secondKeyの値を格納するリスト
     * @param firstKey         1番目のパラメータ名
     * @param secondKey        2番目のパラメータ名
     * @param count            ループカウント
     * @param isAnd            trueの場合は両方の値が必須、falseの場合はfirstKeyの値のみ必須
     */
    private static void createList(final Context context, final List<String> firstParameters, final List<String> secondParameters
            , final String firstKey, final String secondKey, final int count, final boolean isAnd) {

        // Keys are the given prefixes plus a 1-based slot number.
        SharedPreferences preferences = AppPrefs.getSharedPreferences(context);

        // Example: count 3 with firstKey "address_button" reads address_button1 to
        // address_button3. With isAnd true, a slot that has a name but an empty address is
        // skipped, so a list index need not equal slot number minus one.
        for (int i = 1; i <= count; i++) {
            boolean isCreate;
            // フラグによって、andかorで判定する
            if (isAnd) {
                // 名前と番号の情報がない場合、本テンプレートを表示しない。
                isCreate = !TextUtils.isEmpty(preferences.getString(secondKey + i, ""))
                        && !TextUtils.isEmpty(preferences.getString(firstKey + i, ""));
            } else {
                // firstKeyの情報がない場合は追加しない
                isCreate = !TextUtils.isEmpty(preferences.getString(firstKey + i, ""));
            }
            // Both values are added together, which keeps the pair of lists the same length and
            // aligned by index.
            if (isCreate) {
                // 宛先名、またはタイトルの文字列を設定する
                secondParameters.add(preferences.getString(secondKey + i, ""));
                // アドレス、またはテンプレートの中身を設定する
                firstParameters.add(preferences.getString(firstKey + i, ""));
            }
        }
    }

    /**
     * DialogFragmentの表示
     *
     * @param activity    BaseActivity
     * @param fragment    BaseDialogFragment
     * @param tag         String
     */
    private static void showDialogFragment(final BaseActivity activity, final BaseDialogFragment fragment, final String tag) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(fragment, tag);
        // Each dialog is added under its tag, with state loss allowed so that callbacks after
        // onSaveInstanceState do not throw.
        ft.commitAllowingStateLoss();
    }

    /**
     * アプリケーションを起動する.
     *
     * @param activity    アクティビティ
     * @param appTitle    アプリケーションのタイトル
     * @param application アプリケーション名
     */
    public static void startApplication(BaseActivity activity, String appTitle, String application) {
        // A null or empty name does nothing. Built-in names are tested with equals before the
        // bookmark prefix test, and any unmatched name goes to
        // ApplicationHelper.startAllApplication.
        if (TextUtils.isEmpty(application)) {
            return;
        }
        // アルバムアプリ選択時の処理
        if (application.equals(activity.getString(R.string.default_application_album_name))) {
            startGallery(activity);
        } else if (application.equals(activity.getString(R.string.default_application_calculator_name))) {

            // 電卓アプリ選択時の処理
            startCalculator(activity);
        } else if (application.equals(activity.getString(R.string.default_application_contacts_name))) {
            // 連絡帳アプリ選択時の処理
            startContacts(activity);

        } else if (application.equals(activity.getString(R.string.default_application_calendar_name))) {
            // カレンダー
            startCalendar(activity);
        } else if (application.equals(activity.getString(R.string.default_application_notification_mail_name))) {
            // 見守り連絡メール
            startSendReassuranceMail(activity);
        } else if (application.startsWith(activity.getString(R.string.bookmark_prefix))) {
            // ブックマーク
            ApplicationHelper.startActivityForIntent(activity, new Intent(Intent.ACTION_VIEW), application, "");
        } else if (application.equals(activity.getString(R.string.default_application_brivario_user_page_name))) {
            // ユーザーページ
            Intent intent = new Intent();
            intent.setClassName(activity, WebViewActivity.class.getCanonicalName());
            intent.putExtra(WebViewActivity.URL_EXTRA, activity.getString(R.string.default_application_brivario_user_page_url));
            // Opens this app's own WebViewActivity with a URL taken from resources, passing the
            // app's package as the launched application.
            ApplicationHelper.startActivityForIntent(activity, intent, application, activity.getPackageName());
        } else {
            // それ以外のアプリケーションはそのまま起動する。
            ApplicationHelper.startAllApplication(activity, appTitle, application);
        }
    }
}
