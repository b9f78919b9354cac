/*
 * Runs a phone dial pad with a number display. Key presses build the static number string
 * mTelNumber, and the display, the delete button and the key tones all follow it. The call button
 * checks for an empty number, an ongoing call, emergency numbers on one device model and the call
 * permission, in that order, before showing a confirmation dialog that places the call. The
 * activity also handles tel-style VIEW/DIAL intents, launches from missed-call notifications,
 * contact picking and call history. Permission results are answered with a settings or close
 * dialog, and only the address-book request continues its action once granted.
 */
package jp.ne.brivario.home2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.model.AppNotification;
import jp.ne.brivario.home2.model.AppTel;
import jp.ne.brivario.home2.utility.AppPrefs;
import jp.ne.brivario.home2.utility.ApplicationHelper;
import jp.ne.brivario.home2.utility.DialogFragmentHelper;
import jp.ne.brivario.home2.utility.PhoneNumberHelper;
import jp.ne.brivario.home2.utility.ThemeHelper;
import jp.ne.brivario.lib.android.dialog.AlertDialogFragment;
import jp.ne.brivario.lib.android.dialog.DialogListener;

public class FusionActivity extends BaseActivity implements DialogListener {

    private static final String TAG = "FusionActivity";

    /**
     * Dialog id passed to AlertDialogFragment; onClick matches it to start the emergency dialer.
     */
    private static final int DIALOG_ID_EMERGENCY_NUMBER = 1;

    private SharedPreferences mPrefs;
    /**
     * Request codes tell onRequestPermissionsResult and showPermissionDialog which action asked
     * for permission, and so which text and follow-up apply.
     */
    private static final int REQUEST_CODE_CALL_PERMISSIONS = 2;
    private static final int REQUEST_CODE_ADDRESS_BOOK = 5;
    private static final int REQUEST_CODE_SETUP_DIALER_PERMISSIONS = 12;

    /**
     * Indexed by digit: tone[5] is TONE_DTMF_5. setToneDial relies on this order when it keys the
     * map by index.toString().
     */
    private static Integer[] tone = {
            ToneGenerator.TONE_DTMF_0,
            ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3,
            ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6,
            ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9,
    };
    /**
     * Nonzero means key presses play DTMF tones. onResume reloads it from the system dialing-tone
     * setting.
     */
    private int toneFlag;
    /**
     * Maps a key label ("0"–"9", "*", "#") to its ToneGenerator tone. It is static and rebuilt
     * each time setToneDial runs.
     */
    private static HashMap<String, Integer> mToneList;
    private ToneGenerator mToneGenerator;
    /**
     * Digits entered so far. It is static, so it outlives one activity instance; setButton resets
     * it to "" on each onCreate, and the two-argument confirm dialog clears it after dialing.
     */
    public static String mTelNumber;

