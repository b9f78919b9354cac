/*
 * Places a phone call for a number that has had its default prefix removed.
 * PhoneNumberHelper.plusPrefix puts the prefix back, the result goes into a tel URI inside an
 * ACTION_CALL intent, and the intent is started from the given context.
 */
package jp.ne.brivario.home2.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.ne.brivario.home2.utility.PhoneNumberHelper;

/**
 * 電話発信を行うクラス。
 */
public class AppTel {

    /**
     * 電話を発信する.
     * Callers pass a number whose default prefix removePrefixNumberAuto took off; it is put back
     * here before dialling.
     *
     * @param context 文脈
     * @param number 発信先番号(プレフィックスなし)
     */
    public static void startOutgoingCall(Context context, String number) {
        final String telNumber = PhoneNumberHelper.plusPrefix(context, number, false);

        // fromParts encodes '#' and keeps '+', which Uri.parse would cut or misread.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", telNumber, null));
        // Starting an activity from a context that is not an Activity, such as the application or
        // a service, throws unless FLAG_ACTIVITY_NEW_TASK is set. An Activity starts the call in
        // its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
