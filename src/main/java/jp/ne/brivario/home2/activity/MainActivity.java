/*
 * Runs the launcher's home screen. It picks one of four layouts from the theme code and the screen
 * shape, does first-boot and version-up setup, then asks for phone, contacts and, from API 33,
 * notification permissions. The same views serve two modes held in mViewMode: in main mode the six
 * app slots launch apps and the three speed-dial slots place calls; in setting mode they open
 * pickers or delete entries. Slot contents live in SharedPreferences under keys built from the
 * slot number plus a suffix. Each resume starts an AsyncTask that rebuilds the app list in
 * LauncherModel, and static loading and clicked flags let a tap made during loading open
 * AppListActivity once the task finishes.
 */
package jp.ne.brivario.home2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.fragment.BaseDialogFragment;
import jp.ne.brivario.home2.fragment.ListDialogFragment;
import jp.ne.brivario.home2.model.AppNotification;
import jp.ne.brivario.home2.model.AppTel;
import jp.ne.brivario.home2.model.Bookmark;
import jp.ne.brivario.home2.model.LauncherAppState;
import jp.ne.brivario.home2.model.LauncherModel;
import jp.ne.brivario.home2.model.PreventionBuzzer;
import jp.ne.brivario.home2.receiver.BatteryChangedReceiver;
import jp.ne.brivario.home2.utility.AppPrefs;
import jp.ne.brivario.home2.utility.ApplicationHelper;
import jp.ne.brivario.home2.utility.DialogFragmentHelper;
import jp.ne.brivario.home2.utility.InformationHelper;
import jp.ne.brivario.home2.utility.PackageHelper;
import jp.ne.brivario.home2.utility.PhoneNumberHelper;
import jp.ne.brivario.home2.utility.ThemeHelper;
import jp.ne.brivario.home2.utility.VersionUpHelper;

public class MainActivity extends BaseActivity implements LauncherModel.Callbacks {

    private static final String TAG = "MainActivity";

    /**
     * The two values of mViewMode. Click listeners read mViewMode when they fire, so a mode switch
     * changes what a tap does without the listeners being reinstalled.
     */
    private final int VIEW_MAIN = 0;
    private final int VIEW_SETTING = 1;

    /**
     * Passed as the divide argument. An entry added with DIVIDE_ON is a header row and skips the
     * duplicate check in isRegisteredApplication.
     */
    private final Boolean DIVIDE_ON = true;
    private final Boolean DIVIDE_OFF = false;
    /**
     * Set to VIEW_SETTING by the setting button. Reset to VIEW_MAIN by the return button, back,
     * home, onNewIntent and the external-home button.
     */
    private int mViewMode = VIEW_MAIN;
    private PreventionBuzzer mPreventionBuzzer;
    private BatteryChangedReceiver mBatteryChangedReceiver;    //管理するレシーバー オブジェクト
    /**
     * Launcher activities fetched in doInBackground and read by addApplicationToList. It is
     * static, so it outlives this activity instance, and it stays null until the first load runs.
     */
    private static List<ResolveInfo> mApplicationInfoList;
    private static String[] mDebugErrorMessage;
    /**
     * Replaced by a new task on every onResume, because an AsyncTask can be executed only once.
     */
    private AsynchronousAppList asynchronousAppList;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it from
     * the clock executor run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the number chosen in the multi-number list dialog until its select button is pressed.
     */
    private static String mSelectedItem = "";  //端末内電話帳から選択された電話番号を保持する
    private int speedDialIndex = 0;
    /**
     * Created once by settingDateTimeInfo and shut down in onDestroy. The null check there stops a
     * second executor from being started.
     */
    private ScheduledExecutorService mScheduleService;
    private SharedPreferences mPrefs;

    //テーマID
    private int mThemeCode = 0;

    //追加アプリ開始番号
    protected static final int APPLICATION_BEGIN_NUMBER = 1;

    //追加アプリ終了番号
    static int APPLICATION_END_NUMBER = 6;

    //かんたんスピードダイヤル開始番号
    protected static final int SPEED_DIAL_BEGIN_NUMBER = 1;

    //かんたんスピードダイヤル終了番号
    private static final int SPEED_DIAL_END_NUMBER = 3;

    //アプリアイコン名称
    private static final String APPLICATION_IMAGE_NAME = "application_imageView";

    //アプリ背景名称
    protected static final String APPLICATION_BACKGROUND = "application_background_";

    //アプリテキスト名称
    private static final String APPLICATION_TEXT_NAME = "application_textView";

    //アプリボタン
    protected static final String APPLICATION_BUTTON_NAME = "application_button";

    //スピードダイヤルボタン背景
    protected static final String SPEED_DIAL_BACKGROUND = "speed_dial_background";

    //スピードダイヤルボタン名称
    protected static final String SPEED_DIAL_NAME = "speed_dial";

    //スピードダイヤルボタンイメージ
    protected static final String SPEED_DIAL_IMAGE_NAME = "speed_dial_image_view";

    //スピードダイヤルボタンアイコン
    protected static final String SPEED_DIAL_IMAGE_ICON = "speed_dial_image_icon";

    //スピードダイヤルテキスト名称
    protected static final String SPEED_DIAL_TEXT_NAME = "speed_dial_text_view";

    //かんたんスピードダイヤル通話
    private static final int SPEED_DIAL_CALL = 3;

    //かんたんスピードダイヤル削除
    private static final int SPEED_DIAL_DELETE = 4;

    //かんたんスピードダイヤル登録
    private static final int SPEED_DIAL_REGISTER = 5;

    //かんたんスピードダイヤル登録用タグ
    protected static final String TAP_ACTION_SPEED_DIAL = "tap_action_dial_background";

    //アプリケーションボタン起動
    private static final String TAP_ACTION_BUTTON_APPLICATION = "tap_action_button_application";

    //アプリケーションボタン起動
    public static final int APPLICATION_ACTIVATE = 6;

    //アプリケーションボタン登録
    public static final int APPLICATION_REGISTER = 7;

    //旧アプリの名前・タイトルのリソース名
    public static final String OLD_APPLICATION_NAME = "old_application_name";
    public static final String OLD_APPLICATION_TITLE = "old_application_title";

    //初期アプリの名前・タイトルのリソース名
    public static final String DEFAULT_APPLICATION_NAME = "default_application_name";
    public static final String DEFAULT_APPLICATION_TITLE = "default_application_title";

    /**
     * Becomes true after a doInBackground run has filled the list. It is static, so a later task
     * skips rebuilding until onPreExecute resets it.
     */
    private static boolean mIsDoInBackground = false;
    /**
     * Set to HOME_BUTTON_ON in onUserLeaveHint and consumed in pushHomeButton, which decides there
     * whether the main-mode buttons are redrawn.
     */
    private static int mHomeButtonFlag;

    /**
     * True only while doInBackground is building the list. While it is set,
     * startGettingApplicationListTask and onPreExecute leave the partly built list and name set
     * alone.
     */
    private static boolean mIsApplicationRegister = false;
    /**
     * The loading flags are true from task start until onPostExecute. A clicked flag records an
     * app-list tap made during loading so onPostExecute can open the list afterwards.
     */
    private static boolean mIsMainModeLoadingAppList = false;
    private static boolean mIsMainModeClickedAppList = false;
    private static boolean mIsSettingModeLoadingAppList = false;
    private static boolean mIsSettingModeClickedAppList = false;

    // リストへ登録済みのアプリ名
    private HashSet<String> mRegisterApplicationNameList;
    private LauncherModel mModel;

    /**
     * Views named divider1 to divider3.
     */
    private static final int BEGIN_DIVIDER_INDEX = 1;
    private static final int END_DIVIDER_INDEX = 3;
    private static final String DIVIDER = "divider";

    private static final int HOME_BUTTON_OFF = 0;
    private static final int HOME_BUTTON_ON = 1;

    /**
     * Request codes passed to requestPermissions. They choose the dialog text in
     * showPermissionDialog and the follow-up in acceptedStartBehavior.
     */
    private static final int REQUEST_CODE_SETUP_PERMISSIONS = 1;
    private static final int REQUEST_CODE_SPEED_DIAL = 7;
    private static final int REQUEST_CODE_SPEED_DIAL_CALL = 8;

