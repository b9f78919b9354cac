/*
 * Drives the home screen end to end under Robolectric, starting each test from StarterActivity
 * through home() and then tapping views by id. Each test reads results back in three ways:
 * launched intents through next(), dialogs through dialog() and press(), and stored values from
 * the shared preferences. A test seeds keys such as firstBootDay or slot entries before home() to
 * choose between the first-boot path and a prepared home screen. The app list is built on a
 * background task, so entry, resume() and teardown all wait in waitAppList() before anything is
 * asserted. Started intents queue up in order, and each next() removes one.
 */
package jp.ne.brivario.home2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import jp.ne.brivario.home2.Host;
import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.model.ApplicationListData;
import jp.ne.brivario.home2.model.LauncherModel;
import jp.ne.brivario.home2.utility.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Home screen jobs, each followed from the app's entry as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Package given to install(); its single activity is registered as APP + ".Main", so a
     * component read back from preferences looks like "com.example.app/com.example.app.Main".
     */
    private static final String APP = "com.example.app";
    /**
     * Its shadow records every started activity, granted permission and toast, so all assertions
     * read from it rather than from a single activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    /**
     * Controller for the most recent home screen; home() replaces it, and resume() and the
     * home-key step drive its lifecycle.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() {
        Host.setUp();
        prefs = AppPrefs.getSharedPreferences(app);
        // These flags are static, so they are cleared before every test; otherwise a setting-mode
        // or list click left by an earlier test would change which path a tap takes.
        BaseActivity.isApplicationStart = false;
        MainActivity.setIsMainModeClickedAppList(false);
        MainActivity.setIsSettingModeClickedAppList(false);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for a list build still running when the test ends, so its result is not delivered
        // into the next test's state.
        waitAppList();
    }

    // ---- helpers ----

    /** Opens the app as the launcher does: StarterActivity, then the home screen it starts. */
    private MainActivity home() throws Exception {
        // The launcher intent makes StarterActivity start the home screen; that started intent is
        // then used to build MainActivity, just as the system would deliver it.
        Activity starter = Robolectric.buildActivity(StarterActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // This reads the starter's own shadow, while next() reads the application's queue, which
        // is drained below.
        home = Robolectric.buildActivity(MainActivity.class, shadowOf(starter).getNextStartedActivity()).setup();
        waitAppList();
        // Drains every intent queued during start-up, so a test's first next() sees only what its
        // own taps started; an empty queue returns null and ends the loop.
        while (next() != null) {
            // the permission request the home screen makes on start
        }
        return home.get();
    }

    /** Lets the home screen's app-list build (an AsyncTask) finish. */
    private static void waitAppList() throws Exception {
        // Polls until the loading flag clears, then idles the main looper so the task's posted
        // result, such as list updates and slot refreshes, actually runs.
        Host.await(() -> !MainActivity.isMainModeLoadingAppList());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void resume() throws Exception {
        // Pausing and resuming reruns onResume, which rebuilds the list and rereads slots from
        // preferences; tests call this after changing preferences or returning from another
        // screen.
        home.pause().resume();
        waitAppList();
    }

    private void tap(int id) {
        home.get().findViewById(id).performClick();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registers a package whose ".Main" activity answers ACTION_MAIN with the given category, so
     * launcher, email or home lookups find it. For example, install(APP, "例アプリ",
     * CATEGORY_LAUNCHER) yields the component com.example.app/com.example.app.Main, listed as
     * 例アプリ.
     */
    private void install(String pkg, String label, String category) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // nonLocalizedLabel is the title that the list rows and slot labels show for this
        // activity.
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static AlertDialog dialog() {
        // Returns the latest dialog shown in the test, even a dismissed one, so a test asserts
        // right after the step that should show a new one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogText() {
        // Only for dialogs whose content is a single TextView view rather than a plain message.
        return ((TextView) shadowOf(dialog()).getView()).getText().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling runs work the click posts, such as dismissal or a follow-up dialog, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails fast if the intent targets another class, then builds the activity from that exact
        // intent so its extras, such as "mode", reach it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the list row with the given title. */
    private static void tapRow(Activity list, String title) {
        ListView view = list.findViewById(R.id.applist);
        // Rows are matched by title; performItemClick with a null view still fires the list's item
        // listener for position i.
        for (int i = 0; i < view.getCount(); i++) {
            if (title.equals(((ApplicationListData) view.getItemAtPosition(i)).getPackageTitle())) {
                view.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // ---- jobs ----

    @Test
    public void launcherEntryOpensHomeAndFinishes() {
        ActivityController<StarterActivity> starter = Robolectric.buildActivity(StarterActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(starter.get().isFinishing());
    }

    @Test
    public void firstBootFillsSlotsTemplatesAndShowsClock() throws Exception {
        // The slot-1 number is seeded before the first boot so the test can show that first boot
        // resets it to "" even when one is already stored.
        prefs.edit().putString("1_tel", "0312345678").commit();
        MainActivity main = home();

        // With no firstBootDay stored, first boot fills the slot 1 and 2 app names, writes five
        // subject/body template pairs, clears slot 1's number and records firstBootDay.
        assertEquals("com.ageet.AGEphone", prefs.getString("1_appName", null));
        assertEquals("default_contacts", prefs.getString("2_appName", null));
        assertEquals("連絡帳", text(main, R.id.application_textView2));
        for (int i = 1; i <= 5; i++) {
            assertFalse(prefs.getString("safety_subject" + i, "").isEmpty());
            assertFalse(prefs.getString("safety_body" + i, "").isEmpty());
        }
        assertEquals("", prefs.getString("1_tel", null));
        assertFalse(prefs.getString("firstBootDay", "").isEmpty());
        assertTrue(text(main, R.id.setting_title_text).endsWith("Ver.6.0.6"));
        assertEquals(new SimpleDateFormat(main.getString(R.string.time_format_date)).format(new Date()),
                text(main, R.id.datetime_date));
        assertFalse(text(main, R.id.datetimeTime).isEmpty());

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_CONTACTS));
        // A fresh int array is all zeros, which is PERMISSION_GRANTED, so no dialog shows; the
        // all-denied array that follows shows the message, and its positive button opens this
        // app's details settings.
        main.onRequestPermissionsResult(1, asked, new int[asked.length]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(1, asked, denied);
        assertEquals("設定画面の[権限]から[電話]と[連絡先]を許可してください。", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());
    }

    @Test
    public void versionUpNoticeNamesVersionAndOkRecordsIt() throws Exception {
        // Seeding firstBootDay skips first boot, and the stored 6.0.5 differs from the running
        // 6.0.6, which brings up the version notice; slot 1's stale title is replaced by the label
        // shown.
        prefs.edit().putString("firstBootDay", "2025").putString(AppPrefs.KEY_VERSION_NAME, "6.0.5")
                .putString("1_appName", "com.ageet.AGEphone").putString("1_appTitle", "古い名前").commit();
        MainActivity main = home();

        assertTrue(shadowOf(dialog()).getMessage().toString().contains("6.0.6"));
        assertEquals("AGEphone", text(main, R.id.application_textView1));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("6.0.6", prefs.getString(AppPrefs.KEY_VERSION_NAME, null));
    }

    @Test
    public void slotLaunchesInstalledAppUserPageAndStorePage() throws Exception {
        install(APP, "例アプリ", Intent.CATEGORY_LAUNCHER);
        // Four kinds of slot are covered: an installed package, two special names that open web
        // pages, and a package that is not installed, which leads to its store page.
        prefs.edit().putString("firstBootDay", "2025")
                .putString("1_appName", APP).putString("1_appTitle", "例アプリ")
                .putString("3_appName", "brivario_user_page").putString("4_appName", "brivario_mypage")
                .putString("6_appName", "jp.co.welby.mykarte").commit();
        home();

        tap(R.id.application_button1);
        assertEquals(APP, next().getComponent().getPackageName());
        // A slot launch records the launched package as the last used app.
        assertEquals(APP, prefs.getString("0_useApplicationName", null));

        tap(R.id.application_button3);
        Intent page = next();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.example.jp/user/", page.getStringExtra(WebViewActivity.URL_EXTRA));
        tap(R.id.application_button4);
        assertEquals("https://www.example.jp/mypage/", next().getStringExtra(WebViewActivity.URL_EXTRA));

        tap(R.id.application_button6);
        Intent store = next();
        // The store intent is pinned to the store app's package as well as carrying the details
        // URL, so only that app handles it.
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.welby.mykarte&hl=ja",
                store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void registerAppIntoSlotThroughListMode1() throws Exception {
        install(APP, "例アプリ", Intent.CATEGORY_LAUNCHER);
        MainActivity main = home();

        // In setting mode a slot tap opens the app list in mode 1 to choose an app for that slot,
        // instead of launching it.
        tap(R.id.setting_button);
        tap(R.id.application_button1);
        Intent intent = next();
        assertEquals(1, intent.getIntExtra("mode", -1));
        AppListActivity list = open(AppListActivity.class, intent);
        tapRow(list, "例アプリ");
        assertEquals("「例アプリ」を登録しますか？", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());

        resume();
        // The chosen app is stored as a flattened "package/class" component, not as a bare
        // package.
        assertEquals(APP + "/" + APP + ".Main", prefs.getString("1_appName", null));
        assertEquals("例アプリ", text(main, R.id.application_textView1));
        assertNotNull(((ImageView) main.findViewById(R.id.application_imageView1)).getDrawable());

        // A long title shrinks the label; a shorter one afterwards grows back.
        TextView label = main.findViewById(R.id.application_textView1);
        // An exact 10-pixel width makes the long title overflow, so the label shrinks its text
        // size; the one-character title measured at the same width must come out larger again.
        int width = View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY);
        label.setText("とても長い名前のアプリケーション");
        label.measure(width, View.MeasureSpec.UNSPECIFIED);
        float shrunk = label.getTextSize();
        label.setText("例");
        label.measure(width, View.MeasureSpec.UNSPECIFIED);
        assertTrue(label.getTextSize() > shrunk);
    }

    @Test
    public void appListMode0ListsEntriesAndLaunchesTappedApp() throws Exception {
        install(APP, "例アプリ", Intent.CATEGORY_LAUNCHER);
        home();

        tap(R.id.button_application);
        AppListActivity list = open(AppListActivity.class, next());
        StringBuilder titles = new StringBuilder();
        // Built-in entries come first in a fixed order, and the installed app is appended last.
        for (ApplicationListData row : LauncherModel.getApplicationList()) {
            titles.append(row.getPackageTitle()).append(',');
        }
        assertEquals("Playストア,最近使ったアプリ,その他のアプリ,あんしんメール,アルバム,連絡帳,電卓,カレンダー,例アプリ,",
                titles.toString());

        tapRow(list, "例アプリ");
        // In mode 0 a row tap launches the app at once, with no confirmation, and records the
        // component.
        assertEquals(APP + ".Main", next().getComponent().getClassName());
        assertEquals(APP + "/" + APP + ".Main", prefs.getString("0_useApplicationName", null));
    }

    @Test
    public void mailButtonChoosesMailAppThenLaunchesItAndSettingsClearIt() throws Exception {
        install("com.example.mail", "例メール", Intent.CATEGORY_APP_EMAIL);
        home();

        tap(R.id.button_mail);
        Intent intent = next();
        // Mode 2 is the mail-app chooser; after a choice is confirmed, the same button launches
        // that app directly.
        assertEquals(2, intent.getIntExtra("mode", -1));
        AppListActivity list = open(AppListActivity.class, intent);
        tapRow(list, "例メール");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("例メール", prefs.getString("emailApplicationTitle", null));

        resume();
        tap(R.id.button_mail);
        assertEquals("com.example.mail.Main", next().getComponent().getClassName());

        // SettingActivity reads the same preferences, so it shows the chosen title; clearing it
        // empties the stored name and shows the unset label.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("例メール", text(setting, R.id.advanced_setting_email_name));
        setting.findViewById(R.id.advanced_setting_email_button).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("emailApplicationName", null));
        assertEquals("未設定", text(setting, R.id.advanced_setting_email_name));
    }

    @Test
    public void internetOpensBaseUrlAndCameraOpensStillCamera() throws Exception {
        home();
        tap(R.id.button_internet);
        assertEquals("https://www.example.jp/", next().getDataString());

        resume();
        tap(R.id.button_camera);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, next().getAction());

        // The changed URL is only used after resume(), which rereads the preference.
        prefs.edit().putString(AppPrefs.KEY_NET_URL, "https://example.org/top").commit();
        resume();
        tap(R.id.button_internet);
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/top", web.getDataString());

        // No camera app: a toast, and the internet button still starts the browser afterwards.
        resume();
        // With activity checking on, starting an intent that nothing handles fails, so the camera
        // tap shows the start-error toast; a browser is registered first so the internet tap still
        // resolves.
        shadowOf(app).checkActivities(true);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        Host.addActivity(app, new ComponentName("com.example.browser", "com.example.browser.Main"), view);
        tap(R.id.button_camera);
        assertEquals(app.getString(R.string.application_start_err), ShadowToast.getTextOfLatestToast());
        tap(R.id.button_internet);
        assertEquals("https://example.org/top", next().getDataString());
    }

    @Test
    public void speedDialRegistersCallsAndDeletes() throws Exception {
        // CALL_PHONE is granted in advance but READ_CONTACTS is not, so the first tap only
        // requests permission with code 7 and starts nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Uri contact = Host.addContact(app, "山田", new String[]{"090-1111-2222", "03-1234-5678"}, new String[0]);
        MainActivity main = home();

        tap(R.id.speed_dial1);
        assertNull(next());
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Answering request 7 as granted lets the same tap continue to the contact picker.
        main.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_CONTACTS}, new int[1]);
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's result arrives while the home screen is paused, as on a real return, and
        // resume() then refreshes it.
        home.pause();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        resume();
        // The contact has two numbers; choosing row 1 picks 03-1234-5678, and the first positive
        // press confirms that choice before the registration question appears.
        dialog().getListView().performItemClick(null, 1, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("山田さん\n03-1234-5678\nをスピードダイヤルに登録しますか？", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("03-1234-5678", prefs.getString("1_tel", null));
        assertEquals("山田", text(main, R.id.speed_dial_text_view1));

        resume();
        tap(R.id.speed_dial1);
        assertEquals("山田さん\n03-1234-5678\nに電話をかけますか？", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialed URI carries the stored number without hyphens, after a fixed prefix that the
        // test pins exactly as the app builds it.
        assertEquals("tel:0037680312345678", call.getDataString());

        tap(R.id.setting_button);
        // In setting mode, tapping a filled speed dial's image offers deletion; confirming empties
        // the number and restores the default label.
        tap(R.id.speed_dial_image_view1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("1_tel", null));
        assertEquals("スピードダイヤル1", text(main, R.id.speed_dial_text_view1));
    }

    @Test
    public void buzzerSoundsOnLongPressAndStopsOnTap() throws Exception {
        MainActivity main = home();
        // The buzzer's player sits in private fields, so reflection reads mPreventionBuzzer and
        // then its mMediaPlayer to check isPlaying directly.
        Field buzzer = MainActivity.class.getDeclaredField("mPreventionBuzzer");
        buzzer.setAccessible(true);
        Field player = buzzer.getType().getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        android.media.MediaPlayer sound = (android.media.MediaPlayer) player.get(buzzer.get(main));

        // A long press starts the sound, and a plain tap stops it without launching the slot's
        // app.
        main.findViewById(R.id.application_button5).performLongClick();
        assertTrue(sound.isPlaying());
        tap(R.id.application_button5);
        assertFalse(sound.isPlaying());
        assertNull(next());
    }

    @Test
    public void phoneButtonFollowsDialAppSettingAndAgeMode() throws Exception {
        home();
        // With no dial setting stored, the phone button opens FusionActivity; storing
        // DIAL_APP_DEFAULT switches it to the system dialer.
        tap(R.id.button_telephone);
        assertEquals(FusionActivity.class.getName(), next().getComponent().getClassName());
        prefs.edit().putInt(AppPrefs.KEY_DIAL_APP, AppPrefs.DIAL_APP_DEFAULT).commit();
        tap(R.id.button_telephone);
        assertEquals(Intent.ACTION_DIAL, next().getAction());

        prefs.edit().putInt(AppPrefs.THEME_CODE, AppPrefs.THEME_CODE_TRIAL).commit();
        // A fresh home screen is built so that it is created under the trial theme code stored
        // just before.
        home();
        tap(R.id.button_telephone);
        assertEquals("https://play.google.com/store/apps/details?id=com.ageet.AGEphone&hl=ja", next().getDataString());
    }

    @Test
    public void settingModeButtonsBackAndHomeKey() throws Exception {
        prefs.edit().putString("firstBootDay", "2025").putString("1_tel", "0312345678").putString("1_name", "山田").commit();
        MainActivity main = home();
        // Back on the home screen must leave it running.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        tap(R.id.setting_button);
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting).getVisibility());
        tap(R.id.android_setting);
        assertEquals(Settings.ACTION_SETTINGS, next().getAction());
        tap(R.id.android_home_setting);
        assertEquals(SettingActivity.class.getName(), next().getComponent().getClassName());
        // The other home app is installed only after the home screen is up; the android_home
        // button still finds it and targets that package.
        install("com.example.home", "他のホーム", Intent.CATEGORY_HOME);
        tap(R.id.android_home);
        assertEquals("com.example.home", next().getPackage());
        tap(R.id.button_return);
        assertEquals(View.GONE, main.findViewById(R.id.setting).getVisibility());

        tap(R.id.setting_button);
        tap(R.id.speed_dial_image_view1);
        assertTrue(dialog().isShowing());
        // Pressing home is modelled as the close-system-dialogs broadcast followed by a new home
        // intent; together they must dismiss the open delete dialog and leave setting mode.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // the device pauses the home screen, hands it the home intent and resumes it
        home.pause().newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).resume();
        waitAppList();
        assertFalse(dialog().isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.setting).getVisibility());
    }

    @Test
    public void batteryIconFollowsLevelAndCharging() throws Exception {
        MainActivity main = home();
        // A level of 50 out of 100 while charging is expected to select icon_battery_charging_66;
        // the check compares the resource the drawable was created from.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = main.findViewById(R.id.battery_icon);
        assertEquals(R.drawable.icon_battery_charging_66, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void detailedSettingsUrlThemeDialVersionAndPolicy() throws Exception {
        home();
        tap(R.id.setting_button);
        tap(R.id.android_home_setting);
        // SettingActivity is built from the intent the home screen actually started.
        ActivityController<SettingActivity> controller =
                Robolectric.buildActivity(SettingActivity.class, next()).setup();
        SettingActivity setting = controller.get();
        assertEquals("バージョン：6.0.6", text(setting, R.id.advanced_setting_version));

        EditText url = setting.findViewById(R.id.advanced_setting_internet_base_url);
        // Validation runs as the text changes: a value without the http prefix gets one message,
        // and a malformed http URL (here containing a space) gets another.
        url.setText("ftp");
        assertEquals("URLは http から入力してください。", text(setting, R.id.advanced_setting_internet_base_url_sub_message));
        url.setText("http://exa mple");
        assertEquals("URLが正しくありません。", text(setting, R.id.advanced_setting_internet_base_url_sub_message));
        // While the URL is invalid, back is consumed, shows a toast and keeps the screen open; a
        // valid URL lets back finish it.
        assertTrue(setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("URLが正しくありません。", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());

        url.setText("https://example.org/");
        setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(setting.isFinishing());
        // The URL is checked only after pause, the step after which it is expected in preferences.
        controller.pause();
        assertEquals("https://example.org/", prefs.getString(AppPrefs.KEY_NET_URL, null));

        ((Spinner) setting.findViewById(R.id.sp_dial_app)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppPrefs.DIAL_APP_DEFAULT, prefs.getInt(AppPrefs.KEY_DIAL_APP, -1));
        ((Spinner) setting.findViewById(R.id.sp_change_theme)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppPrefs.THEME_CODE_TRIAL, prefs.getInt(AppPrefs.THEME_CODE, -1));
        // Changing the theme also starts MainActivity again.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        setting.findViewById(R.id.privacy_policy).performClick();
        assertEquals("https://www.example.jp/privacy/", next().getDataString());
    }

    /** A harmless mistake: an empty speed dial tapped in setting mode does nothing and blocks nothing. */
    @Test
    public void emptySpeedDialTappedInSettingModeIsIgnored() throws Exception {
        // Slot 2 is empty here because no firstBootDay-free first boot fills it; the tap in
        // setting mode must show no dialog, start nothing and leave the next slot tap working.
        home();
        tap(R.id.setting_button);
        tap(R.id.speed_dial_image_view2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(next());
        tap(R.id.application_button2);
        assertEquals(1, next().getIntExtra("mode", -1));
    }
}
