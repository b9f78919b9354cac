/*
 * Feeds PHONE_STATE broadcasts to the app in a given order and checks whether a missed call
 * notification is posted. It then follows that notification through the dialer to the history
 * screen. phoneState() idles the main looper after each broadcast, so the receiver handles each
 * state before the next one arrives. Notification id 1 is where the missed call notice is
 * expected.
 */
package jp.ne.brivario.home2.receiver;

import static jp.ne.brivario.home2.activity.FusionActivityTest.dialer;
import static jp.ne.brivario.home2.activity.FusionActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.ne.brivario.home2.Host;
import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.activity.FusionActivity;
import jp.ne.brivario.home2.activity.TelHistoryActivity;
import jp.ne.brivario.home2.activity.TelHistoryActivityTest;

/** A missed call: PHONE_STATE broadcasts, the notification and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        Host.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // The shadow is kept to read which notifications are posted or cancelled.
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void phoneState(String... states) {
        for (String state : states) {
            // Every state carries the same incoming number.
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0312345678"));
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void ringingThenIdlePostsNotificationOpeningMissedTab() throws Exception {
        Host.addCall(app, "0312345678", CallLog.Calls.MISSED_TYPE, 1718400000000L);
        Host.addCall(app, "0120123456", CallLog.Calls.INCOMING_TYPE, 1718300000000L);
        // Ringing straight to idle, never off hook, counts as a missed call. The notice is titled
        // 不在着信 and shows the caller's number.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        Notification n = notifications.getNotification(1);
        assertEquals("不在着信", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0312345678", n.extras.getString(Notification.EXTRA_TEXT));

        // The notice opens FusionActivity. Starting that activity cancels the notice and forwards
        // to TelHistoryActivity, which opens with the missed tab shown and the missed call in its
        // first row.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FusionActivity.class.getName(), open.getComponent().getClassName());
        Activity fusion = dialer(open);
        assertNull(notifications.getNotification(1));
        Intent history = next(fusion);
        assertEquals(TelHistoryActivity.class.getName(), history.getComponent().getClassName());
        Activity h = TelHistoryActivityTest.history(history);
        assertEquals(View.VISIBLE, h.findViewById(R.id.history_missed_call_list).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.history_all_list).getVisibility());
        assertEquals(true, TelHistoryActivityTest.rows(h, R.id.history_missed_call_list).startsWith("0312345678 [不在]"));
    }

    @Test
    public void answeredOrRepeatedStatesAreNoMissedCall() {
        // Ringing, answered, then idle twice: the answered call and the repeated idle post
        // nothing.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(0, notifications.size());
        // Off hook, then ringing twice and idle: the repeated ringing still yields a single
        // notice.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(1, notifications.size());
    }
}