    /**
     * Asks the user to confirm a call and, on confirmation, dials with the phone app that fits the
     * theme. Both the number and the message shown come from createConfirmDialogText.
     */
    private static void showConfirmCallDialog(final Context context,
                                              final String number,
                                              final String name,
                                              final int index) {
        final int themeCode = AppPrefs.getSharedPreferences(context)
                .getInt(AppPrefs.THEME_CODE, AppPrefs.THEME_CODE_NORMAL);
        // The last argument is false only for the trial theme. Element 0 is the number to dial and
        // element 2 is the dialog message.
        final String[] dialogText = ApplicationHelper.createConfirmDialogText(
                context,
                number,
                name,
                themeCode != AppPrefs.THEME_CODE_TRIAL);

        final AlertDialog.Builder builder = DialogFragmentHelper.createBaseDialog(context, dialogText[2], "キャンセル");
        // Dials dialogText[0], not the number argument, so whatever form the helper produced is
        // what gets called.
        builder.setPositiveButton("発信", (dialog, i) -> {
            final String telNumber = dialogText[0];
            //age mode でオリジナル連絡先ダイヤルを使用
            if (themeCode == AppPrefs.THEME_CODE_TRIAL) {
                ApplicationHelper.startAgePhoneWithPhoneNumber(context, telNumber);
            } else {
                AppTel.startOutgoingCall(context, telNumber);
            }
        });
        builder.setOnCancelListener(dialogInterface -> {
        });

        DialogFragmentHelper.showDialog(context, builder);
    }

    /**
     * アプリ一覧表示状態と設定値を設定する(メインモード).
     */
    public static void setIsMainModeClickedAppList(boolean isClicked) {
        // These flags are static, so the AsyncTask, the button listeners and any later activity
        // instance all read the same values.
        mIsMainModeClickedAppList = isClicked;
    }

    /**
     * アプリ一覧表示状態を取得する(メインモード)
     */
    public static boolean isMainModeClickedAppList() {
        return mIsMainModeClickedAppList;
    }

    /**
     * アプリ一覧取得状態と設定値を設定する(メインモード).
     */
    public static void setIsMainModeLoadingAppList(boolean isLoading) {
        mIsMainModeLoadingAppList = isLoading;
    }

    /**
     * アプリ一覧取得状態を取得する(メインモード)
     */
    public static boolean isMainModeLoadingAppList() {
        return mIsMainModeLoadingAppList;
    }

    /**
     * アプリ一覧取得状態と設定値を設定する(設定モード).
     */
    public static void setIsSettingModeLoadingAppList(boolean isLoading) {
        mIsSettingModeLoadingAppList = isLoading;
    }

    /**
     * アプリ一覧取得状態を取得する(設定モード)
     */
    public static boolean isSettingModeLoadingAppList() {
        return mIsSettingModeLoadingAppList;
    }

    /**
     * アプリ一覧表示状態と設定値を設定する(設定モード).
     */
    public static void setIsSettingModeClickedAppList(boolean isClicked) {
        mIsSettingModeClickedAppList = isClicked;
    }

    /**
     * アプリ一覧表示状態を取得する(設定モード)
     */
    public static boolean isSettingModeClickedAppList() {
        return mIsSettingModeClickedAppList;
    }

    /**
     * オーバーライド関数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen, then runs the one-time and version-up setup. The permission request
        // is made last, after every view and listener exists.
        super.onCreate(savedInstanceState);

        boolean isScreenRatioLong;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height over width in pixels. For example, 2160 / 1080 gives 2.0, and with a density of
        // 1.5 the long layout is chosen; at 2.0 with a density of 2.0 it is not.
        float scale = (float) metrics.heightPixels / metrics.widthPixels;
        isScreenRatioLong = scale > 1.99f && metrics.density < 1.7f;

        // The application context must be set before getInstance is used. setLauncher returns the
        // model that addApplicationToListForText fills.
        LauncherAppState.setApplicationContext(getApplicationContext());
        mModel = LauncherAppState.getInstance().setLauncher(this);
        mPrefs = AppPrefs.getSharedPreferences(this);

        AppNotification.createChannel(this);

        // Read once here. The telephone button, the upper-left area and the call dialog depend on
        // this value until the activity is recreated.
        mThemeCode = mPrefs.getInt(AppPrefs.THEME_CODE, AppPrefs.THEME_CODE_NORMAL);

        // Each layout is paired with its own root id for edgeToEdgeSinceSDK35. The settings title
        // gets the version name appended in every branch.
        if (mThemeCode == AppPrefs.THEME_CODE_TRIAL) {
            if(isScreenRatioLong) {
                super.setContentView(R.layout.activity_trial_main_long);
                edgeToEdgeSinceSDK35(R.id.fl_activity_trial_main_long);
                ((TextView) findViewById(R.id.setting_title_text)).setText(getString(R.string.setting_title)
                        + "\nVer." + InformationHelper.getVersionName(this));
            } else {
                super.setContentView(R.layout.activity_trial_main);
                edgeToEdgeSinceSDK35(R.id.fl_activity_trial_main);
                ((TextView) findViewById(R.id.setting_title_text)).setText(getString(R.string.setting_title)
                        + "\nVer." + InformationHelper.getVersionName(this));
            }
        } else {
            if(isScreenRatioLong) {
                super.setContentView(R.layout.activity_main_long);
                edgeToEdgeSinceSDK35(R.id.fl_activity_main_long);
                ((TextView) findViewById(R.id.setting_title_text)).setText(getString(R.string.setting_title)
                        + "\nVer." + InformationHelper.getVersionName(this));
            } else {
                super.setContentView(R.layout.activity_main);
                edgeToEdgeSinceSDK35(R.id.fl_activity_main);
                ((TextView) findViewById(R.id.setting_title_text)).setText(getString(R.string.setting_title)
                        + "\nVer." + InformationHelper.getVersionName(this));
            }
        }

        // Lifts every StrictMode thread check for the main thread, so disk or network work done on
        // it is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mDebugErrorMessage = getResources().getStringArray(R.array.error_sub_message);

        mViewMode = VIEW_MAIN;

        // Released in onDestroy through stop().release().
        mPreventionBuzzer = new PreventionBuzzer(MainActivity.this);

        settingDateTimeInfo();

        /** 初回起動処理 */
        if (checkFirstBoot()) {
            setDefaultApplication();                               //初期アプリケーション設定
            setPeaceMailTemplate();                               //あんしんメール初期テンプレート設定
            clearSpeedDial();                                     //ダイヤルボタン内容クリア
            setFirstBootString();                                 //初回起動日を保存
            Bookmark.deleteAll(this);
        }

        /** アプリの更新時に、引き継ぎすべきアプリを入れ替え */
        ApplicationHelper.replaceApplication(this);

