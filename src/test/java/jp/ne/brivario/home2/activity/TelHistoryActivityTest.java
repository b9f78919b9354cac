/*
 * Drives the call history screen under Robolectric and checks what each list shows and what taps
 * start. Call log rows and contacts are seeded through Host before the screen opens. history()
 * opens the screen, either as the dialer's history button would or from a given intent, and polls
 * until the background load has filled the lists. rows(), row() and tap() then work on the adapter
 * of the chosen list. setUp resets Host and the shared dialog field and grants the permissions
 * before each test, and tearDown puts back Build.MODEL, which labels() overwrites.
 */
package jp.ne.brivario.home2.activity;

import static jp.ne.brivario.home2.activity.FusionActivityTest.dialer;
import static jp.ne.brivario.home2.activity.FusionActivityTest.homeIntent;
import static jp.ne.brivario.home2.activity.FusionActivityTest.latest;
import static jp.ne.brivario.home2.activity.FusionActivityTest.message;
import static jp.ne.brivario.home2.activity.FusionActivityTest.next;
import static jp.ne.brivario.home2.activity.FusionActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.ne.brivario.home2.Host;
import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.utility.DialogFragmentHelper;

/** The call history, opened from the dialer's history button. */
@RunWith(RobolectricTestRunner.class)
public class TelHistoryActivityTest {

    /**
     * Base call time; it falls on a whole minute, so offsets of a few milliseconds still format to
     * the same minute as at(T), which labels() relies on.
     */
    private static final long T = 1718400000000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Build.MODEL as found before any test, so tearDown can restore it after labels() has changed
     * it.
     */
    private final String model = Build.MODEL;

    @Before
    public void setUp() {
        Host.setUp();
        // Cleared before and after each test so a dialog left by an earlier test is never taken
        // for this one's latest.
        DialogFragmentHelper.dialog = null;
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        DialogFragmentHelper.dialog = null;
    }

    /** Opens the history as the dialer does and waits for its loading thread. */
    public static Activity history(Intent intent) throws InterruptedException {
        // With no intent, the dialer is opened on the home intent and its history button is
        // clicked; the intent that click starts is the one used.
        if (intent == null) {
            Activity dialer = dialer(homeIntent());
            dialer.findViewById(R.id.call_history).performClick();
            intent = next(dialer);
        }
        Activity h = Robolectric.buildActivity(TelHistoryActivity.class, intent).setup().get();
        // The lists are filled off the main thread, and the missed list's adapter is set only once
        // loading ends. So this polls up to 1000 times, 10 ms apart (about 10 s), idling the main
        // looper each time so the posted result can run. On timeout the activity is returned as it
        // is.
        for (int n = 0; n < 1000 && list(h, R.id.history_missed_call_list).getAdapter() == null; n++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return h;
    }

    static ListView list(Activity h, int id) {
        return h.findViewById(id);
    }

    static View row(Activity h, int list, int i) {
        // Builds the row fresh from the adapter with no view to recycle, so it reflects the
        // adapter's current data rather than a laid-out child.
        return list(h, list).getAdapter().getView(i, null, list(h, list));
    }

    /** Name and status line of each row as shown. */
    public static String rows(Activity h, int list) {
        // Each row becomes "name status date|", e.g. "0120123456 [不在] " + at(T + 120000) + "|"; an
        // empty list gives "".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list(h, list).getAdapter().getCount(); i++) {
            View row = row(h, list, i);
            s.append(((TextView) row.findViewById(R.id.tel_history_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tel_history_date)).getText()).append('|');
        }
        return s.toString();
    }

    private static String at(long t) {
        // Minute resolution in the default time zone, the form the rows' date text is expected to
        // take.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(t));
    }

    private static void tap(Activity h, int list, int i) {
        // Position and id are both i, as the list would pass them on a real tap.
        list(h, list).performItemClick(row(h, list, i), i, i);
    }

