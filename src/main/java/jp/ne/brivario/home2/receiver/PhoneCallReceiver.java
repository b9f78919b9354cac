/*
 * Watches phone-state broadcasts and posts a missed-call notification. onReceive maps the "state"
 * extra to a TelephonyManager call-state constant and passes it, with the incoming number, to
 * onCallStateChanged. That method compares the new state with the last state kept in static
 * fields. A change from ringing straight to idle counts as a missed call and reaches
 * sendNotification, which posts on the missed_call channel with a tap intent that opens
 * FusionActivity.
 */
package jp.ne.brivario.home2.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.activity.FusionActivity;
import jp.ne.brivario.home2.model.AppNotification;

public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * Static, so the last state, start time and number survive between broadcasts whichever
     * receiver object handles each one.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static String savedNumber; // because the passed incoming number is only valid in ringing

    private void onIncomingCallStarted(Context ctx, String number, Date start){}
    private void onIncomingCallEnded(Context ctx, String number, Date start, Date end){}
    private void onMissedCall(Context context, String number, Date start){
        sendNotification(context, number, start);
    }
    // ---------------------------------------------------

    // Deals with actual events
    public void onCallStateChanged(Context context, int state, String number)
    {
        // A repeated broadcast of the same state is ignored, so a second ringing broadcast does
        // not reset the saved start time or number.
        if (lastState == state) return;

         switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // For ringing, then off-hook, then idle, this check sees off-hook as the last
                // state, so an answered call is not reported as missed. Off-hook has no case of
                // its own but still updates lastState below.
                if(lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup -  a miss
                    onMissedCall(context, savedNumber, callStartTime);
                }
                else {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }

        lastState = state;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isIdle = intent.getExtras().getString("state").equals(TelephonyManager.EXTRA_STATE_IDLE);

        // A state text matching none of the three leaves the idle value.
        int state = TelephonyManager.CALL_STATE_IDLE;
        String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (isIdle) {
            state = TelephonyManager.CALL_STATE_IDLE;
        } else if(intent.getExtras().getString("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if(intent.getExtras().getString("state").equals(TelephonyManager.EXTRA_STATE_RINGING)){
            state = TelephonyManager.CALL_STATE_RINGING;
        }

        onCallStateChanged(context, state, number);
    }

    /**
     * 通知を発生させます。
     */
    private void sendNotification(Context context, String contactName, Date start) {

        // The missed_call channel is created by AppNotification.createChannel; on API 26 and later
        // the channel must exist for the notification to show. contactName receives the saved
        // phone number here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppNotification.CHANNEL_ID_MISSED_CALL)
                .setSmallIcon(R.drawable.notification_icon_missed_call)
                .setColor(Color.rgb(0xDD, 0x21, 0x18))
                .setContentTitle(context.getString(R.string.notification_missed_call))
                .setContentText(contactName);

        //通知からアプリに戻るとき用のIntentを生成して、Builderに渡します。
        Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notifyIntent.setClassName(context.getPackageName(), FusionActivity.class.getCanonicalName());
        // Lets FusionActivity read "launch" to tell that it was opened from this notification.
        notifyIntent.putExtra("launch", AppNotification.CHANNEL_ID_MISSED_CALL);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code and
        // intent, so a tap always carries these extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(pendingIntent);

        // メッセージの表示
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        Notification notification = builder.build();
        // Because the id is fixed, a new missed call replaces the earlier notification instead of
        // adding another.
        int notifyId = 1;

        notificationManager.notify(notifyId, notification);
    }
}