    /**
     * Holds the number chosen in the multi-number list. The positive button reads it after the
     * dialog closes.
     */
    private static String mSelectedItem = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_fusion);

        // Passes the root background view so edge-to-edge layout can be applied to it.
        edgeToEdgeSinceSDK35(R.id.dialer_window_background);

        mPrefs = AppPrefs.getSharedPreferences(this);

        // Creates the notification channel here so it exists before any missed-call notification
        // is posted.
        AppNotification.createChannel(this);

        Map<String, Integer> backGroundImageIds = ThemeHelper.getBackgroundResourceId(this);
        ThemeHelper.setBackground(this, findViewById(R.id.dialer_window_background), backGroundImageIds.get(ThemeHelper.BACKGROUND));

        // setButton clears mTelNumber, so it must run before getTelScheme below, or a number taken
        // from the intent would be wiped.
        setButton();

        // If a call is already active, this hands off to the system dialer and finishes before any
        // intent is handled.
        checkCalling();

        // Intents are handled only on a fresh start, so recreation after rotation doesn't reopen
        // history or reparse the number.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                    // A launch from the missed-call notification clears notification 1 and opens
                    // history in "missed_call" mode.
                    if (AppNotification.CHANNEL_ID_MISSED_CALL.equals(intent.getStringExtra("launch"))) {
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.cancel(1);
                        startTelHistory("missed_call");
                    }
                } else if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_DIAL.equals(intent.getAction())) {
                    getTelScheme(intent);
                }
            }
        }
        final String[] permissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
        // Asks for all three dialer permissions at once. Any denial here shows the setup variant
        // of the permission dialog.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_SETUP_DIALER_PERMISSIONS);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent" + Intent.ACTION_VIEW);
        // Same routing as onCreate for intents delivered to an already running instance, without
        // the savedInstanceState check.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (AppNotification.CHANNEL_ID_MISSED_CALL.equals(intent.getStringExtra("launch"))) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(1);
                startTelHistory("missed_call");
            }
        } else if (Intent.ACTION_DIAL.equals(intent.getAction()) || Intent.ACTION_VIEW.equals(intent.getAction())) {
            getTelScheme(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each denied entry shows a dialog, and each new dialog dismisses the one before it.
        // acceptedStartBehavior runs only when the last entry is granted: for [granted, denied,
        // granted] a dialog is shown for index 1 and the action still runs at index 2. An empty
        // result array (cancelled request) does nothing.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A rationale of false after a denial is treated as "don't ask again", which turns
                // the dialog into a link to settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {

                    showPermissionDialog(requestCode, false);
                } else {
                    showPermissionDialog(requestCode, true);
                }
            } else {
                if (i == (grantResults.length - 1)) {
                    acceptedStartBehavior(requestCode);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //パーミッションが許可されていない場合のダイアログを表示します。
    private void showPermissionDialog(final int requestCode, final boolean doNotShowFuture) {

        // Only one permission dialog is kept; the previous one is closed before building the next.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        String permissionTitle;
        String permissionMessage;
        String okButton;
        // Three message variants: "never ask again" for any request code (title and text filled
        // per code), the first-run setup text, or a plain close-only notice.
        if (doNotShowFuture) {
            String permissionName = "";
            String permissionTitleName = "";
            if (requestCode == REQUEST_CODE_CALL_PERMISSIONS) {

                permissionTitleName = getString(R.string.permission_dialog_title_phone);
                permissionName = getString(R.string.permission_dialog_message_call);
            } else if (requestCode == REQUEST_CODE_ADDRESS_BOOK) {
                permissionTitleName = getString(R.string.permission_dialog_title_phone);
                permissionName = getString(R.string.permission_dialog_message_contact);
            } else if (requestCode == REQUEST_CODE_SETUP_DIALER_PERMISSIONS) {
                permissionTitleName = getString(R.string.permission_dialog_title_phone);
                permissionName = getString(R.string.permission_dialog_message_phone);
            }
            permissionTitle = getString(R.string.permission_dialog_title_non_show, permissionTitleName);
            permissionMessage = getString(R.string.permission_dialog_message_non_show, permissionName);
            okButton = getString(R.string.permission_setting);

        } else if (requestCode == REQUEST_CODE_SETUP_DIALER_PERMISSIONS) {
            permissionTitle = getString(R.string.permission_dialog_setup_title);
            permissionMessage = getString(R.string.permission_dialog_setup_dialer_message, getString(R.string.app_name));
            okButton = getString(R.string.permission_setting);
        } else {
            permissionTitle = getString(R.string.permission_dialog_title);
            permissionMessage = getString(R.string.permission_dialog_message);
            okButton = getString(R.string.close);
        }

        Context contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle(permissionTitle)
                .setMessage(permissionMessage);
        builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When the system won't ask again, or during setup, the button opens app settings;
                // otherwise it just closes the dialog.
                if (doNotShowFuture || requestCode == REQUEST_CODE_SETUP_DIALER_PERMISSIONS) {
                    ApplicationHelper.openSettings(FusionActivity.this);
                } else {

                    permissionDialog.dismiss();
                }
            }
        });

        // Only the setup dialog offers a separate close button, since its positive button goes to
        // settings.
        if (requestCode == REQUEST_CODE_SETUP_DIALER_PERMISSIONS) {
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    permissionDialog.dismiss();
                }
            });
        }
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    //連絡先の権限がある場合のみ、要求元に応じた処理を行う
     private void acceptedStartBehavior(int requestCode) {

        // READ_CONTACTS is checked again because the granted result that triggered this may belong
        // to another permission.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
       // Only the address-book request resumes its action. A granted call permission does not
       // place the call, so the user presses call again.
       if (requestCode == REQUEST_CODE_ADDRESS_BOOK) {
            startAddressBook();
        }
    }

    /**
     * アドレスブックを起動へ
     */
    private void startAddressBook() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Mode 1 marks a contact pick for calling. showDialogFromContacts offers a call only in
        // this mode.
        BaseActivity.mTelMode = 1;
        startActivityForResult(intent, TEL_CALL);
    }

    /**
     * 連絡帳から通話を行う
     */
    @Override
    protected void showDialogFromContacts(final String[] items) {
        // Contact numbers decide the path: none gives an error naming mDialName, one goes straight
        // to confirmation, several open a chooser.
        if (items.length <= 0) {
            AlertDialog.Builder builder = DialogFragmentHelper.createBaseDialog(this, String.format(getString(R.string.speed_error_message), mDialName), "");
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears isApplicationStart when the no-number error is acknowledged.
                    isApplicationStart = false;
                }
            });
            DialogFragmentHelper.showDialog(this, builder);
        } else if (items.length == 1) {
            if (BaseActivity.mTelMode == 1) {
                showConfirmCallDialog(this, items[0], MainActivity.mDialName);
            }
        } else {
            //複数電話がある場合はそのリストを表示
            mSelectedItem = items[0];
            // mSelectedItem is preset to items[0] because the single-choice listener fires only
            // when the user changes the selection; accepting the default leaves it untouched.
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
                    if (BaseActivity.mTelMode == 1) {
                        showConfirmCallDialog(FusionActivity.this, mSelectedItem, MainActivity.mDialName);
                    }
                }
            });
            DialogFragmentHelper.showDialog(this, builder);
        }
    }

    /**
     * 発信確認ダイアログを表示
     *
     * @param context 文脈
     * @param dstNo 発信先番号
     * @param dialName 表示名(なければ空)
     */
    private static void showConfirmCallDialog(final Context context, String dstNo, String dialName) {
        // createConfirmDialogText returns an array: element 2 is shown as the message and element
        // 0 is the number actually dialed.
        final String[] text = ApplicationHelper.createConfirmDialogText(context, dstNo, dialName, true);

        AlertDialog.Builder builder = DialogFragmentHelper.createBaseDialog(context, text[2], "キャンセル");
        builder.setPositiveButton("発信", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppTel.startOutgoingCall(context, text[0]);
            }
        });
        // Cancelling the dialog does nothing, so the entered number is kept.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        DialogFragmentHelper.showDialog(context, builder);
    }

    private void checkCalling() {
        if (ApplicationHelper.isCalling(this)) {
            // While a call is active, the system dialer is opened instead, and this activity
            // closes so it doesn't cover the call screen.
            ApplicationHelper.startActivityForIntent(this, new Intent(Intent.ACTION_DIAL));
            finish();
        }
    }

    private void setToneDial() {

        // DTMF stream at volume 70 on ToneGenerator's 0–100 scale; released in onDestroy.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 70);

        mToneList = new HashMap<String, Integer>();
        // Adds "0"–"9" from the tone array, then the two symbol keys, giving 12 entries.
        for (Integer index = 0; index <= 9; ++index) {
            mToneList.put(index.toString(), tone[index]);
        }
        mToneList.put("#", ToneGenerator.TONE_DTMF_P);
        mToneList.put("*", ToneGenerator.TONE_DTMF_S);
    }

    private void getTelScheme(Intent intent) {

        final Uri data = intent.getData();
        final FrameLayout backButton = (FrameLayout) this.findViewById(R.id.back);

        //テル要スキームが自身に飛んできたところでその番号をセットし、バックボタンをINVISIBLEにします。
        if (data != null) {

            // Drops the first four characters of the URI string: "tel:0312345678" yields
            // "0312345678" before prefix removal.
            String number = data.toString().substring(4, data.toString().length());
            mTelNumber = PhoneNumberHelper.removePrefixNumber(this, number);

            final TextView telText = (TextView) this.findViewById(R.id.tel_number);
            telText.setText(PhoneNumberHelper.formatTelNumber(this, mTelNumber, true));
            // The back button is hidden when a number arrives from another app's intent, and shown
            // when the intent has no data.
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    private void setVisibleTelDeleteButton() {
        // The delete button is GONE, not just invisible, for an empty number, so it takes no
        // layout space.
        final Integer visibility = mTelNumber.isEmpty()
                ? View.GONE
                : View.VISIBLE;
        this.findViewById(R.id.tel_number_delete).setVisibility(visibility);
    }

    private void setButton() {
        mTelNumber = "";

        setNumberButton();

        //発信ボタン
        findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A number that is empty, or that becomes empty once its prefix is removed, is
                // treated as no number.
                if (mTelNumber.length() <= 0 || TextUtils.isEmpty(PhoneNumberHelper.removePrefixNumber(FusionActivity.this, mTelNumber))) {
                    showDialogNoPhoneNumber();

                } else {

                    if (ApplicationHelper.isCalling(FusionActivity.this)) {
                        ApplicationHelper.startActivityForIntent(FusionActivity.this, new Intent(Intent.ACTION_DIAL));
                    } else {
                        //arrowsM04では、緊急発信の場合とそれ以外の場合とにわける
                        //緊急通報であるかどうかの判断
                        if ("arrowsM04".equals(Build.MODEL)) {

                            boolean isEmergent = false;
                            String emergencyNum[] = new String[]{"110", "119", "118", "911", "112"};
                            for (String s : emergencyNum) {
                                if (mTelNumber.equals(s)) {
                                    isEmergent = true;
                                    break;
                                }
                            }

                            if (isEmergent) {
                                showEmergencyNumberDialog();
                                return;
                            }
                        }

                        // Without CALL_PHONE, this requests it and stops; the call is not retried
                        // when the grant arrives.
                        if (PermissionChecker.checkSelfPermission(FusionActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            final String permissions[] = {Manifest.permission.CALL_PHONE};
                            ActivityCompat.requestPermissions(FusionActivity.this, permissions, REQUEST_CODE_CALL_PERMISSIONS);
                            return;
                        }

                        // The two-argument confirm dialog also clears mTelNumber after dialing;
                        // the display refreshes on the next onResume or onStop.
                        showConfirmCallDialog(FusionActivity.this, mTelNumber);

                    }
                }
            }
        });

        //アドレスブックボタン
        findViewById(R.id.address_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Missing contact permission is requested with the address-book code, so a grant
                // resumes startAddressBook through acceptedStartBehavior.
                if (PermissionChecker.checkSelfPermission(FusionActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {Manifest.permission.READ_CONTACTS};
                    ActivityCompat.requestPermissions(FusionActivity.this, permissions, REQUEST_CODE_ADDRESS_BOOK);
                    return;
                }
                startAddressBook();

            }
        });

        //連絡帳ボタン
        findViewById(R.id.edit_address_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callEditAddressBook();
            }
        });

        //通話履歴ボタン
        findViewById(R.id.call_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTelHistory(null);
            }
        });

        findViewById(R.id.tel_number_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the substring below, which would throw on an empty string.
                if (mTelNumber.length() <= 0) {
                    return;
                }

                // Removes only the last character: "0312" becomes "031", and a "+" from a long
                // press is removed the same way.
                mTelNumber = mTelNumber.substring(0, mTelNumber.length() - 1);

                final TextView telText = (TextView) findViewById(R.id.tel_number);
                telText.setText(PhoneNumberHelper.formatTelNumber(FusionActivity.this, mTelNumber, true));
                setVisibleTelDeleteButton();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    private void callEditAddressBook() {
        Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
        // Mode 2 marks contact editing, so a later call to showDialogFromContacts won't offer a
        // call.
        BaseActivity.mTelMode = 2;
        startActivity(intent);
    }

    private void startTelHistory(final String mode) {
        Intent intent = new Intent();
        // Explicit intent to TelHistoryActivity inside this package.
        intent.setClassName(getPackageName(), TelHistoryActivity.class.getCanonicalName());

        // The "mode" extra is added only for a non-null mode, such as "missed_call" from the
        // notification; the history button passes null.
        if (mode != null) {
            intent.putExtra("mode", mode);
        }

        ApplicationHelper.startActivityForIntent(FusionActivity.this, intent);
    }

    private void showDialogNoPhoneNumber() {
        AlertDialog.Builder builder = DialogFragmentHelper.createMessageDialog(this, getString(R.string.fusion_no_number), "OK");
        DialogFragmentHelper.showDialog(this, builder);
    }

    private void showEmergencyNumberDialog() {
        // Skips showing the dialog once the activity is destroyed, when a fragment can no longer
        // be shown on it.
        if (isDestroyed()) {

            return;
        }

        AlertDialogFragment fragmentConfirm = new AlertDialogFragment(DIALOG_ID_EMERGENCY_NUMBER,
                R.string.dlg_title_confirm,
                R.string.dlg_msg_emergency_number,
                R.string.ok);
        // Not cancelable, so OK is the only way out, and OK reaches onClick with
        // DIALOG_ID_EMERGENCY_NUMBER.
        fragmentConfirm.setCancelable(false);
        FragmentManager fm = getFragmentManager();
        fragmentConfirm.show(fm, "dlg_" + DIALOG_ID_EMERGENCY_NUMBER);
    }

    @SuppressWarnings("unused")
    private void showDialogStartAddressBook() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.check_box_view, null);
        TextView warningMessage = (TextView) view.findViewById(R.id.warning_message);
        warningMessage.setText(getString(R.string.warning_no_use_fusion_message, getString(R.string.cheaper_call)));
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CheckBox never_checkbox_next_time = ((CheckBox) view.findViewById(R.id.never_checkbox_next_time));
                if (never_checkbox_next_time.isChecked()) {
                    mPrefs.edit().putInt(getString(R.string.not_confirm_from_next_time_key), 1).commit();
                }
                callEditAddressBook();
            }
        });

        DialogFragmentHelper.showDialog(this, builder);
    }

    private static void showConfirmCallDialog(final Context context, String dstNo) {
        final String[] text = ApplicationHelper.createConfirmDialogText(context, dstNo, "", true);

        AlertDialog.Builder builder = DialogFragmentHelper.createBaseDialog(context, text[2], "キャンセル");
        builder.setPositiveButton("発信", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppTel.startOutgoingCall(context, text[0]);
                mTelNumber = "";
            }
        });

        DialogFragmentHelper.showDialog(context, builder);
    }

    //タッチした際の数字をセットする為の処理
    private void setNumberButton() {
        // Maps each key view id to the text it appends. textList collects every label that gets
        // the dial-pad font, including the number display.
        final HashMap<Integer, String> numberList = new HashMap<>();
        final ArrayList<Integer> textList = new ArrayList<>();

        //電話番号をセット
        for (int i = 0; i <= 9; i++) {
            // Key ids are found by resource name, so layouts must define tel0..tel9 and
            // tel_text0..tel_text9.
            numberList.put(ApplicationHelper.getIdByName(FusionActivity.this, "tel" + i), Integer.toString(i));
            textList.add(ApplicationHelper.getIdByName(FusionActivity.this, "tel_text" + i));
        }
        numberList.put(R.id.tel_asta, "*");
        numberList.put(R.id.tel_sharp, "#");
        //表記もセット
        textList.add(R.id.tel_text_asta);
        textList.add(R.id.tel_text_sharp);

        //電話のディスプレイにもセット
        textList.add(R.id.tel_number);
        //フォントをセット
        for (Integer id : textList) {
            TextView text = (TextView) findViewById(id);
            text.setTypeface(ThemeHelper.getTimeTextFont().get(ThemeHelper.ROBOTO_LIGHT_FONT));
        }


        //キーダイヤルのタッチでトーンを鳴らす処理
        setToneDial();
        for (Map.Entry<Integer, String> entry : numberList.entrySet()) {
            //タッチの有効化
            findViewById(entry.getKey()).setClickable(true);

            //+はlongタッチで出す
            if (entry.getValue().equals("0")) {
                // Only the "0" key gets a long press, which appends "+" without a tone. Returning
                // true keeps the ordinary click from also adding "0".
                findViewById(entry.getKey()).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        //+を生成したらセットして出力
                        mTelNumber = mTelNumber + "+";
                        setTelNumberOnTextView(mTelNumber);
                        setVisibleTelDeleteButton();
                        return true;
                    }
                });
            }
            findViewById(entry.getKey()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key's label is found by view id: pressing tel5 appends "5", and the same
                    // label "5" picks TONE_DTMF_5 from mToneList.
                    mTelNumber = mTelNumber + numberList.get(v.getId());

                    setTelNumberOnTextView(mTelNumber);
                    setVisibleTelDeleteButton();

                    //タッチしたらトーンを鳴らす
                    if (toneFlag != 0) {
                        // Plays for 100 ms, and only when the system dialing-tone setting was
                        // nonzero at the last onResume.
                        mToneGenerator.startTone(mToneList.get(numberList.get(v.getId())), 100);
                    }
                }
            });
        }
    }

    //文字に電話番号を出力する場合
    private void setTelNumberOnTextView(String telNumber) {
        final TextView telText = (TextView) findViewById(R.id.tel_number);
        telText.setText(PhoneNumberHelper.formatTelNumber(this, telNumber, true));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mToneGenerator != null) {
            // Frees the tone generator created in setToneDial; it is null only if setToneDial
            // never ran.
            mToneGenerator.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset first, so a missing system setting leaves tones off.
        toneFlag = 0;

        try {
            toneFlag = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Re-renders from the static number, which a confirm dialog may have cleared while the
        // activity was in the background.
        setTelNumberOnTextView(mTelNumber);
        setVisibleTelDeleteButton();
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        Log.d(TAG, "onActivityReenter: " + data.getData().toString());
        super.onActivityReenter(resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Refreshes the display and delete button from mTelNumber again when the activity stops.
        setTelNumberOnTextView(mTelNumber);
        setVisibleTelDeleteButton();
    }

    @Override
    public void onClick(int id, DialogInterface dialog, final int which) {
        // Only the emergency dialog has an action here; results from any other dialog id are
        // ignored.
        switch (id) {
            case DIALOG_ID_EMERGENCY_NUMBER:
                ApplicationHelper.startEmergencyDial(this);
                break;
            default:
                return;
        }
    }

}