        /** バージョンアップ時の処理 */
        VersionUpHelper.versionUp();
        // The stored version is written only by the OK button. If the dialog is left any other
        // way, the stored version stays as it was.
        if (VersionUpHelper.isVersionUp(this)) {
            checkDefaultApplicationTitle(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("カンタンスマホを更新しました。(バージョン "
                    + InformationHelper.getVersionName(this) + ")")
                    .setTitle("お知らせ")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            VersionUpHelper.setCurrentVersion(getApplicationContext());
                        }
                    });

            builder.show();
        }
        // Wires the listeners that are the same in both modes. The mode-specific ones are set from
        // onResume.
        setNotChangeButton();

        // Removes mail dialogs that the fragment manager restored after recreation, so stale
        // copies are not shown over the new screen.
        dismissDialogFragments();

        String[] requestPermissions;
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions = new String[]{
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            requestPermissions = new String[]{
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS
            };
        }
        ActivityCompat.requestPermissions(this, requestPermissions, REQUEST_CODE_SETUP_PERMISSIONS);
    }

    /**
     * commitAllowingStateLoss lets the removal go ahead even when it runs after the instance state
     * has been saved, as can happen from pushHomeButton.
     */
    private void dismissDialogFragments() {
        List<String> tags = Arrays.asList(BaseDialogFragment.SETTING_ADDRESS_TAG, BaseDialogFragment.SETTING_TEMPLATE_TAG, BaseDialogFragment.CHECK_SUBMIT_TAG);

        for (String tag : tags) {
            if (getFragmentManager().findFragmentByTag(tag) != null) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(getFragmentManager().findFragmentByTag(tag));
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    private void setDividerImage() {
        for (int index = BEGIN_DIVIDER_INDEX; index <= END_DIVIDER_INDEX; index++) {
            ImageView imageView = (ImageView) findViewById(ApplicationHelper.getIdByName(this, DIVIDER + index));
            imageView.setImageResource(getResourceMap().get(ThemeHelper.DIVIDER_IMAGE));

            if (ThemeHelper.isShowDivider(this, index)) {
                findViewById(ApplicationHelper.getIdByName(this, DIVIDER + index)).setVisibility(View.VISIBLE);
            } else {
                findViewById(ApplicationHelper.getIdByName(this, DIVIDER + index)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * TextViewのフォントを変更する。
     */
    private void setFontTextView(int begin, int end, String idBase, Typeface fontTypeface) {
        for (int number = begin; number <= end; number++) {
            TextView textView = (TextView) findViewById(getResources().getIdentifier(idBase + number, "id", getPackageName()));

            if (textView != null) {
                textView.setTypeface(fontTypeface);
            }
        }
    }

    /**
     * Gives the three clock fields their own fonts, then applies the MTLMR3M font to app labels 1
     * to 6 and speed-dial labels 1 to 3.
     */
    private void setFontOnTextView() {
        Map<String, Typeface> map = ThemeHelper.getTimeTextFont();

        ((TextView) findViewById(R.id.datetime_date)).setTypeface(map.get(ThemeHelper.ROBOTO_MEDIUM_FONT));
        ((TextView) findViewById(R.id.datetimeTime)).setTypeface(map.get(ThemeHelper.ROBOTO_LIGHT_FONT));
        ((TextView) findViewById(R.id.datetimeWeek)).setTypeface(map.get(ThemeHelper.MTLMR3M_FONT));

        setFontOnTextViewByIdName(APPLICATION_TEXT_NAME, APPLICATION_END_NUMBER, map.get(ThemeHelper.MTLMR3M_FONT));
        setFontOnTextViewByIdName(SPEED_DIAL_TEXT_NAME, SPEED_DIAL_END_NUMBER, map.get(ThemeHelper.MTLMR3M_FONT));
    }


    /**
     * オーバーライド関数
     */
    @Override
    protected void onResume() {
        // Each resume re-registers the battery receiver, refreshes every button from preferences,
        // reapplies the current mode, reloads the app list and refreshes any open mail dialogs.
        super.onResume();

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is handed the current
        // state as soon as it is registered. onPause unregisters it.
        IntentFilter intentFilter = new IntentFilter();            //インテントフィルタ-オブジェクト
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mBatteryChangedReceiver = new BatteryChangedReceiver((ImageView) findViewById(R.id.battery_icon));    //レシーバオブジェクトを生成する。
        registerReceiver(mBatteryChangedReceiver, intentFilter);

        updateButton();

        if (mViewMode == VIEW_SETTING) {                //設定画面モードの時
            setSettingModeButton();
        } else if (mViewMode == VIEW_MAIN) {
            setHomeModeButton();
        }

        startGettingApplicationListTask();
        updateReassuranceMail();
    }

    /**
     * Clears the list and marks both modes as loading, unless a build is running. For example, if
     * a resume happens mid-build, the serial executor runs the new task after the old one; by then
     * mIsDoInBackground is true, so the new one only clears the loading flags.
     */
    private void startGettingApplicationListTask() {
        if (!mIsApplicationRegister) {
            LauncherModel.setApplicationList(new ArrayList<>());
            mRegisterApplicationNameList = new HashSet<>();
            setIsMainModeLoadingAppList(true);
            setIsSettingModeLoadingAppList(true);
        }

        asynchronousAppList = new AsynchronousAppList();
        // The activity reference must be set before execute, because each phase of the task
        // returns early when it is null.
        asynchronousAppList.mainActivity = this;
        asynchronousAppList.execute();
    }

    private void updateReassuranceMail() {
        // Builds the lists the open dialogs should now show, from the current preferences.
        List addressList = createDisplayAddressList("address_button", "address_name", LauncherModel.ADDRESS_SETTING_COUNT);
        List templateList = createDisplayTemplateList("safety_body", LauncherModel.REASSURANCE_MAIL_TEMPLATE_COUNT);
        // Dialogs that survived recreation are refreshed with the current preferences. A list left
        // empty closes its dialog. Only list dialogs are refreshed: "check_submit_tag" holds the
        // send confirmation, a TwoButtonDialogFragment, which is left as it is.
        String[] fragmentTags = new String[]{BaseDialogFragment.SETTING_ADDRESS_TAG, BaseDialogFragment.SETTING_TEMPLATE_TAG, BaseDialogFragment.CHECK_SUBMIT_TAG};

        for (String tag : fragmentTags) {
            if (!(getFragmentManager().findFragmentByTag(tag) instanceof ListDialogFragment)) {
                continue;
            }

            ListDialogFragment fragment = (ListDialogFragment)getFragmentManager().findFragmentByTag(tag);

            if (tag.equals(BaseDialogFragment.SETTING_ADDRESS_TAG)) {
                updateReassuranceMailDialog(fragment, addressList);
            } else if (tag.equals(BaseDialogFragment.SETTING_TEMPLATE_TAG)) {
                updateReassuranceMailDialog(fragment, templateList);
            }

            fragment.reload();
        }
    }

    /**
     * Adds the name for each slot from 1 to maxCount whose address and name are both non-empty.
     * For example, if slot 2 has an address but no name it is skipped, so list positions need not
     * match slot numbers.
     */
    private List createDisplayAddressList(String addressPrefix, String namePrefix, int maxCount) {
        List items = new ArrayList();

        for (int count = 1; count <= maxCount; count++) {
            String address = mPrefs.getString(addressPrefix + count, "");
            String name = mPrefs.getString(namePrefix + count, "");

            if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(name)) {
                items.add(name);
            }
        }

        return items;
    }

    /**
     * Collects the non-empty template bodies for keys templatePrefix1 to templatePrefixN, in slot
     * order.
     */
    private List createDisplayTemplateList(String templatePrefix, int maxCount) {
        List items = new ArrayList();

        for (int count = 1; count <= maxCount; count++) {
            String template = mPrefs.getString(templatePrefix + count, "");

            if (!TextUtils.isEmpty(template)) {
                items.add(template);
            }
        }

        return items;
    }

    /**
     * Dismisses the dialog when there is nothing left to show; otherwise it replaces the dialog's
     * items. The caller then reloads it.
     */
    private void updateReassuranceMailDialog(ListDialogFragment dialogFragment, List items) {
        if (items.isEmpty()) {
            dialogFragment.dismissAllowingStateLoss();
        } else {
            dialogFragment.setItemList(items);
        }
    }

    /**
     * オーバーライド関数
     */
    @Override
    protected void pushHomeButton() {
        // Closes any mail dialogs and leaves setting mode. The main-mode buttons are redrawn only
        // when onUserLeaveHint set the flag first, and the flag is cleared on every call.
        super.pushHomeButton();
        dismissDialogFragments();
        if (mViewMode == VIEW_SETTING) {
            mViewMode = VIEW_MAIN;
            if (mHomeButtonFlag == HOME_BUTTON_ON) {
                setHomeModeButton();
            }
        }
        mHomeButtonFlag = HOME_BUTTON_OFF;
    }

    /**
     * Ticks once a second starting at once. The executor thread cannot touch views, so each tick
     * posts the three text updates to mHandler.
     */
    private void settingDateTimeInfo() {
        if (mScheduleService == null) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.time_format_date));
            final SimpleDateFormat timeFormat = new SimpleDateFormat(getString(R.string.time_format_time));
            final SimpleDateFormat weekFormat = new SimpleDateFormat(getString(R.string.time_format_week));

            mScheduleService = Executors.newSingleThreadScheduledExecutor();

            Runnable cmd = new Runnable() {
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.datetime_date)).setText(dateFormat.format(new Date()));
                            ((TextView) findViewById(R.id.datetimeTime)).setText(timeFormat.format(new Date()));
                            ((TextView) findViewById(R.id.datetimeWeek)).setText(weekFormat.format(new Date()));
                        }
                    });
                }
            };

            mScheduleService.scheduleAtFixedRate(cmd, 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * オーバーライド関数
     */
    @Override
    public void onBackPressed() {
        // In setting mode, back only returns to main mode.
        if (mViewMode == VIEW_SETTING) {
            mViewMode = VIEW_MAIN;
            setHomeModeButton();
        }

        // 既定のホームアプリが自身の場合は戻る処理を行わない
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Finds the activity that would handle HOME by default. When it belongs to this package
        // the method returns, so back never leaves the home screen; for any other package, or no
        // result, super handles back.
        final ResolveInfo res = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = "";
        if (res != null) {
            final ActivityInfo info = res.activityInfo;
            if (info != null) {
                packageName = info.packageName;
                if (getPackageName().equals(packageName)) {
                    return;
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Shows a dialog for each denied permission, and runs the follow-up when the last entry
        // was granted. For example, [granted, denied, granted] shows a dialog and still calls
        // acceptedStartBehavior. An empty result array, as from a cancelled request, does neither.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // 許可されていない場合は、アラートダイアログを出力する。
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    // A rationale means the user can still be asked again. With no rationale after
                    // a denial, the dialog points to system settings instead.
                    showPermissionDialog(requestCode, false);
                } else {
                    showPermissionDialog(requestCode, true);
                }
            } else {
                if (i == grantResults.length - 1) {
                    acceptedStartBehavior(requestCode);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Any earlier permission dialog is dismissed first, so repeated denials leave a single dialog
     * on screen.
     */
    private void showPermissionDialog(final int requestCode, final boolean doNotShowFuture) {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        String permissionTitle = "";
        String permissionMessage = "";
        String permissionLeftButton = "";

        // Text is chosen in this order: a permanent denial (with wording per request code), then
        // the setup request, then a plain notice whose button only closes it.
        if (doNotShowFuture) {
            // 権限設定のアラート表示の設定
            String appName = "";
            String categoryName = "";
            if (requestCode == REQUEST_CODE_SETUP_PERMISSIONS) {
                appName = getString(R.string.permission_dialog_title_app);
                categoryName = getString(R.string.permission_dialog_message_app);
            } else if (requestCode == REQUEST_CODE_SPEED_DIAL) {
                appName = getString(R.string.permission_dialog_title_phone);
                categoryName = getString(R.string.permission_dialog_message_contact);
            } else if (requestCode == REQUEST_CODE_SPEED_DIAL_CALL) {
                appName = getString(R.string.permission_dialog_title_phone);
                categoryName = getString(R.string.permission_dialog_message_call);
            }
            permissionTitle = getString(R.string.permission_dialog_title_non_show, appName);
            permissionMessage = getString(R.string.permission_dialog_message_non_show, categoryName);
            permissionLeftButton = getString(R.string.permission_setting);
        } else if (requestCode == REQUEST_CODE_SETUP_PERMISSIONS) {
            // 権限設定のアラート表示の設定
            permissionTitle = getString(R.string.permission_dialog_setup_title);
            permissionMessage = getString(R.string.permission_dialog_setup_message, getString(R.string.app_name));
            permissionLeftButton = getString(R.string.permission_setting);
        } else {
            // 権限設定のアラート表示の設定
            permissionTitle = getString(R.string.permission_dialog_title);
            permissionMessage = getString(R.string.permission_dialog_message);
            permissionLeftButton = getString(R.string.close);
        }

        // Wraps this activity in the platform light alert theme so the dialog looks the same
        // whatever the activity theme is.
        ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(permissionTitle).setMessage(permissionMessage);

        builder.setPositiveButton(
                permissionLeftButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the app's settings for a permanent denial or for the setup
                        // request; otherwise the button just closes the dialog.
                        if (doNotShowFuture || requestCode == REQUEST_CODE_SETUP_PERMISSIONS) {
                            ApplicationHelper.openSettings(MainActivity.this);
                        } else {
                            permissionDialog.dismiss();
                        }
                    }
                });


        // Only the setup request gets a second, close button, because its first button leads to
        // settings.
        if (requestCode == REQUEST_CODE_SETUP_PERMISSIONS) {
            builder.setNegativeButton(
                    R.string.close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionDialog.dismiss();
                        }
                    });
        }
        // Kept in the inherited field so the next call and the button handlers can dismiss it.
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Only the contacts request continues on its own: it checks READ_CONTACTS again and opens the
     * contact picker. A granted call permission does nothing here, so the user taps the slot
     * again. The setup request code matches no case.
     */
    private void acceptedStartBehavior(int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_SPEED_DIAL:
                // 権限確認
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        != PermissionChecker.PERMISSION_GRANTED) {
                    return;
                }
                getPhoneNumberFromAddressBook();
                break;
            case REQUEST_CODE_SPEED_DIAL_CALL:
                break;
        }
    }

    /**
     * アドレスブックから電話番号を取得する
     */
    private void getPhoneNumberFromAddressBook() {
        /** 画面遷移のクリック状態の更新 */
        isApplicationStart = true;
        // Mode 0 makes showDialogFromContacts save the picked number into slot mFrameLayoutNumber,
        // while mode 1 places a call. The isApplicationStart flag set above makes the slot and app
        // listeners ignore taps.
        mTelMode = 0;

        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, TEL_SAVE);
    }

    //変更しないボタンを設定する
    private void setNotChangeButton() {
        setFontOnTextView();

        // Back to main mode from the settings panel. The speed-dial listeners are also
        // reinstalled.
        getViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewMode = VIEW_MAIN;
                setHomeModeButton();
                setClickActionSpeedDial();
            }
        });

        // Shows the emergency-dial area only on one specific device model, and never under the
        // trial theme.
        if (mThemeCode != AppPrefs.THEME_CODE_TRIAL && "arrowsM04".equals(Build.MODEL)) {
            FrameLayout upper_left_area = (FrameLayout) findViewById(R.id.upper_left_area);
            upper_left_area.setVisibility(View.VISIBLE);
            upper_left_area.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationHelper.startEmergencyDial(MainActivity.this);
                }
            });
        }

        setApplicationByImplicitIntents(this, R.id.button_camera, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, "");

        findViewById(R.id.button_application).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the list is still loading, the tap is only recorded. onPostExecute then
                // opens AppListActivity in main mode.
                if (isMainModeLoadingAppList() && v.getId() == R.id.button_application) {

                    setIsMainModeClickedAppList(true);
                } else {
                    Intent intent = new Intent();
                    intent.setClassName(getPackageName(), AppListActivity.class.getCanonicalName());
                    intent.putExtra("mode", MAIN_MODE);
                    ApplicationHelper.startActivityForIntent(MainActivity.this, intent);

                    // Asks the store package to update at most once every three hours (3 × 60 × 60
                    // × 1000 = 10,800,000 ms). The default of 0 makes the first tap trigger it.
                    long lastStoreUpdate = mPrefs.getLong(AppPrefs.KEY_LAST_STORE_UPDATE, 0L);
                    long now = System.currentTimeMillis();
                    if (now - lastStoreUpdate > 3 * 60 * 60 * 1000L) { // 3時間以上経過したらアップデートする
                        // The time is saved before startService, so a failed start still waits
                        // three hours before the next try.
                        mPrefs.edit().putLong(AppPrefs.KEY_LAST_STORE_UPDATE, now).apply();
                        try {
                            Intent serviceIntent = new Intent("jp.ne.brivario.appstore.PublicUpdateService"); // アプリストアにサービスの開始を依頼する
                            serviceIntent.setPackage(LauncherModel.STORE_PACKAGE);
                            // setPackage makes the intent explicit. Any exception, for example if
                            // the store package is not installed, is swallowed.
                            startService(serviceIntent);
                        } catch (Exception e) {
                            // 開始できない場合は何もしない
                        }
                    }
                }
            }
        });

        findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mViewMode = VIEW_SETTING;
                setSettingModeButton();
            }
        });

        //設定
        setActivityByActionName(this, R.id.android_setting, Settings.ACTION_SETTINGS);

        //ホームに移動
        settingGotoAndroidHome(R.id.android_home);

        //ホームに設定
        setActivityByClassName(this, R.id.android_home_setting, SettingActivity.class.getCanonicalName());

        final FrameLayout button_telephone = (FrameLayout) findViewById(R.id.button_telephone);
        button_telephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trial theme uses its own phone app. Otherwise the preference chooses between
                // the in-app FusionActivity and the system dialer.
                if (mThemeCode == AppPrefs.THEME_CODE_TRIAL) {
                    // age用の電話アプリを起動する
                    ApplicationHelper.startAgePhone(MainActivity.this);
                } else {
                    if (AppPrefs.getDialApp(mPrefs) == AppPrefs.DIAL_APP_IN_APP) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        // NEW_TASK with CLEAR_TOP reuses an existing FusionActivity and clears
                        // anything above it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setClassName(getPackageName(), FusionActivity.class.getCanonicalName());
                        ApplicationHelper.startActivityForIntent(MainActivity.this, intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        ApplicationHelper.startActivityForIntent(MainActivity.this, intent);
                    }
                }
            }
        });

        setClickActionSpeedDial();
    }

    /**
     * Reinstalls listeners on both parts of each speed-dial slot: the label area and the image.
     */
    private void setClickActionSpeedDial() {
        //スピードダイヤル
        setActionSpeedDial();

        //スピードダイヤルアイコン
        setActionAccessibilitySpeedDial();
    }

    //スピードダイヤル
    private void setActionSpeedDial() {
        // Each listener captures its slot number and reads the slot's number preference when
        // tapped. In main mode an empty slot asks READ_CONTACTS and opens the picker, while a
        // filled slot asks CALL_PHONE and shows the call dialog. In setting mode any slot opens
        // the picker, which overwrites the entry. For example, a tap on filled slot 2 with
        // CALL_PHONE granted confirms a call to the name under key 2 plus the name suffix.
        for (int i = SPEED_DIAL_BEGIN_NUMBER; i <= SPEED_DIAL_END_NUMBER; i++) {
            final int counter = i;
            findViewById(ApplicationHelper.getIdByName(this, SPEED_DIAL_NAME + i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isApplicationStart) return;

                    // Stored before any permission request, so the result handler and the picker
                    // know which slot to fill.
                    mFrameLayoutNumber = counter;

                    String phoneNumber = mPrefs.getString(mFrameLayoutNumber + AppPrefs.SPEEDDIAL_NUMBER_SUFFIX, "");
                    switch (mViewMode) {
                        case VIEW_MAIN:
                            if (TextUtils.isEmpty(phoneNumber)) {
                                if (PermissionChecker.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS) != PermissionChecker.PERMISSION_GRANTED) { // 権限がない場合
                                    String[] permissions = new String[1];
                                    permissions[0] = Manifest.permission.READ_CONTACTS;
                                    ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_CODE_SPEED_DIAL);

                                    return;
                                } else {
                                    getPhoneNumberFromAddressBook();
                                }
                            } else {
                                if (PermissionChecker.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) != PermissionChecker.PERMISSION_GRANTED) { // 権限がない場合
                                    String[] permissions = new String[1];
                                    permissions[0] = Manifest.permission.CALL_PHONE;
                                    ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_CODE_SPEED_DIAL_CALL);

                                    return;
                                } else {
                                    String name = mPrefs.getString(mFrameLayoutNumber + AppPrefs.SPEEDDIAL_NAME_SUFFIX, "");
                                    showConfirmCallDialog(MainActivity.this, phoneNumber, name, speedDialIndex);
                                }
                            }
                            break;
                        case VIEW_SETTING:
                            /** 電話帳へアクセスする権限を調べる  */
                            if (PermissionChecker.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS) != PermissionChecker.PERMISSION_GRANTED) { // 権限がない場合
                                String[] permissions = new String[1];
                                permissions[0] = Manifest.permission.READ_CONTACTS;
                                ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_CODE_SPEED_DIAL);

                                return;
                            }
                            getPhoneNumberFromAddressBook();
                            break;
                    }
                }
            });
        }
    }

    //スピードダイヤルアイコン
    private void setActionAccessibilitySpeedDial() {
        // The image listener: in main mode it opens the picker or the call dialog directly, with
        // no permission request. In setting mode it offers deletion of a filled slot and ignores
        // an empty one.
        for (int i = SPEED_DIAL_BEGIN_NUMBER; i <= SPEED_DIAL_END_NUMBER; i++) {
            final int counter = i;
            findViewById(ApplicationHelper.getIdByName(this, SPEED_DIAL_IMAGE_NAME + i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isApplicationStart) return;

                    mFrameLayoutNumber = counter;

                    String phoneNumber = mPrefs.getString(mFrameLayoutNumber + AppPrefs.SPEEDDIAL_NUMBER_SUFFIX, "");
                    String dialName = mPrefs.getString(mFrameLayoutNumber + AppPrefs.SPEEDDIAL_NAME_SUFFIX, "");
                    switch (mViewMode) {
                        case VIEW_MAIN:
                            if (TextUtils.isEmpty(phoneNumber)) {
                                getPhoneNumberFromAddressBook();
                            } else {
                                showConfirmCallDialog(MainActivity.this, phoneNumber, dialName, speedDialIndex);
                            }
                            break;
                        case VIEW_SETTING:
                            if (TextUtils.isEmpty(phoneNumber)) return;

                            isApplicationStart = true;
                            // The deletion message shows the number with its prefix removed and
                            // formatted. The stored preference value is left as it is until
                            // deletion.
                            String telForDisplay = PhoneNumberHelper.removePrefixNumber(MainActivity.this, phoneNumber);
                            String message = String.format(getString(R.string.speed_delete_message), dialName, PhoneNumberHelper.formatTelNumber(MainActivity.this, telForDisplay, false));
                            showDialogDeleteSpeedDialog(message, PhoneNumberHelper.formatTelNumber(MainActivity.this, telForDisplay, false), dialName, mFrameLayoutNumber, speedDialIndex);
                            break;
                    }
                }
            });
        }
    }

    /**
     * ボタンを更新する
     */
    private void updateButton() {

        // With no email app saved, the mail button opens the app list in email mode so one can be
        // picked; otherwise it launches the saved app.
        String applicationName = mPrefs.getString(AppPrefs.EMAIL_APPLICATION_NAME, "");
        if (TextUtils.isEmpty(applicationName)) {
            setActivityByClassName(this, R.id.button_mail, AppListActivity.class.getCanonicalName(), EMAIL_MODE);
        } else {
            String applicationTitle = mPrefs.getString(AppPrefs.EMAIL_APPLICATION_TITLE, "");
            setApplicationByApplicationName(this, R.id.button_mail, applicationName, "", applicationTitle);
        }
        String defaultUrl = getResources().getString(R.string.default_application_internet_url);
        String customUrl = mPrefs.getString(AppPrefs.KEY_NET_URL, "");

        String resultUrl = defaultUrl;
        // The custom URL wins only if it passes isValidateUrl and is longer than one character
        // after trimming. A single-character value such as "a" falls back to the default URL.
        if (SettingActivity.isValidateUrl(customUrl) && customUrl.trim().length() > 1) {
            resultUrl = customUrl;
        }

        setApplicationByImplicitIntents(this, R.id.button_internet, Intent.ACTION_VIEW, resultUrl);
        // Refreshes the label and icon of app slots 1 to 6 and of the speed-dial slots from
        // preferences.
        setViewOnApplicationButton(this, APPLICATION_TEXT_NAME, APPLICATION_IMAGE_NAME, APPLICATION_END_NUMBER);

        setViewOnSpeedDialButton();
    }

    /**
     * スピードダイヤルボタンのテキストを変更する
     */
    public void setViewOnSpeedDialButton() {
        setViewOnSpeedDialButton(SPEED_DIAL_BEGIN_NUMBER, SPEED_DIAL_END_NUMBER);
    }

    /**
     * An empty slot shows the generic label with its number appended, such as the
     * button_speed_dial text followed by 3, and a dimmed image at alpha 0.4. A saved name is shown
     * at full opacity.
     */
    private void setViewOnSpeedDialButton(int numberBegin, int numberEnd) {

        for (int i = numberBegin; i <= numberEnd; i++) {
            String dialName = mPrefs.getString(i + AppPrefs.SPEEDDIAL_NAME_SUFFIX, "");
            if (TextUtils.isEmpty(dialName)) {
                ((TextView) getViewByIdName(SPEED_DIAL_TEXT_NAME + i)).setText(getString(R.string.button_speed_dial) + i);
                //Alphaを設定
                getViewByIdName(SPEED_DIAL_IMAGE_NAME + i).setAlpha(0.4f);
            } else {
                ((TextView) getViewByIdName(SPEED_DIAL_TEXT_NAME + i)).setText(dialName);
                //Alphaを設定
                getViewByIdName(SPEED_DIAL_IMAGE_NAME + i).setAlpha(1.0f);
            }
        }
    }

    /**
     * ホームモード時にボタンの表示を変える
     */
    private void setHomeModeButton() {
        // Hides the settings panel and makes each fixed button clickable if it is present in the
        // current layout. It then sets the app slots to launch and the speed-dial images to
        // calling.
        findViewById(R.id.setting).setVisibility(View.GONE);
        findViewById(R.id.setting_button).setClickable(true);

        if (findViewById(R.id.button_telephone) != null) {
            findViewById(R.id.button_telephone).setClickable(true);
        }
        if (findViewById(R.id.button_mail) != null) {
            findViewById(R.id.button_mail).setClickable(true);
        }
        if (findViewById(R.id.button_internet) != null) {
            findViewById(R.id.button_internet).setClickable(true);
        }
        if (findViewById(R.id.button_camera) != null) {
            findViewById(R.id.button_camera).setClickable(true);
        }
        if (findViewById(R.id.button_application) != null) {
            findViewById(R.id.button_application).setClickable(true);
        }
        setActionOnApplicationButton(APPLICATION_ACTIVATE);
        setViewOnSpeedDialImage(SPEED_DIAL_CALL);
    }

    /**
     * 設定モード時にボタンの表示を変える
     */
    private void setSettingModeButton() {
        // Shows the settings panel, sets the app slots to register mode and shows the delete icons
        // on speed dial. It reinstalls the speed-dial listeners, whose setting branches then
        // apply.
        findViewById(R.id.setting).setVisibility(View.VISIBLE);
        findViewById(R.id.setting).setClickable(true);
        setActionOnApplicationButton(APPLICATION_REGISTER);
        setViewOnSpeedDialImage(SPEED_DIAL_REGISTER);
        setClickActionSpeedDial();
    }

    /**
     * アプリケーションボタンを動作定義する
     */
    protected void setActionOnApplicationButton(Integer status) {
        // The status is APPLICATION_ACTIVATE or APPLICATION_REGISTER. Any other value only makes
        // the slots clickable.
        setApplicationByIdName(APPLICATION_BEGIN_NUMBER, APPLICATION_END_NUMBER, APPLICATION_BUTTON_NAME, status);
    }

    /**
     * Rewires the app slots for one mode. Backgrounds come from the theme map under
     * APPLICATION_BACKGROUND plus the slot number in launch mode, or
     * APPLICATION_BACKGROUND_SETTING_ plus the slot number in register mode. Every listener
     * installed earlier on a slot is replaced.
     */
    private void setApplicationByIdName(Integer begin,
                                        Integer end,
                                        String idName,
                                        Integer mode) {
        final HashMap<Integer, Integer> applicationIdList = new HashMap<>();
        final Map<String, Integer> resourceIdList = ThemeHelper.getBackgroundResourceId(this); // IDリストを取得（背景)

        for (int i = begin; i <= end; i++) {
            final String viewIdName = idName + i;

            // ボタンをクリック可能にする
            getViewByIdName(idName + i).setClickable(true);
            // Maps each slot's view id to its slot number so a listener can look up the
            // preferences for the view it belongs to.
            applicationIdList.put(ApplicationHelper.getIdByName(this, idName + i), i);

            if (mode == APPLICATION_ACTIVATE) {
                findViewById(ApplicationHelper.getIdByName(this, idName + i)).setBackgroundResource(resourceIdList.get(APPLICATION_BACKGROUND + i));

                getViewByIdName(idName + i).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // 長押しされた場合の設定
                        String preventionAppName = getString(R.string.default_application_buzzer_name);
                        Integer slot = applicationIdList.get(ApplicationHelper.getIdByName(MainActivity.this, viewIdName));
                        String appName = mPrefs.getString(slot + AppPrefs.APPLICATION_NAME_SUFFIX, "");

                        // Long-pressing a slot whose stored name equals the buzzer resource string
                        // starts the buzzer. For example, with the buzzer app in slot 3, a long
                        // press on slot 3 starts it.
                        if (appName.equals(preventionAppName) && mPreventionBuzzer != null) {
                            mPreventionBuzzer.start(); //ブザーの起動
                        }

                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });

                getViewByIdName(viewIdName).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (isApplicationStart) return;

                        final String preventionAppName = getString(R.string.default_application_buzzer_name);
                        Integer slot = applicationIdList.get(ApplicationHelper.getIdByName(MainActivity.this, viewIdName));
                        String appName = mPrefs.getString(slot + AppPrefs.APPLICATION_NAME_SUFFIX, "");
                        // A tap on the buzzer slot stops a running buzzer instead of launching
                        // anything. Any other slot launches its stored package with its stored
                        // title.
                        if (appName.equals(preventionAppName)) {
                            if (mPreventionBuzzer != null) mPreventionBuzzer.pause(); // ブザー鳴動のキャンセルならば､ブザーが鳴動し続けないよう停止する｡
                        } else {
                            String packageName = mPrefs.getString(applicationIdList.get(view.getId()) + AppPrefs.APPLICATION_NAME_SUFFIX, "");
                            String applicationTitle = mPrefs.getString(applicationIdList.get(view.getId()) + AppPrefs.APPLICATION_TITLE_SUFFIX, "");

                            PackageHelper.startApplication(
                                    MainActivity.this,
                                    applicationTitle,
                                    packageName);
                        }
                    }
                });
            } else if (mode == APPLICATION_REGISTER) {
                // A long press in register mode is consumed and does nothing.
                getViewByIdName(viewIdName).setBackgroundResource(resourceIdList.get(ThemeHelper.APPLICATION_BACKGROUND_SETTING_ + i));

                getViewByIdName(viewIdName).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        //長押しされた場合の設定
                        return true;
                    }
                });

                getViewByIdName(viewIdName).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (isApplicationStart) return;

                        /** 画面遷移のクリック状態の更新 */
                        isApplicationStart = true;
                        mFrameLayoutNumber = applicationIdList.get(view.getId());
                        // The slot to fill is recorded first, so when the list opens, whether now
                        // or from onPostExecute, the chosen app is stored in that slot.
                        if (isSettingModeLoadingAppList()) {
                            setIsSettingModeClickedAppList(true);
                        } else {
                            Intent intent = new Intent();
                            intent.setClassName(getPackageName(), AppListActivity.class.getCanonicalName());
                            intent.putExtra("mode", SETTING_MODE);
                            ApplicationHelper.startActivityForIntent(MainActivity.this, intent);
                        }
                    }

                });
            }
        }
    }

    /**
     * スピードダイヤルを削除するダイアログを表示する
     */
    private void showDialogDeleteSpeedDialog(String text, String tel, String name, final Integer number, final int index) {
        // Deleting empties both the name and the number preference of the slot, then redraws only
        // that slot.
        AlertDialog.Builder builder = DialogFragmentHelper.createBaseDialog(this, text, "キャンセル");
        builder.setPositiveButton("削除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Cancelling releases the lock through createBaseDialog. Only this slot's label,
                // alpha and listeners are refreshed.
                isApplicationStart = false;
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(number + AppPrefs.SPEEDDIAL_NAME_SUFFIX, "");
                editor.putString(number + AppPrefs.SPEEDDIAL_NUMBER_SUFFIX, "");
                // commit writes to disk synchronously before the slot is redrawn from preferences.
                editor.commit();
                setViewOnSpeedDialButton(number, number);
                setDeleteIconByIdName(number, number);

                setClickActionSpeedDial();
            }
        });

        DialogFragmentHelper.showDialog(this, builder);
    }

    /**
     * スピードダイヤルイメージを表示する
     */
    private void setViewOnSpeedDialImage(Integer mode) {
        // Call mode draws each slot image with the theme's per-slot background and the dial icon.
        // Register mode draws the delete background and delete icon. Both set the slot frame from
        // the SPEED_DIAL_BACKGROUND entry.
        final Map<String, Integer> images = ThemeHelper.getBackgroundResourceId(this); // IDリストを取得（デザイン）

        for (int i = SPEED_DIAL_BEGIN_NUMBER; i <= SPEED_DIAL_END_NUMBER; i++) {
            if (mode == SPEED_DIAL_CALL) {
                setDrawable(ApplicationHelper.getIdByName(this, (SPEED_DIAL_IMAGE_NAME + i)), ResourcesCompat.getDrawable(getResources(), images.get(ThemeHelper.SPEED_DIAL_BACKGROUND_SETTING_ + i), null));
                ((ImageView) findViewById(ApplicationHelper.getIdByName(this, SPEED_DIAL_IMAGE_ICON + i))).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_dial, null));
                findViewById(ApplicationHelper.getIdByName(this, SPEED_DIAL_NAME + i)).setBackgroundResource(images.get(SPEED_DIAL_BACKGROUND));
            } else if (mode == SPEED_DIAL_REGISTER) {
                setDrawable(ApplicationHelper.getIdByName(this, (SPEED_DIAL_IMAGE_NAME + i)), ResourcesCompat.getDrawable(getResources(), R.drawable.icon_delete_background, null));
                ((ImageView) findViewById(ApplicationHelper.getIdByName(this, SPEED_DIAL_IMAGE_ICON + i))).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_delete, null));
                findViewById(ApplicationHelper.getIdByName(this, SPEED_DIAL_NAME + i)).setBackgroundResource(images.get(SPEED_DIAL_BACKGROUND));
            }
        }

    }

    /**
     * スピードダイヤル削除アイコンを設定する
     */
    public void setDeleteIconByIdName(Integer begin, Integer end) {
        // Dims an empty slot image to 0.5 and shows a named one fully. It is called right after
        // setViewOnSpeedDialButton, so for example a just-deleted slot ends at 0.5, not 0.4.
        for (int i = begin; i <= end; i++) {
            String dialName = mPrefs.getString(i + AppPrefs.SPEEDDIAL_NAME_SUFFIX, "");
            if (TextUtils.isEmpty(dialName)) {
                //Alphaを設定
                getViewByIdName(SPEED_DIAL_IMAGE_NAME + i).setAlpha(0.5f);
            } else {
                //Alphaを設定
                getViewByIdName(SPEED_DIAL_IMAGE_NAME + i).setAlpha(1.0f);
            }
        }
    }

    /**
     * 表示制御する
     */
    private void setVisibleForIdName(Integer mode, String idName, Integer end) {
        setVisibleForIdName(mode, idName, 1, end);
    }

    private void setVisibleForIdName(Integer mode, String idName, Integer begin, Integer end) {
        for (int i = begin; i <= end; i++) {
            getViewByIdName(idName + i).setVisibility(mode);
        }
    }

    /**
     * アンドロイドホームに移動するようにボタンを設定する
     */
    private void settingGotoAndroidHome(Integer id) {
        // Starts HOME in the first listed home app that is not this package and returns to main
        // mode. Nothing happens if no other home app is found.
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ResolveInfo> homeList = PackageHelper.getInstance(MainActivity.this).getHomeApplicationList();
                if (homeList == null || homeList.size() == 0) return;

                for (ResolveInfo home : homeList) {
                    String packageName = home.activityInfo.packageName;
                    if (packageName.equals(getPackageName())) continue;

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setPackage(packageName);
                    ApplicationHelper.startActivityForIntent(MainActivity.this, intent);
                    mViewMode = VIEW_MAIN;
                    break;
                }
            }
        });
    }

    /**
     * An empty or missing firstBootDay string means setup has not run yet.
     */
    private Boolean checkFirstBoot() {
        return TextUtils.isEmpty(mPrefs.getString("firstBootDay", ""));
    }

    /**
     * 初期アプリケーションを設定する
     */
    private void setDefaultApplication() {
        // Slot 2 takes default application 7 instead of 2; the other slots take the default with
        // their own number. A slot whose lookup throws NotFoundException is left unset, and the
        // rest are still written.
        SharedPreferences.Editor editor = mPrefs.edit();

        for (int i = 1; i <= APPLICATION_END_NUMBER; i++) {
            try {
                //2番目には7番目の初期アプリを設定する
                if (i == 2) {
                    editor.putString(2 + AppPrefs.APPLICATION_NAME_SUFFIX, ApplicationHelper.getStringByIdName(this, DEFAULT_APPLICATION_NAME + 7));
                    editor.putString(2 + AppPrefs.APPLICATION_TITLE_SUFFIX, ApplicationHelper.getStringByIdName(this, DEFAULT_APPLICATION_TITLE + 7));
                } else {
                    editor.putString(i + AppPrefs.APPLICATION_NAME_SUFFIX, ApplicationHelper.getStringByIdName(this, DEFAULT_APPLICATION_NAME + i));
                    editor.putString(i + AppPrefs.APPLICATION_TITLE_SUFFIX, ApplicationHelper.getStringByIdName(this, DEFAULT_APPLICATION_TITLE + i));
                }
            } catch (Resources.NotFoundException e) {
                // Do nothing.
            }
        }
        editor.commit();
    }

    /**
     * あんしんメールテンプレート初期値を設定する
     */
    private void setPeaceMailTemplate() {
        // Template i comes from array element i - 1. Both arrays need at least
        // REASSURANCE_MAIL_TEMPLATE_COUNT entries.
        int numberBegin = 1;
        int numberFinal = LauncherModel.REASSURANCE_MAIL_TEMPLATE_COUNT;
        SharedPreferences.Editor editor = mPrefs.edit();
        String[] subjects = getResources().getStringArray(R.array.template_subject);
        String[] bodies = getResources().getStringArray(R.array.template_body);
        for (int i = numberBegin; i <= numberFinal; i++) {
            try {
                editor.putString("safety_subject" + i, subjects[i - 1]);
                editor.putString("safety_body" + i, bodies[i - 1]);
            } catch (Resources.NotFoundException e) {
                // Do nothing.
            }
        }
        editor.commit();
    }

    /**
     * スピードダイヤルボタンの内容をクリアーする
     */
    private void clearSpeedDial() {
        // Resets speed-dial slots 1 to 3 to empty name and number.
        SharedPreferences.Editor editor = mPrefs.edit();
        for (int i = SPEED_DIAL_BEGIN_NUMBER; i <= SPEED_DIAL_END_NUMBER; i++) {
            editor.putString(i + AppPrefs.SPEEDDIAL_NAME_SUFFIX, "");
            editor.putString(i + AppPrefs.SPEEDDIAL_NUMBER_SUFFIX, "");
        }
        editor.commit();
    }

    /**
     * Stores today's date in the device's locale format with the year. In this class it only
     * serves as the first-boot marker.
     */
    private void setFirstBootString() {
        //現在表示されている形式を採用する
        String firstDay = DateUtils.formatDateTime(this, new Date().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putString("firstBootDay", firstDay).commit();
    }

    @Override
    protected void showDialogFromContacts(final String[] items) {
        // With no numbers for the contact, an error dialog is shown and its OK button clears the
        // tap lock. With one number, the action is taken directly: call when mTelMode is 1, save
        // when it is 0.
        if (items.length <= 0) {
            AlertDialog.Builder builder = DialogFragmentHelper.createBaseDialog(this, String.format(getString(R.string.speed_error_message), mDialName), "");
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isApplicationStart = false;
                }
            });

            DialogFragmentHelper.showDialog(this, builder);

            return;
        }


        if (items.length == 1) {
            if (mTelMode == 1) {
                showConfirmCallDialog(this, items[0], mDialName, speedDialIndex);
            } else if (mTelMode == 0) {
                savePhoneNumberUseDialog(items[0]);
            }
            return;
        }

        // Preset to the first item because the single-choice callback fires only when the
        // selection changes. Pressing select without touching the list uses items[0].
        mSelectedItem = items[0];
        AlertDialog.Builder builder = DialogFragmentHelper.createListDialog(this, R.string.dialog_title_select_telephone_number);
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedItem = items[which];
            }
        });
        builder.setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (mTelMode) {
                    case 0:
                        savePhoneNumberUseDialog(mSelectedItem);
                        break;
                    case 1:
                        showConfirmCallDialog(MainActivity.this, mSelectedItem, mDialName, speedDialIndex);
                        break;
                }
            }
        });
        DialogFragmentHelper.showDialog(this, builder);
    }

    /**
     * The message shows the number with its prefix removed and formatted. On confirmation, the
     * unmodified number and mDialName are saved to slot mFrameLayoutNumber and only that slot is
     * redrawn.
     */
    private void savePhoneNumberUseDialog(final String phoneNumber) {
        AlertDialog.Builder builder = DialogFragmentHelper.createBaseDialog(this, String.format(getString(R.string.speed_register_message), mDialName, PhoneNumberHelper.formatTelNumber(this, PhoneNumberHelper.removePrefixNumber(this, phoneNumber), false)), "キャンセル");
        builder.setPositiveButton("登録", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(mFrameLayoutNumber + AppPrefs.SPEEDDIAL_NUMBER_SUFFIX, phoneNumber);
                editor.putString(mFrameLayoutNumber + AppPrefs.SPEEDDIAL_NAME_SUFFIX, mDialName);
                editor.commit();
                setViewOnSpeedDialButton(mFrameLayoutNumber, mFrameLayoutNumber);

                setDeleteIconByIdName(mFrameLayoutNumber, mFrameLayoutNumber);

                setClickActionSpeedDial();
            }
        });

        DialogFragmentHelper.showDialog(this, builder);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The field is set to null so onResume registers a fresh receiver.
        if (mBatteryChangedReceiver != null) {
            unregisterReceiver(mBatteryChangedReceiver);
            mBatteryChangedReceiver = null;
        }
    }

    /**
     * オーバーライド関数
     */
    @Override
    protected void onDestroy() {
        // Stops the clock ticks and releases the buzzer.
        super.onDestroy();
        if (mScheduleService != null) {
            mScheduleService.shutdown();
        }
        if (mPreventionBuzzer != null) {
            mPreventionBuzzer.stop().release();
        }
    }

    /**
     * オーバーライド関数
     */
    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves through HOME, before pushHomeButton runs. The flag lets
        // pushHomeButton redraw the main-mode buttons.
        super.onUserLeaveHint(); //HOME
        mHomeButtonFlag = HOME_BUTTON_ON;
    }

    /**
     * オーバーライド関数
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Only resets the mode. The onResume that follows then draws the main-mode buttons.
        super.onNewIntent(intent);
        mViewMode = VIEW_MAIN;
    }

    /**
     * 初期表示のアプリをリストへ表示する(addApplicationToList関数を抜き出し)
     */
    private void addPresetApplicationToList() {
        // Adds default applications 4 to 7 that are not already in the list.
        int firstPresetAppIndex = 4;
        int lastPresetAppIndex = 7;
        for (int i = firstPresetAppIndex; i <= lastPresetAppIndex; i++) {
            if (!isRegisteredApplication(ApplicationHelper.getStringByIdName(MainActivity.this, DEFAULT_APPLICATION_NAME + i), DIVIDE_OFF)) {
                addOtherApplicationList(i, DEFAULT_APPLICATION_NAME, DEFAULT_APPLICATION_TITLE);
            }
        }
    }

    /**
     * 削除アプリをリストへ表示する(addApplicationToList関数を抜き出し)
     */
    private void addDeleteApplicationToList() {
        // Adds old applications 1 and 2 that are not already in the list.
        int firstPresetAppIndex = 1;
        int lastPresetAppIndex = 2;
        for (int i = firstPresetAppIndex; i <= lastPresetAppIndex; i++) {
            if (!isRegisteredApplication(ApplicationHelper.getStringByIdName(MainActivity.this, OLD_APPLICATION_NAME + i), DIVIDE_OFF)) {
                addOtherApplicationList(i, OLD_APPLICATION_NAME, OLD_APPLICATION_TITLE);
            }
        }
    }

    /**
     * 表示レイアウトへ追加する
     */
    private void addOtherApplicationList(int index, String name, String title) {
        // Builds one entry from the name and title resources for the index, with the icon the
        // helper finds for that name.
        String applicationName = ApplicationHelper.getStringByIdName(MainActivity.this, name + index);
        String applicationTitle = ApplicationHelper.getStringByIdName(MainActivity.this, title + index);
        Drawable icon = ApplicationHelper.getIcon(MainActivity.this, applicationName);
        addApplicationToListForText(applicationTitle, applicationName, icon);
    }

    /**
     * 表示アプリをリストへ表示する(addApplicationToList関数を抜き出し)
     */
    private void addApplicationToList() {
        // Entries are named as package + the application_divider string + activity class, so two
        // activities of one package stay separate.
        if (mApplicationInfoList == null) {
            return;
        }
        for (ResolveInfo info : mApplicationInfoList) {
            String label = (String) info.loadLabel(getPackageManager());
            String name = info.activityInfo.packageName + getString(R.string.application_divider) + info.activityInfo.name;

            if (!isRegisteredApplication(name, DIVIDE_OFF)) {
                addApplicationToListForText(label, name, info.loadIcon(getPackageManager()));
            }
        }
    }

    /**
     * 登録用関数へ追加する
     */
    private void addApplicationToListForText(String title, String packageName, Drawable icon) {
        // Adds a regular entry that is subject to the duplicate check.
        addApplicationToListForText(title, packageName, icon, DIVIDE_OFF, "", "");
    }

    /**
     * 表示レイアウトへ追加する
     */
    private void addApplicationToListForText(String title, String packageName, Drawable icon, Boolean divide, String memo, String appName) {
        // Skips a name already added, unless appName is non-empty. Header rows are never skipped,
        // because isRegisteredApplication returns false for them.
        if (isRegisteredApplication(packageName, divide) && TextUtils.isEmpty(appName)) {
            return;
        }

        mModel.setAppList(title, packageName, icon, divide, memo, appName);
        mRegisterApplicationNameList.add(packageName);
    }

    /**
     * 表示レイアウトへ追加されているかを判定する
     * divideがOFFの場合のみ有効へ判定する
     */
    private Boolean isRegisteredApplication(String packageName, Boolean divide) {
        // Header rows are never counted as registered. A regular name counts as registered if
        // either the name as given or the form PackageHelper.getPackageName derives from it is in
        // the set.
        if (!divide && (mRegisterApplicationNameList.contains(PackageHelper.getPackageName(this, packageName)) || mRegisterApplicationNameList.contains(packageName))) {
            return true;
        }
        return false;
    }

    /**
     * 表示 Resource へ追加する
     */
    private void addApplicationToListForId(int title, int packageName) {
        // Adds a regular entry from string resources.
        addApplicationToListForId(title, packageName, DIVIDE_OFF);
    }

    /**
     * An empty name resource drops the entry unless it is a header row, so headers are added even
     * with an empty name.
     */
    private void addApplicationToListForId(int title, int packageName, Boolean divide) {
        if (TextUtils.isEmpty(getString(packageName)) && !divide) {
            return;
        }
        addApplicationToListForText(getString(title),
                getString(packageName),
                ApplicationHelper.getIcon(MainActivity.this, getString(packageName)),
                divide,
                "",
                ""
        );
    }

    /**
     * Adds usage-history slots 0 to APPLICATION_HISTORY_MAX_NUMBER - 1, in slot order, each
     * through the duplicate check.
     */
    private void addRecentlyUsedApplicationToList() {
        for (int count = 0; count < AppPrefs.APPLICATION_HISTORY_MAX_NUMBER; count++) {
            String useApplicationTitle = mPrefs.getString(count + AppPrefs.USE_APPLICATION_TITLE_SUFFIX, "");
            String useApplicationName = mPrefs.getString(count + AppPrefs.USE_APPLICATION_NAME_SUFFIX, "");
            addApplicationToListForText(useApplicationTitle, useApplicationName, ApplicationHelper.getIcon(MainActivity.this, useApplicationName));
        }
    }

    /**
     * Bookmarks are added as header-style rows, so they skip the duplicate check. Entries are read
     * by keys 0 to size - 1.
     */
    private void addBookmarkToList() {
        SparseArray<Bookmark> bookmarks = Bookmark.load(this);
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            addApplicationToListForText(bookmark.title, bookmark.url, bookmark.icon, DIVIDE_ON,"","");
        }
    }

    /**
     * The activity field must be set before execute. The shared state between the phases is the
     * static flags and mApplicationInfoList.
     */
    public class AsynchronousAppList extends  AsyncTask {
        public MainActivity mainActivity;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread. It resets the list and the completion flag only when no build
            // is running, and marks both modes as loading.
            super.onPreExecute();
            if (!mIsApplicationRegister) {
                LauncherModel.setApplicationList(new ArrayList<>());
                if (mainActivity != null) {
                    mainActivity.mRegisterApplicationNameList = new HashSet<>();
                    mIsDoInBackground = false;
                }
            }
            MainActivity.setIsMainModeLoadingAppList(true);
            MainActivity.setIsSettingModeLoadingAppList(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread and fills the model in this order: the store entry, recent
            // apps under their header, bookmarks under their header (only up to API 25), the other
            // header, default apps 4 to 7, old apps 1 and 2, then installed launcher activities.
            // Both static flags are set around the build, so another task in the same cycle skips
            // it.
            if (mainActivity == null) return null;

            if (!mIsDoInBackground) {
                mIsApplicationRegister = true;
                mApplicationInfoList = PackageHelper.getInstance(mainActivity).getApplicationList();
                mainActivity.mRegisterApplicationNameList.add(mainActivity.getPackageName());
                mainActivity.addApplicationToListForId(R.string.googleplay_application_title, R.string.googleplay_application_name);
                mainActivity.addApplicationToListForId(R.string.application_list_useapplication_title, R.string.application_list_useapplication_name, DIVIDE_ON);
                mainActivity.addRecentlyUsedApplicationToList();
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    mainActivity.addApplicationToListForId(R.string.application_list_bookmark_title, R.string.application_list_bookmark_name, DIVIDE_ON);
                    mainActivity.addBookmarkToList();
                }
                mainActivity.addApplicationToListForId(R.string.application_list_other_title, R.string.application_list_other_name, DIVIDE_ON);

                mainActivity.addPresetApplicationToList();

                mainActivity.addDeleteApplicationToList();

                mainActivity.addApplicationToList();


                mIsDoInBackground = true;
                mIsApplicationRegister = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Back on the UI thread. The loading flags are cleared unless another build started
            // meanwhile. A deferred main-mode click takes precedence over a setting-mode click.
            // The list opens with the mode value (VIEW_MAIN 0 or VIEW_SETTING 1) as its mode
            // extra.
            super.onPostExecute(result);
            if (mainActivity == null) return;

            if (!mIsApplicationRegister) {
                MainActivity.setIsMainModeLoadingAppList(false);
                MainActivity.setIsSettingModeLoadingAppList(false);
            }

            if (mIsMainModeClickedAppList || mIsSettingModeClickedAppList) {
                if (mIsMainModeClickedAppList) {
                    mainActivity.mViewMode = VIEW_MAIN;
                    MainActivity.setIsMainModeClickedAppList(false);
                } else {
                    mainActivity.mViewMode = VIEW_SETTING;
                    MainActivity.setIsSettingModeClickedAppList(false);
                }

                Intent intent = new Intent();
                intent.putExtra("mode", mainActivity.mViewMode);
                intent.setClassName(mainActivity.getPackageName(), AppListActivity.class.getCanonicalName());
                ApplicationHelper.startActivityForIntent(mainActivity, intent);
            }

        }
    }
}
