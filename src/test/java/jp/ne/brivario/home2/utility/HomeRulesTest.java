/*
 * Checks small rules the home screen leans on, each against the real helper and the app's shared
 * preferences. The rules cover which dialer is used, the recently used application list, package
 * and class splitting, base URL checks, the replacement of one calling app's slot entries, and the
 * battery icon bands. Preferences come from AppPrefs and are written with commit, so each read
 * sees the change at once.
 */
package jp.ne.brivario.home2.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.widget.ImageView;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.activity.SettingActivity;
import jp.ne.brivario.home2.receiver.BatteryChangedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the home screen jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppPrefs.getSharedPreferences(app);

    @Test
    public void dialAppFallsBackToFusionSettingThenInApp() {
        // With nothing stored, the in-app dialer is used. The fusion setting picks default for 0
        // and in-app for 1, and a stored dial app value wins over it: the last step's 0 beats a
        // fusion setting of 1.
        assertEquals(AppPrefs.DIAL_APP_IN_APP, AppPrefs.getDialApp(prefs));
        prefs.edit().putInt(AppPrefs.KEY_FUSION_SETTING, 0).commit();
        assertEquals(AppPrefs.DIAL_APP_DEFAULT, AppPrefs.getDialApp(prefs));
        prefs.edit().putInt(AppPrefs.KEY_FUSION_SETTING, 1).commit();
        assertEquals(AppPrefs.DIAL_APP_IN_APP, AppPrefs.getDialApp(prefs));
        prefs.edit().putInt(AppPrefs.KEY_DIAL_APP, 0).commit();
        assertEquals(AppPrefs.DIAL_APP_DEFAULT, AppPrefs.getDialApp(prefs));
    }

    private String history() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Missing slots read "?", so each "" in an expected string is a slot the helper wrote
            // as empty.
            names.append(prefs.getString(i + "_useApplicationName", "?")).append(',');
        }
        return names.toString();
    }

    @Test
    public void applicationHistoryKeepsFiveNewestWithoutDuplicatesAndSkipsIgnored() {
        // Names go newest first into slots 0 to 4. After a…f, a falls off; saving c again moves it
        // to slot 0 and closes its old gap, with titles moving along with names. The store package
        // is not recorded.
        InformationHelper.saveApplicationHistory(app, "a", "A");
        InformationHelper.saveApplicationHistory(app, "b", "B");
        assertEquals("b,a,,,,", history());
        for (String name : new String[]{"c", "d", "e", "f"}) {
            InformationHelper.saveApplicationHistory(app, name, name.toUpperCase());
        }
        assertEquals("f,e,d,c,b,", history());
        InformationHelper.saveApplicationHistory(app, "c", "C");
        assertEquals("c,f,e,d,b,", history());
        assertEquals("C", prefs.getString("0_useApplicationTitle", null));
        assertEquals("B", prefs.getString("4_useApplicationTitle", null));
        InformationHelper.saveApplicationHistory(app, "com.android.vending", "Playストア");
        assertEquals("c,f,e,d,b,", history());
    }

    @Test
    public void packageAndClassNamesSplitAtTheDivider() {
        // The part before '/' is the package and the rest is the class name. No slash, or nothing
        // after it, gives an empty class, and "/" gives two empty parts.
        String[][] cases = {
                {"com.example/com.example.Main", "com.example", "com.example.Main"},
                {"com.example", "com.example", ""},
                {"com.example/", "com.example", ""},
                {"/", "", ""},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], PackageHelper.getPackageName(app, c[0]));
            assertEquals(c[0], c[2], PackageHelper.getName(app, c[0]));
        }
    }

    @Test
    public void baseUrlIsValidWhenEmptyOrAnHttpWebUrl() {
        // Empty or blank means no base URL and passes; anything else needs an http(s) scheme and
        // no space.
        assertTrue(SettingActivity.isValidateUrl(""));
        assertTrue(SettingActivity.isValidateUrl("   "));
        assertTrue(SettingActivity.isValidateUrl("https://www.example.jp/top?a=1"));
        assertFalse(SettingActivity.isValidateUrl("www.example.jp"));
        assertFalse(SettingActivity.isValidateUrl("http://exa mple.jp"));
    }

    @Test
    public void replaceApplicationSwapsSmartalkNameAndTitleSeparately() {
        // Slot 2 holds the listed package and title, slot 4 the title only, and slot 6 neither.
        // Name and title are matched on their own, so slot 4 gets only its title replaced and slot
        // 6 is left as it is.
        prefs.edit().putString("2_appName", "jp.co.fusioncom.smartalk.android").putString("2_appTitle", "SMARTalk")
                .putString("4_appName", "com.example").putString("4_appTitle", "SMARTalk")
                .putString("6_appName", "com.example").putString("6_appTitle", "例").commit();
        ApplicationHelper.replaceApplication(app);
        assertEquals("com.ageet.AGEphone", prefs.getString("2_appName", null));
        assertEquals("AGEphone", prefs.getString("2_appTitle", null));
        assertEquals("com.example", prefs.getString("4_appName", null));
        assertEquals("AGEphone", prefs.getString("4_appTitle", null));
        assertEquals("例", prefs.getString("6_appTitle", null));
    }

    @Test
    public void batteryIconBandsByPercentAndCharging() {
        ImageView icon = new ImageView(app);
        BatteryChangedReceiver receiver = new BatteryChangedReceiver(icon);
        // The full icon holds from 66 percent of the scale: 132/200 is full, 131/200 drops to the
        // 66 icon, 34 percent stays there and 33 drops to the 33 icon. Status FULL is drawn as not
        // charging, and the charging icons use the same cuts.
        int[][] cases = {
                // level, scale, status, icon
                {100, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.icon_battery_full},
                {132, 200, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.icon_battery_full},
                {131, 200, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.icon_battery_66},
                {34, 100, BatteryManager.BATTERY_STATUS_FULL, R.drawable.icon_battery_66},
                {33, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, R.drawable.icon_battery_33},
                {66, 100, BatteryManager.BATTERY_STATUS_CHARGING, R.drawable.icon_battery_charging_full},
                {65, 100, BatteryManager.BATTERY_STATUS_CHARGING, R.drawable.icon_battery_charging_66},
                {0, 100, BatteryManager.BATTERY_STATUS_CHARGING, R.drawable.icon_battery_charging_33},
        };
        for (int[] c : cases) {
            receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, c[0])
                    .putExtra(BatteryManager.EXTRA_SCALE, c[1]).putExtra(BatteryManager.EXTRA_STATUS, c[2]));
            assertEquals(c[0] + "/" + c[1], c[3], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // This intent has no level, scale or status extras, and the icon becomes the lowest
        // charging one.
        receiver.onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(R.drawable.icon_battery_charging_33, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