    @Test
    public void tabsFromCallLogTapCallsAndHiddenNumberIsRefused() throws Exception {
        // The contact makes the incoming number show by name. The outgoing number is stored with
        // the prefix and shows without it, and the empty number shows as 非通知.
        Host.addContact(app, "山田太郎", new String[]{"0312345678"}, new String[0]);
        Host.addCall(app, "0312345678", CallLog.Calls.INCOMING_TYPE, T);
        Host.addCall(app, "00376809011112222", CallLog.Calls.OUTGOING_TYPE, T + 60000);
        Host.addCall(app, "0120123456", CallLog.Calls.MISSED_TYPE, T + 120000);
        Host.addCall(app, "", CallLog.Calls.MISSED_TYPE, T + 180000);
        Activity h = history(null);

        // Rows are newest first: the all list holds every type, the missed list only the two
        // missed calls.
        assertEquals("非通知 [不在] " + at(T + 180000) + "|0120123456 [不在] " + at(T + 120000)
                + "|09011112222 [発信] " + at(T + 60000) + "|山田太郎 [着信] " + at(T) + "|", rows(h, R.id.history_all_list));
        assertEquals("非通知 [不在] " + at(T + 180000) + "|0120123456 [不在] " + at(T + 120000) + "|",
                rows(h, R.id.history_missed_call_list));
        h.findViewById(R.id.select_missedCall).performClick();
        assertEquals(View.VISIBLE, list(h, R.id.history_missed_call_list).getVisibility());
        assertEquals(View.GONE, list(h, R.id.history_all_list).getVisibility());

        // The number-less row refuses to call with telHistory_no_number. The contact's row asks to
        // confirm with the name, and confirming calls with the prefix put back in front of the
        // stored number.
        tap(h, R.id.history_missed_call_list, 0);
        assertEquals(h.getString(R.string.telHistory_no_number), message(latest()));
        tap(h, R.id.history_all_list, 3);
        assertEquals(true, message(latest()).contains("山田太郎"));
        Intent call = press(h, latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0037680312345678", call.getData().toString());
    }

    @Test
    public void deleteModeDeletesRowFromCallLog() throws Exception {
        Host.addCall(app, "0312345678", CallLog.Calls.INCOMING_TYPE, T);
        Host.addCall(app, "0120123456", CallLog.Calls.MISSED_TYPE, T + 60000);
        Activity h = history(null);
        // The delete button switches to delete mode: its title then reads 完了 and each row shows
        // its delete image.
        h.findViewById(R.id.tel_history_delete_button).performClick();
        assertEquals("完了", ((TextView) h.findViewById(R.id.delete_tel_history_title)).getText().toString());
        View row = row(h, R.id.history_missed_call_list, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete_image).getVisibility());
        row.findViewById(R.id.delete_image).performClick();
        assertEquals(true, message(latest()).contains("0120123456"));
        // Confirming removes the row from the call log itself, leaving only the incoming call, and
        // both lists reload without it.
        press(h, latest(), AlertDialog.BUTTON_POSITIVE);

        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("0312345678", c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));
        }
        assertEquals("0312345678 [着信] " + at(T) + "|", rows(h, R.id.history_all_list));
        assertEquals("", rows(h, R.id.history_missed_call_list));
    }

    @Test
    public void addAndEditContactAndHundredRowCap() throws Exception {
        Uri contact = Host.addContact(app, "山田太郎", new String[]{"0312345678"}, new String[0]);
        // 100 outgoing calls at T, T-1 … T-99 plus one newer incoming call make 101 calls. The
        // list keeps 100 of them and adds the fusion_history_over row at position 100, which
        // starts nothing when tapped.
        for (int i = 0; i < 100; i++) {
            Host.addCall(app, "0120123456", CallLog.Calls.OUTGOING_TYPE, T - i);
        }
        Host.addCall(app, "0312345678", CallLog.Calls.INCOMING_TYPE, T + 1);
        Activity h = history(null);
        ListView all = list(h, R.id.history_all_list);
        assertEquals(101, all.getAdapter().getCount());
        assertEquals(h.getString(R.string.fusion_history_over),
                ((TextView) row(h, R.id.history_all_list, 100).findViewById(R.id.tel_history_name)).getText().toString());
        tap(h, R.id.history_all_list, 100);
        assertNull(next(h));

        // Row 0 is the newest call, from the saved contact, so its add frame edits that contact by
        // a lookup URI built from the contact id. Row 1's number has no contact, so it inserts a
        // new one with the number filled in.
        row(h, R.id.history_all_list, 0).findViewById(R.id.address_append_frame).performClick();
        Intent edit = next(h);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(Long.parseLong(contact.getLastPathSegment()),
                contact.getLastPathSegment()), edit.getData());
        row(h, R.id.history_all_list, 1).findViewById(R.id.address_append_frame).performClick();
        Intent insert = next(h);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("0120123456", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void pausedHistoryTellsItsListAndReloadsOnResume() throws Exception {
        Host.addCall(app, "0312345678", CallLog.Calls.INCOMING_TYPE, T);
        // Built without an intent, unlike history(), so the awaits below do the waiting.
        ActivityController<TelHistoryActivity> c = Robolectric.buildActivity(TelHistoryActivity.class).setup();
        ListView all = list(c.get(), R.id.history_all_list);
        Host.await(() -> all.getAdapter() != null);
        c.pause();
        // The list view knows that its adapter was emptied; else its next layout throws.
        assertEquals(all.getAdapter().getCount(), all.getCount());
        // Resuming starts a new load; the await holds until the single call is back in the
        // adapter.
        c.resume();
        Host.await(() -> all.getAdapter().getCount() == 1);
        assertEquals("0312345678 [着信] " + at(T) + "|", rows(c.get(), R.id.history_all_list));
    }

    private String labels(String model, String number, int... types) throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        // Clears the log so each call of labels() sees only its own rows.
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        for (int i = 0; i < types.length; i++) {
            // The first type gets the newest time, T + length, so rows come out in the order the
            // types are given.
            Host.addCall(app, number, types[i], T + types.length - i);
        }
        Activity h = history(null);
        // Dates are dropped from the all list, then the first word of the missed list is added.
        // That word is its first row's name, or "" when no row landed there, since "".split(" ")
        // gives [""].
        return rows(h, R.id.history_all_list).replace(" " + at(T), "") + rows(h, R.id.history_missed_call_list).split(" ")[0];
    }

    @Test
    public void callStatusLabelsByTypeAndModel() throws Exception {
        // On this model types 1 to 7 each have their own label, an unknown type such as 10 shows
        // as its number, and the missed list's first row is the number.
        assertEquals("0312345678 [着信]|0312345678 [発信]|0312345678 [不在]|0312345678 [ボイスメール]|0312345678 [拒否]|"
                + "0312345678 [拒否リスト]|0312345678 [他端末応答]|0312345678 [10]|0312345678",
                labels("Pixel", "0312345678", 1, 2, 3, 4, 5, 6, 7, 10));
        // On this model 8 and 9 read as incoming and outgoing and 10 as missed, so "1" from the
        // missed list ends the result.
        assertEquals("1 [着信]|1 [発信]|1 [不在]|1", labels("ASUS_X00RD", "1", 8, 9, 10));
        // On this model the number "1" shows as 非通知. Types 10 and 22 read as 拒否, 27 as 拒否リスト, and
        // 99 shows as its number; nothing reaches the missed list.
        assertEquals("非通知 [拒否]|非通知 [拒否]|非通知 [拒否リスト]|非通知 [99]|", labels("CPH1903", "1", 10, 22, 27, 99));
    }

    @Test
    public void deniedCallLogShowsNoRowsAndAsksForSettings() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        Host.addCall(app, "0312345678", CallLog.Calls.INCOMING_TYPE, T);
        Activity h = Robolectric.buildActivity(TelHistoryActivity.class).setup().get();
        // Without the call log permission nothing is loaded, and the adapter stays null.
        assertNull(list(h, R.id.history_all_list).getAdapter());
        // A cancelled request brings empty arrays: nothing to ask.
        h.onRequestPermissionsResult(9000, new String[0], new int[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A denial of READ_CALL_LOG on request code 9000 (-1 being PERMISSION_DENIED) brings a
        // dialog whose positive button opens the app's details in Settings.
        h.onRequestPermissionsResult(9000, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{-1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通話履歴の読み取りの権限が許可されていません", shadowOf(dialog).getTitle().toString());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, press(h, dialog, AlertDialog.BUTTON_POSITIVE).getAction());
    }
}
