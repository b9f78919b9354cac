/*
 * Exercises FusionActivity, the in-app dialer, through its buttons and dialogs. Each test builds
 * it from an intent and presses keys whose view ids are named tel0 to tel9. It then checks the
 * formatted number shown, the text of the confirmation AlertDialog, and the intent started once
 * the call is confirmed. setUp grants the phone and contacts permissions, and Host supplies the
 * contacts. tearDown resets Build.MODEL and DialogFragmentHelper's static dialog, because both are
 * static and would otherwise carry into the next test.
 */
package jp.ne.brivario.home2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.brivario.home2.Host;
import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.utility.DialogFragmentHelper;

/** The in-app dialer and its contacts, driven from the dialer screen. */
@RunWith(RobolectricTestRunner.class)
public class FusionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String model = Build.MODEL;

    @Before
    public void setUp() {
        Host.setUp();
        DialogFragmentHelper.dialog = null; // static: a dialog left from an earlier test's window
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // Undoes the model name that the emergency test set through reflection.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        DialogFragmentHelper.dialog = null;
    }

    /** The intent the home screen's phone button sends. */
    public static Activity dialer(Intent intent) {
        return Robolectric.buildActivity(FusionActivity.class, intent).setup().get();
    }

    /** The next activity started, past the dialer's permission request that every start makes. */
    public static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Skips permission-request starts recursively: for example, REQUEST_PERMISSIONS followed
        // by ACTION_CALL returns ACTION_CALL. Returns null when nothing else was started.
        return i != null && i.getAction() != null && i.getAction().endsWith("REQUEST_PERMISSIONS") ? next(a) : i;
    }

    public static Intent homeIntent() {
        // A MAIN/LAUNCHER intent with an explicit component and no tel data, so the dialer opens
        // empty with its back button available.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.ne.brivario.home2", FusionActivity.class.getName());
    }

    public static String message(AlertDialog dialog) {
        // The dialog's custom view is a TextView holding the message.
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    public static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses the dialog's button and returns the activity the press started. */
    public static Intent press(Activity activity, AlertDialog dialog, int which) {
        // Idling runs the work the click posted before the next started activity is read.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        return next(activity);
    }

    private static void keys(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit c is pressed through the view whose id is named tel + c; for example, '7'
            // presses tel7.
            a.findViewById(a.getResources().getIdentifier("tel" + c, "id", a.getPackageName())).performClick();
        }
    }

    private static String shown(Activity a) {
        return ((TextView) a.findViewById(R.id.tel_number)).getText().toString();
    }

    @Test
    public void keypadFormatsAndCallsWithPrefixAfterConfirm() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        Activity a = dialer(homeIntent());
        // Resetting after the activity is built drops any tones played during setup. The tenth key
        // pressed, at index 9, is the 7.
        ShadowToneGenerator.reset();
        keys(a, "0901234567");
        // Ten digits show as 090-1234-567, and the eleventh regroups them as 090-1234-5678.
        assertEquals("090-1234-567", shown(a));
        assertEquals(ToneGenerator.TONE_DTMF_7, ShadowToneGenerator.getPlayedTones().get(9).type());
        keys(a, "8");
        assertEquals("090-1234-5678", shown(a));
        // A long press on 0 enters '+'. The display then shows the raw digits cut at the front
        // with an ellipsis, and deleting the '+' brings the grouped form back.
        a.findViewById(R.id.tel0).performLongClick();
        assertEquals("…9012345678+", shown(a));
        a.findViewById(R.id.tel_number_delete).performClick();
        assertEquals("090-1234-5678", shown(a));

        a.findViewById(R.id.call).performClick();
        AlertDialog confirm = latest();
        assertEquals("090-1234-5678\nに電話をかけますか？", message(confirm));
        Intent call = press(a, confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled URI has no hyphens, and the default prefix appears in front of the typed
        // digits.
        assertEquals("tel:00376809012345678", call.getData().toString());
    }

    @Test
    public void callWithNoNumberShowsMessage() {
        Activity a = dialer(homeIntent());
        a.findViewById(R.id.call).performClick();
        assertEquals(a.getString(R.string.fusion_no_number), message(latest()));
        assertNull(next(a));
        keys(a, "003768"); // the default prefix alone is no number either
        a.findViewById(R.id.call).performClick();
        assertEquals(a.getString(R.string.fusion_no_number), message(latest()));
        assertNull(next(a));
    }

    @Test
    public void telIntentFillsTheNumber() {
        // Opened with a tel URI that carries the default prefix, the dialer shows the number
        // without the prefix and hides its back button.
        Activity a = dialer(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0037680312345678")));
        assertEquals("03-1234-5678", shown(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.back).getVisibility());
        // A 0120 number is grouped as 4-2-4 digits.
        a = dialer(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0120123456")));
        assertEquals("0120-12-3456", shown(a));
    }

    @Test
    public void emergencyNumberOnArrowsM04OpensEmergencyDialer() {
        // The emergency path tested here depends on the model name, which is set through
        // reflection and restored in tearDown.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "arrowsM04");
        Activity a = dialer(homeIntent());
        keys(a, "110");
        a.findViewById(R.id.call).performClick();
        ShadowLooper.idleMainLooper();
        // The warning is a DialogFragment under the tag dlg_1, so it is fetched from the fragment
        // manager and its dialog pressed directly.
        DialogFragment fragment = (DialogFragment) a.getFragmentManager().findFragmentByTag("dlg_1");
        Intent started = press(a, (AlertDialog) fragment.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.android.phone/com.android.phone.EmergencyDialer", started.getComponent().flattenToString());
    }

    @Test
    public void addressBookPicksContactChoosesNumberAndCalls() {
        Uri contact = Host.addContact(app, "山田太郎", new String[]{"0312345678", "09011112222"}, new String[0]);
        Activity a = dialer(homeIntent());
        a.findViewById(R.id.address_book).performClick();
        Intent pick = next(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));

        AlertDialog choose = latest();
        ListView list = choose.getListView();
        // Chooses the second number, at index 1, from the contact's two numbers.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Choosing a number only closes the list; no activity starts until the call is confirmed.
        assertNull(press(a, choose, AlertDialog.BUTTON_POSITIVE));
        AlertDialog confirm = latest();
        // When a contact was picked, the confirmation adds the contact's name with さん above the
        // number.
        assertEquals("山田太郎さん\n090-1111-2222\nに電話をかけますか？", message(confirm));
        Intent call = press(a, confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:00376809011112222", call.getData().toString());

        a.findViewById(R.id.edit_address_book).performClick();
        Intent contacts = next(a);
        assertEquals(Intent.ACTION_VIEW, contacts.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contacts.getData());
    }

    @Test
    public void deniedDialerPermissionsLeadToAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
        Activity a = dialer(homeIntent());
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // Each -1 is PackageManager.PERMISSION_DENIED, one for each of the three permissions
        // asked.
        a.onRequestPermissionsResult(12, asked, new int[]{-1, -1, -1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("電話の権限が許可されていません", shadowOf(dialog).getTitle().toString());
        assertEquals("設定画面の[権限]から[電話]と[連絡先]を許可してください。", shadowOf(dialog).getMessage().toString());
        Intent settings = press(a, dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's own details page, addressed as package:<name>.
        assertEquals("package:jp.ne.brivario.home2", settings.getData().toString());
    }
}
