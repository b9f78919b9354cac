/*
 * Shows the device call log in two tabbed lists, one with all calls and one with missed calls
 * only, and lets the user dial an entry, add it to contacts, edit its contact or delete it from
 * the log. onResume checks READ_CALL_LOG and then runs addTelHistoryList on a background thread.
 * That method queries CallLog newest first, builds one TelHistoryData per row with a contacts
 * lookup, stops at 100 rows and appends an over-limit marker row. A Handler posts the results to
 * the main thread, where each list is bound to a new TelHistoryAdapter. A delete stores its target
 * in fields so deleteTelHistory can run at once or later in onRequestPermissionsResult once
 * WRITE_CALL_LOG is granted. Scroll positions live in static HomeApplication fields: they are
 * saved before opening contact insertion and restored after the next reload, and onPause empties
 * both lists so every resume reloads the log.
 */
package jp.ne.brivario.home2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.ne.brivario.home2.HomeApplication;
import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.model.AppTel;
import jp.ne.brivario.home2.utility.ApplicationHelper;
import jp.ne.brivario.home2.utility.DialogFragmentHelper;
import jp.ne.brivario.home2.utility.PhoneNumberHelper;
import jp.ne.brivario.home2.view.CustomListView;

/**
 * 通話履歴画面
 */
public class TelHistoryActivity extends BaseActivity {

    /** ログ出力用タグ */
    private static final String TAG = "TelHistoryActivity";

    /**
     * Tab selectors passed to selectHistory; mMode keeps the current one so onResume shows the
     * same tab again.
     */
    private final int SELECT_ALL = 0;
    private final int SELECT_MISSED_CALL = 1;

    private int mMode = SELECT_ALL;

    /**
     * Values of appendId on TelHistoryData and ViewHolder: 1 means a contact matched, 2 means none
     * did, 3 marks the over-limit message row, which has no call data behind it.
     */
    private final int ADDRESS_BOOK_STORED = 1;
    private final int ADDRESS_BOOK_NONE = 2;
    private final int ADDRESS_BOOK_MAX = 3;

    /**
     * mSettingMode chooses how rows behave: DEFAULT_MODE shows the call-type icon and dials on
     * tap, DELETE_MODE shows the delete icon and removes the item click listener.
     */
    private final int DEFAULT_MODE = 10;
    private final int DELETE_MODE = 11;
    private int mSettingMode = DEFAULT_MODE;
    /**
     * Both lists are replaced as a whole by addTelHistoryList, and the missed list holds the same
     * TelHistoryData objects as the all list. A row removed from one list can therefore be found
     * in the other by object identity.
     */
    private List<TelHistoryData> mTelHistoryList;
    private List<TelHistoryData> mTelMissedCallHistoryList;

    private FrameLayout mBtnDelete;

    /**
     * Pending delete target, filled when the delete dialog is confirmed. deleteTelHistory uses it
     * right away or after the write permission is granted, and clearTempValue then resets it.
     */
    private ContentResolver mContentResolver;

    private String mSelection;
    private String[] mSelectionArgs;

    private int mParentId;
    private int mPosition;

    /**
     * Request codes that tell onRequestPermissionsResult and showPermissionDialog which call-log
     * permission was asked for.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_CALL_LOG_ON_RESUME = 9000;
    private final int MY_PERMISSIONS_REQUEST_WRITE_CALL_LOG = 9001;

    /**
     * Limits the read request to one per activity instance. onResume runs again after the
     * permission dialog closes, so without this flag a denial would trigger a new request on every
     * resume.
     */
    private boolean hasRequested_ReadLog = false;

    /**
     * Overrides the BaseActivity hook with no action on this screen.
     */
    @Override
    protected void showDialogFromContacts(String[] numberInfo) {
    }

    /**
     * 生成処理.
     * @param savedInstanceState 保存済みインスタンス
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_tel_history);

        edgeToEdgeSinceSDK35(R.id.ll_activity_tel_history);
        // Both modes start from their defaults on every creation, including a recreation.
        mMode = SELECT_ALL;
        mSettingMode = DEFAULT_MODE;

        // キーパッド画面へ戻る
        final View backBtn = this.findViewById(R.id.back_to_dial_activity);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                TelHistoryActivity.this.finish();
            }
        });

        // The button toggles between normal and delete mode and swaps its own label and icon to
        // match.
        mBtnDelete = (FrameLayout) findViewById(R.id.tel_history_delete_button);

        mBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final TextView linkText = (TextView) findViewById(R.id.delete_tel_history_title);

                ImageView image = (ImageView) findViewById(R.id.tel_history_delete_icon);
                // 通常モードから削除モードへ切り替え
                if (mSettingMode == DEFAULT_MODE) {
                    mSettingMode = DELETE_MODE;
                    linkText.setText(R.string.history_default_title);
                    image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_check, null));

                } else { // 削除モードから通常モードへ戻す
                    mSettingMode = DEFAULT_MODE;
                    linkText.setText(R.string.history_delete_title);
                    image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_delete, null));
                }
                // Both lists are updated, not just the visible one, so switching tabs later shows
                // the same mode. The call also rebinds the item click listener to suit the new
                // mode.
                switchStatusDeleteIcon(R.id.history_all_list);
                switchStatusDeleteIcon(R.id.history_missed_call_list);
            }
        });

        // 通話履歴取得完了まで削除ボタンを押させない為
        mBtnDelete.setClickable(false);

        // The tab buttons call selectHistory first and then record the mode, which is read again
        // in onResume.
        final View selectAll = findViewById(R.id.select_all);
        selectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                selectHistory(SELECT_ALL);
                mMode = SELECT_ALL;
            }
        });

        final View selectMissedCall = findViewById(R.id.select_missedCall);
        selectMissedCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                selectHistory(SELECT_MISSED_CALL);
                mMode = SELECT_MISSED_CALL;
            }
        });

        // Clears any scroll positions saved by an earlier instance, because they are static and
        // would otherwise be restored on this fresh screen.
        initListViewPosition();

        // 初回起動時のみ実行
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            // An intent extra "mode" equal to "missed_call" opens the missed-call tab. It is
            // honoured only on a first start, not on a recreation.
            if (intent != null && "missed_call".equals(intent.getStringExtra("mode"))) {
                selectHistory(SELECT_MISSED_CALL);
                mMode = SELECT_MISSED_CALL;
            }
        }

        // A new instance may ask for the read permission once again.
        hasRequested_ReadLog = false;
    }

    /**
     * onResume時に実行される処理
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Stays unclickable until the background load has bound the lists; the posted runnable
        // turns it back on.
        mBtnDelete.setClickable(false);

        // Without the permission nothing is loaded, and the lists stay as onPause left them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

            if (!hasRequested_ReadLog) {
                hasRequested_ReadLog = true;
                // 起動時のリクエストメッセージ
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CALL_LOG},
                        MY_PERMISSIONS_REQUEST_READ_CALL_LOG_ON_RESUME);
            }

            return;

        } else {

            // The Handler is created here on the main thread, so the runnable it posts runs there,
            // where views may be touched.
            final Handler handler = new Handler();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The provider queries for call log and contacts run on this worker thread.
                    // The method assigns the two list fields only when it finishes.
                    TelHistoryActivity.this.addTelHistoryList();
                    // 取得後にメインスレッドで一覧を表示
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            mBtnDelete.setClickable(true);
                            // setListViewFromHistoryList returns the bound list view, and
                            // setClickActionOnList then attaches the tap behaviour for the current
                            // mode.
                            TelHistoryActivity.this.setClickActionOnList(
                                    TelHistoryActivity.this.setListViewFromHistoryList(mTelHistoryList, R.id.history_all_list));

                            TelHistoryActivity.this.setClickActionOnList(
                                    TelHistoryActivity.this.setListViewFromHistoryList(mTelMissedCallHistoryList, R.id.history_missed_call_list));

                            // The saved positions apply to the new adapters, so they are restored
                            // after binding.
                            TelHistoryActivity.this.setListViewPosition(R.id.history_all_list);
                            TelHistoryActivity.this.setListViewPosition(R.id.history_missed_call_list);
                        }
                    });
                }
            }).start();

            // Runs at once, before loading ends, so the correct tab is visible while the lists are
            // still empty.
            selectHistory(mMode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Nothing happens here on a grant; onResume runs again and loads the log because the
        // permission check now passes. An empty result array, meaning a cancelled request, is
        // ignored.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CALL_LOG_ON_RESUME) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else if (grantResults.length > 0) {
                // 一度拒否した状態の場合は永久拒否選択確認を行う
                boolean flagNeverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);

                if (flagNeverAsk) {
                    showPermissionDialog(requestCode, true);
                } else {
                    showPermissionDialog(requestCode, false);
                }
            }

        } else if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_CALL_LOG) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Runs the delete that was waiting for this permission, using the target stored
                // when the delete was confirmed.
                deleteTelHistory(mContentResolver, mSelection, mSelectionArgs, mParentId, mPosition);
                clearTempValue();
            } else if (grantResults.length > 0) {
                // 一度拒否した状態の場合は永久拒否選択確認を行う
                boolean flagNeverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);

                if (flagNeverAsk) {
                    showPermissionDialog(requestCode, true);
                } else {
                    showPermissionDialog(requestCode, false);
                }
            }
        } else {
            // その他のRequestCodeはBaseActivityに委ねる
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * 保存済みの表示位置をListViewに反映する.
     */
    private void setListViewPosition(int viewId) {
        // Each list restores its own saved values. Nothing is restored until a Y offset has been
        // saved.
        final boolean isAll = viewId == R.id.history_all_list;
        // Each tab reads its own pair of static fields.
        final Integer position = isAll ? HomeApplication.mTelHistoryPosition : HomeApplication.mTelMissedCallHistoryPosition;
        final Integer positionY = isAll ? HomeApplication.mTelHistoryPositionY : HomeApplication.mTelMissedCallHistoryPositionY;
        // positionY is null when no row was laid out at save time. In that case the list keeps its
        // default scroll.
        if (position != null && positionY != null) {
            ((ListView) findViewById(viewId)).setSelectionFromTop(position, positionY);
            ((ListView) findViewById(viewId)).deferNotifyDataSetChanged();
        }
    }

    /**
     * CallLogから通話履歴一覧のListViewへ1件ずつ表示させる動作.
     */
    private void addTelHistoryList() {

        // New lists are built on each load and handed over only when filled, so a second load
        // never adds to them. The posted runnable binds them.
        final List<TelHistoryData> telHistoryList = new ArrayList<>();
        final List<TelHistoryData> telMissedCallHistoryList = new ArrayList<>();

        // Every column is fetched, newest call first, so the first 100 rows read are the most
        // recent ones.
        final Cursor managedCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");

        // count includes every cursor row, even rows whose conversion returned null. The limit
        // check runs only for rows that converted, so if the 100th row failed, the next good row
        // (count 101) adds the marker.
        int count = 0;
        if (managedCursor.moveToFirst()) {
            do {
                count++;
                // 番号情報関連掲載用にcallLogから取得
                final  String number = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));

                final TelHistoryData telhd = createTelHistoryDataFromCursor(managedCursor);

                if (telhd != null) {
                    //作成した通話履歴をリストに管理データを登録
                    telHistoryList.add(telhd);

                    // 通知ボタン押下時の切り替えに必要情報
                    if (checkMissedType(Integer.parseInt(telhd.getStatus()))) {
                        telMissedCallHistoryList.add(telhd);
                    }

                    if (count >= 100 ) {
                        // The marker row keeps default fields apart from its name and appendId 3.
                        // It is added only to the all list, and the click handler recognises it by
                        // its name text.
                        final TelHistoryData telhdData = new TelHistoryData();

                        // 通話履歴が100件以下の場合は何も表示なし
                        telhdData.setTelName(getString(R.string.fusion_history_over));
                        telhdData.setAppendId(ADDRESS_BOOK_MAX);
                        telHistoryList.add(telhdData);
                        // The loop stops, so the all list holds at most 100 call rows plus the
                        // marker.
                        break;
                    }
                }

            } while (managedCursor.moveToNext());
        }

        // The fields are swapped only after the cursor is closed, so a reload never appends to
        // lists already bound.
        managedCursor.close();
        mTelHistoryList = telHistoryList;
        mTelMissedCallHistoryList = telMissedCallHistoryList;
    }

    /**
     * Returns true for the platform INCOMING_TYPE on any device, or for one extra value only when
     * Build.MODEL matches that model string exactly.
     */
    private boolean checkIncomingType(final int type) {
        return type == CallLog.Calls.INCOMING_TYPE
                // ASUS_X00RD 仕様
                || type == 8 && Build.MODEL.equals("ASUS_X00RD");
    }

    private boolean checkOutgoingType(final int type) {
        return type == CallLog.Calls.OUTGOING_TYPE
                // ASUS_X00RD 仕様
                || type == 9 && Build.MODEL.equals("ASUS_X00RD");
    }

    /**
     * Used for two things: choosing the row label and icon, and deciding which rows enter the
     * missed-call list.
     */
    private boolean checkMissedType(final int type) {
        return type == CallLog.Calls.MISSED_TYPE
                // ASUS_X00RD 仕様
                || type == 10 && Build.MODEL.equals("ASUS_X00RD");
    }

    /**
     * Value 5 counts as rejected on any device, and two extra values count only on the two listed
     * models. createCallStatus checks missed before rejected, and missed accepts 10 only on a
     * different model, so on these models 10 reaches this check.
     */
    private boolean checkRejectedType(final int type) {
        return type == 5 // 拒否
                // CPH1903・CPH1983 仕様
                || (type == 22 || type == 10) && (Build.MODEL.equals("CPH1903") || Build.MODEL.equals("CPH1983"));
    }

    private boolean checkBlockedType(final int type) {
        return type == CallLog.Calls.BLOCKED_TYPE
                // CPH1903・CPH1983 仕様
                || type == 27 && (Build.MODEL.equals("CPH1903") || Build.MODEL.equals("CPH1983"));
    }

    /**
     * 引数のphoneNumberから電話帳に登録されているかを判定し、
     * 存在すればidとdisplayNameをHashMapへ保存して返却.
     * @param phoneNumber 電話番号
     * @return 電話帳情報
     */
    private HashMap<String, String> getPersonByNumber(final String phoneNumber) {

        // Stays empty when the number is empty or no contact matches, and callers check the "id"
        // key to tell these cases apart.
        final HashMap<String, String> telByHash = new HashMap<>();

        if (!TextUtils.isEmpty(phoneNumber)) {
            // 番号からユーザ情報を取得
            final Uri getContactUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(PhoneNumberHelper.removePrefixNumber(this, phoneNumber)));
            final Cursor c = getContentResolver().query(
                    getContactUri,
                    new String[] {
                        ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup.LOOKUP_KEY,
                    }, null, null, null);

            // Only the first matching contact is used. The cursor is closed on both branches.
            if (c.moveToFirst()) {
                final String personId = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                final String displayName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                final String lookupKey = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                c.close();
                telByHash.put("id", personId);
                telByHash.put("displayName", displayName);
                telByHash.put("lookupKey", lookupKey);
                return telByHash;
            } else {
                c.close();
            }

        }

        return telByHash;
    }

    /**
     * Only list children that are currently attached are updated here. Rows bound later pick up
     * the mode in getView, which reads mSettingMode.
     */
    private void switchStatusDeleteIcon(int viewId) {
        final CustomListView list = (CustomListView) findViewById(viewId);

        setClickActionOnList(list);

        for (int i = 0; i < list.getChildCount(); i++) {

            final ViewHolder holder = (ViewHolder) list.getChildAt(i).getTag();
            if (mSettingMode == DEFAULT_MODE) {
                holder.statusImageView.setVisibility(View.VISIBLE);
                holder.deleteImageView.setVisibility(View.GONE);
                holder.pressLayer.setClickable(false);
            } else if (mSettingMode == DELETE_MODE) {
                holder.statusImageView.setVisibility(View.GONE);
                holder.deleteImageView.setVisibility(View.VISIBLE);
                holder.pressLayer.setClickable(true);
            }

            // The over-limit row hides both icons in either mode.
            if (holder.appendId == ADDRESS_BOOK_MAX) {
                // 上限超過メッセージのみ表示する行
                holder.statusImageView.setVisibility(View.GONE);
                holder.deleteImageView.setVisibility(View.GONE);

            }

        }
    }

    /**
     * 全件タブ、不在着信タブの切り替え.
     * @param mode 状態
     */
    private void selectHistory(final int mode) {
        // Changes only visibility and tab colours; the callers store the mode.
        if (mode == SELECT_ALL) {
            findViewById(R.id.history_missed_call_list).setVisibility(View.GONE);
            findViewById(R.id.history_all_list).setVisibility(View.VISIBLE);
            findViewById(R.id.select_all).setBackgroundColor(getResources().getColor(R.color.select_on));
            findViewById(R.id.select_missedCall).setBackgroundColor(getResources().getColor(R.color.select_off));


        } else if (mode == SELECT_MISSED_CALL) {
            findViewById(R.id.history_missed_call_list).setVisibility(View.VISIBLE);
            findViewById(R.id.history_all_list).setVisibility(View.GONE);
            findViewById(R.id.select_all).setBackgroundColor(getResources().getColor(R.color.select_off));
            findViewById(R.id.select_missedCall).setBackgroundColor(getResources().getColor(R.color.select_on));

        }
    }

    /**
     * アダプタを使用し、historyListを表示させる.
     * @param historyList 通話履歴
     * @param viewId ID
     */
    private CustomListView setListViewFromHistoryList(final List<TelHistoryData> historyList, final Integer viewId) {

        // A null list leaves the adapter null, which clears the list view.
        TelHistoryAdapter adapter = null;

        if (historyList != null) {
            // ArrayAdapter keeps a reference to the given List, so the adapter and the activity
            // field share one list object, and later edits to the field show up after a rebind.
            adapter = new TelHistoryAdapter(this, 0, historyList);
            adapter.notifyDataSetChanged();
        }

        final CustomListView list = (CustomListView) findViewById(viewId);
        list.setAdapter(adapter);
        return list;
    }

    /**
     * 履歴 削除ボタン押下時に呼ばれるメソッド.
     */
    private void deleteTelHistory(final ContentResolver resolver, final String selection, final String[] selectionArgs, final int parentId, final int position) {
        // Deletes one call-log row by _ID, removes it from both lists in memory, tops the all list
        // back up from a fresh query and then rebinds both adapters. The lists are not reloaded in
        // full.
        try {
            //通話履歴の削除
            if (resolver.delete(CallLog.Calls.CONTENT_URI, selection, selectionArgs) != -1) {
                //ログ一覧の表示更新
                // 指定位置のデータを削除し、毎回読み込まず、履歴（ListView）を再描画する.

                if (parentId == R.id.history_all_list) {
                    // position is the index within the list that was tapped. The first argument is
                    // that list, and the other list loses the same object by identity.
                    synchronizedUpdateListView(position, mTelHistoryList, mTelMissedCallHistoryList);

                } else if (parentId == R.id.history_missed_call_list) {
                    synchronizedUpdateListView(position, mTelMissedCallHistoryList, mTelHistoryList);

                }

                // The query is run again after the delete, so getCount is the number of rows left
                // in the log.
                final Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
                // 100件未満になった場合は上限表示を外し、それ以外は次の履歴を補充する
                if (cursor.getCount() >= 100 || mTelHistoryList.size() <= 0) {
                    getTelHistoryDataFromCursor(cursor);

                } else {
                    if (mTelHistoryList.get(mTelHistoryList.size() - 1).getAppendId() == ADDRESS_BOOK_MAX) {
                        mTelHistoryList.remove(mTelHistoryList.size() - 1);
                    }

                }
                // Both lists get new adapters over the edited lists. The item click listeners
                // belong to the list views, so they stay attached.
                cursor.close();

                setListViewFromHistoryList(mTelHistoryList, R.id.history_all_list);
                setListViewFromHistoryList(mTelMissedCallHistoryList, R.id.history_missed_call_list);

            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();

        }
    }

    /**
     * Resets the pending delete target after the delete has run.
     */
    public void clearTempValue() {
        mContentResolver = null;
        mSelection = null;
        mSelectionArgs = null;
        mParentId = 0;
        mPosition = 0;
    }

    /**
     * cursorからTelHistoryDataを生成.
     * @param cursor カーソル
     * @return 通話履歴情報
     */
    private final TelHistoryData createTelHistoryDataFromCursor(Cursor cursor) {
        // Returns null when reading the cursor throws IllegalArgumentException, and callers skip
        // null rows.
        try {
            final TelHistoryData telhd = new TelHistoryData();

            // 番号情報関連掲載用にcallLogから取得
            String telNumber =  cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

            // Each call-log row triggers its own contacts query.
            final HashMap<String, String> telByHash = getPersonByNumber(telNumber);

            String telName;

            final String  abName;

            // A match supplies the contact id and lookup key that the edit-contact button uses
            // later.
            if (!TextUtils.isEmpty(telByHash.get("id"))) {
                abName = telByHash.get("displayName");
                telhd.setId(Long.valueOf(telByHash.get("id")));
                telhd.setLookUpKey(telByHash.get("lookupKey"));

            } else {
                abName = "";

            }

            // The call log _ID becomes the value in the "_ID=?" selection used for deleting.
            final long deleteId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
            telhd.setDeleteId(deleteId);

            // 表示名取得
            if (!TextUtils.isEmpty(abName)) {
                // アドレス帳に登録されている場合
                telName = abName;

            } else if (TextUtils.isEmpty(telNumber)) {
                // 非通知の場合
                telName = getString(R.string.hidden_numberCall);

            } else {
                // アドレス帳に登録されていない場合
                telName = PhoneNumberHelper.removePrefixNumber(this, telNumber);

            }

            if (telName.equals("1")) {
                // 非通知時に1が返って来る端末
                if (Build.MODEL.equals("CPH1903") || Build.MODEL.equals("CPH1983") || Build.MODEL.equals("CPH2013")) {
                    // Clearing telNumber stores an empty number, so a tap on the row shows the
                    // no-number dialog instead of the call confirmation.
                    telNumber = "";
                    telName = getString(R.string.hidden_numberCall);

                }
            }

            String number;

            if (TextUtils.isEmpty(telNumber)) {
                number = "";
            } else {
                number = telNumber;
            }

            final Integer appendId;

            // A non-empty contact name marks the row as stored (1); otherwise it is marked as not
            // stored (2), which decides the contact button's icon and action.
            if (TextUtils.isEmpty(abName)) {
                appendId = ADDRESS_BOOK_NONE;

            } else {
                appendId = ADDRESS_BOOK_STORED;

            }
            telhd.setTelName(telName);
            telhd.setAppendId(appendId);

            //着信区分取得（着信、発信、不在）
            final String callStatus = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
            telhd.setStatus(callStatus);
            //発着信日時の取得と書式選択
            final Date callDate = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
            // The pattern comes from resources and uses the default locale and time zone. A new
            // formatter is created for each row.
            final SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.fusion_history_date_format));
            final String historyDate = dateFormat.format(callDate);

            // 取得したデータを使用し、ステータスを生成
            final String status = telhd.createCallStatus(callStatus, historyDate);

            // 表示用ステータス設定
            telhd.setTelDate(status);
            // 電話番号設定
            telhd.setTelNumber(number);
            return telhd;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 履歴の一覧表示に使用.
     *
     * CALLLOGから100件以上の履歴を取ってきた場合に使用
     * @param cursor カーソル
     */
    private final void getTelHistoryDataFromCursor(final Cursor cursor) {
        // The cursor starts before the first row, so move(100) lands on the 100th row (index 99).
        // It returns false when fewer rows exist.
        if (!cursor.move(100)) {
            return;
        }

        final TelHistoryData telhd = createTelHistoryDataFromCursor(cursor);
        if (telhd != null) {
            // The row is inserted before the last element, the marker, which keeps the marker at
            // the end.
            mTelHistoryList.add(mTelHistoryList.size() - 1, telhd);

            // The new row is older than every row already loaded, so adding it at the end keeps
            // the missed list in newest-first order.
            if (checkMissedType(Integer.parseInt(telhd.getStatus()))) {
                // 通知ボタン押下時の切り替えに必要情報
                mTelMissedCallHistoryList.add(telhd);
            }

        }
    }

    /**
     * Removes by index from the list the user tapped, then removes the same object from the other
     * list. For example, deleting index 3 of the missed list also removes that object wherever it
     * sits in the all list.
     */
    private void synchronizedUpdateListView(int position, List<TelHistoryData> telHistoryList, List<TelHistoryData> telMissedCallHistoryList) {
        final TelHistoryData removedData = telHistoryList.remove(position);
        // TelHistoryData does not override equals, so contains and indexOf match by object
        // identity.
        if (telMissedCallHistoryList.contains(removedData)) {
            // 指定位置のリストを削除した時のIndex検索可能
            telMissedCallHistoryList.remove(telMissedCallHistoryList.indexOf(removedData));

        }
    }

    /*
     * 履歴リストの表示位置を記憶させる.
     */
    private void saveListViewPosition() {
        // Both lists are saved because either tab may be shown after the reload.
        saveListViewPosition(R.id.history_all_list);
        saveListViewPosition(R.id.history_missed_call_list);
    }

    private void saveListViewPosition(int viewId) {
        // Saves the first visible adapter position and the top offset of its view. The offset is
        // negative when that row is partly scrolled off.
        final Integer position = ((CustomListView) findViewById(viewId)).getFirstVisiblePosition();
        final Integer positionY;

        // With no child views, for example an empty list, Y is saved as null, which tells
        // setListViewPosition to skip restoring.
        if (((CustomListView) findViewById(viewId)).getChildAt(0) == null) {
            positionY = null;

        } else {
            positionY = ((CustomListView) findViewById(viewId)).getChildAt(0).getTop();

        }

        // Each list keeps its own pair of fields.
        if (viewId == R.id.history_all_list) {
            HomeApplication.mTelHistoryPosition = position;
            HomeApplication.mTelHistoryPositionY = positionY;
        } else {
            HomeApplication.mTelMissedCallHistoryPosition = position;
            HomeApplication.mTelMissedCallHistoryPositionY = positionY;
        }
    }

    /**
     * Clears all four static fields so setListViewPosition restores nothing until positions are
     * saved again.
     */
    private void initListViewPosition() {
        HomeApplication.mTelHistoryPosition = null;
        HomeApplication.mTelHistoryPositionY = null;
        HomeApplication.mTelMissedCallHistoryPosition = null;
        HomeApplication.mTelMissedCallHistoryPositionY = null;
    }

    /**
     * In delete mode the listener is removed, so tapping a row does nothing and deletion happens
     * only through the delete icon.
     */
    private void setClickActionOnList(final CustomListView list) {
        if (mSettingMode == DEFAULT_MODE) {

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The over-limit row is recognised by comparing its name with the over-limit
                    // string; taps on it are ignored.
                    final boolean isExceptMaximumItem
                        = !mTelHistoryList.get(position).getTelName().equals(getString(R.string.fusion_history_over));

                    if (isExceptMaximumItem) {
                        try {
                            // The tapped entry is taken from the adapter of the list that was
                            // tapped.
                            final TelHistoryData telHistoryData = (TelHistoryData) parent.getItemAtPosition(position);

                            // While ApplicationHelper.isCalling reports a call in progress, the
                            // dialer opens instead of the call confirmation.
                            if (!ApplicationHelper.isCalling(TelHistoryActivity.this)) {

                                // A row whose number is empty after prefix removal, but which has
                                // status text, gets the no-number message. The over-limit row
                                // never gets here.
                                if (TextUtils.isEmpty(PhoneNumberHelper.removePrefixNumber(TelHistoryActivity.this, telHistoryData.getTelNumber()))
                                        && !TextUtils.isEmpty(telHistoryData.getTelDate())) {

                                    showDialogNoRecordedPhoneNumber();
                                } else {
                                    showConfirmCallDialog(telHistoryData.getTelNumber(), telHistoryData.getTelName());
                                }
                            } else {

                                ApplicationHelper.startActivityForIntent(
                                        TelHistoryActivity.this, new Intent(Intent.ACTION_DIAL));
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();

                        }
                    }
                }
            });
        } else if (mSettingMode == DELETE_MODE) {
            list.setOnItemClickListener(null);

        }
    }

    private void showDialogNoRecordedPhoneNumber() {
        DialogFragmentHelper.showDialog(
                TelHistoryActivity.this,
                DialogFragmentHelper.createMessageDialog(
                        this, getString(R.string.telHistory_no_number), "OK"));
    }

    private void showConfirmCallDialog(final String telNumber, final String telName) {
        // Element 2 of the returned array is the dialog message, and element 0 is the number
        // passed to AppTel.startOutgoingCall.
        final String[] dialogText = ApplicationHelper.createConfirmDialogText(TelHistoryActivity.this, telNumber, telName, true);

        AlertDialog.Builder dialog = DialogFragmentHelper.createBaseDialog(
                TelHistoryActivity.this, dialogText[2],  "キャンセル");

        dialog.setPositiveButton("発信", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                AppTel.startOutgoingCall(TelHistoryActivity.this, dialogText[0]);

            }
        });

        DialogFragmentHelper.showDialog(TelHistoryActivity.this, dialog);
    }

    /**
     * 通話履歴を取得する時の許可パーミッションの設定が
     * Never Ask Again orNeedUse のいづれかが選択された時に
     * 確認ダイアログを表示するメソッドです
     * isNeverAsk : true:  Never Ask Again
     *            : false: NeedUse
     * @param requestCode : 9000 : 通話履歴の読み取り
     *                      9001 : 通話履歴の書き込み
     * @param isNeverAsk
     */
    private void showPermissionDialog(int requestCode, boolean isNeverAsk) {

        // 表示済みダイアログがあれば一時非表示にしておく
        if (permissionDialog != null) {
            // permissionDialog is not declared in this class and comes from a superclass. Any
            // earlier dialog is dismissed so only one is on screen.
            permissionDialog.dismiss();
        }

        String title;
        String message;
        String positiveText;

        if (isNeverAsk) {
            // The title names the read or write permission depending on requestCode; any other
            // code gives an empty string.
            title = getString(R.string.permission_dialog_title_non_show,
                    (requestCode == MY_PERMISSIONS_REQUEST_READ_CALL_LOG_ON_RESUME) ? "通話履歴の読み取り"
                    : (requestCode == MY_PERMISSIONS_REQUEST_WRITE_CALL_LOG) ? "通話履歴の書き込み" : "");
            message = getString(R.string.permission_dialog_message_non_show, "[電話]");
            positiveText = getString(R.string.permission_setting);

        } else {
            title = getString(R.string.permission_dialog_setup_title);
            message = getString(R.string.permission_dialog_read_log_message, "通話履歴");
            positiveText = getString(R.string.permission_setting);
        }

        // The dialog uses the Material light alert theme explicitly, whatever the activity theme
        // is.
        Context contextThemeWrapper = new ContextThemeWrapper(
                this, android.R.style.Theme_Material_Light_Dialog_Alert);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle(title)
                .setMessage(message);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both dialog variants lead to the settings screen, where the user can grant the
                // permission by hand.
                ApplicationHelper.openSettings(TelHistoryActivity.this);
            }
        });

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                TelHistoryActivity.this.permissionDialog.dismiss();
            }
        });

        // ダイアログ作成
        permissionDialog = builder.create();

        // ダイアログ表示
        permissionDialog.show();

    }

    /**
     * 画面離脱時に保持している通話履歴を破棄し、
     * 再表示時に通話履歴を新規取得させる
     */
    @Override
    protected void onPause() {
        // The lists are emptied in place so the next onResume reloads the log from scratch. Each
        // emptied list is bound again, so its list view knows it changed.
        super.onPause();

        // The lists are null before the first load finishes, or when the permission was never
        // granted.
        if (mTelHistoryList != null) {
            mTelHistoryList.clear();
            setListViewFromHistoryList(mTelHistoryList, R.id.history_all_list);
        }
        if (mTelMissedCallHistoryList != null) {
            mTelMissedCallHistoryList.clear();
            setListViewFromHistoryList(mTelMissedCallHistoryList, R.id.history_missed_call_list);
        }
    }

    /**
     * 通話履歴を表示データ一式.
     *
     */
    private class TelHistoryData {

        /** アドレス帳項目の端末内IDを保持する項目（電話帳編集時に使用する） **/
        private long id;
        /**
         * _ID of the call-log row, used as the selection argument when deleting.
         */
        private long deleteId;

        /**
         * Used together with id to build the contact lookup URI for the edit action.
         */
        private String lookUpKey;

        /**
         * 1 : アドレス帳登録
         * 2 : アドレス帳未登録
         * 3 : 履歴上限超過メッセージ
         */
        private int appendId = 0;

        /**
         * Set only by createCallStatus. It stays 0 for types that match no check and for the
         * over-limit row, whose status icon is hidden.
         */
        private int imageId = 0;

        private String telName = "";

        private String telDate = "";

        private String telNumber = "";

        private String status = "0";

        private String uri = "";

        private String getTelNumber() {
            return telNumber;
        }

        private void setTelNumber(String tel) {
            this.telNumber = tel;
        }

        private void setImageId(final Integer image) {
            this.imageId = image;
        }

        private int getImageId() {
            return this.imageId;
        }

        private void setTelDate(final String date) {
            this.telDate = date;
        }

        private String getTelDate() {
            return this.telDate;
        }

        private String getTelName() {
            return this.telName;
        }

        private void setTelName(final String name) {
            this.telName = name;
        }

        private void setStatus(final String status) {
            this.status = status;
        }

        private String getStatus() {
            return this.status;
        }

        public long getId() {
            return id;
        }

        public void setId(final long id) {
            this.id = id;
        }

        public void setAppendId(final Integer appendId) {
            this.appendId = appendId;
        }

        public int getAppendId() {
            return this.appendId;
        }

        public long getDeleteId() {
            return deleteId;
        }

        public void setDeleteId(final long id) {
            this.deleteId = id;
        }

        public String getLookUpKey() {
            return lookUpKey;
        }

        public void setLookUpKey(String lookUpKey) {
            this.lookUpKey = lookUpKey;
        }

        /**
         * The first matching check wins. For example, CallLog.Calls.MISSED_TYPE gives
         * icon_missed_call and "[不在] " plus the date. A type that matches no check shows its
         * number in brackets and keeps imageId 0.
         */
        public String createCallStatus(final String callStatus, final String callTime) {
            final int callType = Integer.parseInt(callStatus);
            final String status;
            if (checkIncomingType(callType)) {
                setImageId(R.drawable.icon_incoming);
                status = "[着信]";
            } else if (checkOutgoingType(callType)) {
                setImageId(R.drawable.icon_call);
                status = "[発信]";
            } else if (checkMissedType(callType)) {
                setImageId(R.drawable.icon_missed_call);
                status = "[不在]";
            } else if (callType == CallLog.Calls.VOICEMAIL_TYPE) {
                setImageId(R.drawable.icon_incoming);
                status = "[ボイスメール]";
            } else if (checkRejectedType(callType)) {
                setImageId(R.drawable.icon_missed_call);
                status = "[拒否]";
            } else if (checkBlockedType(callType)) {
                setImageId(R.drawable.icon_missed_call);
                status = "[拒否リスト]";
            } else if (callType == CallLog.Calls.ANSWERED_EXTERNALLY_TYPE) {
                setImageId(R.drawable.icon_missed_call);
                status = "[他端末応答]";
            } else {
                status = "[" + String.valueOf(callType) + "]";
            }
            return status + " " + callTime;
        }

    }

    /**
     * Stored in each row view's tag, so a recycled view skips its findViewById calls and
     * switchStatusDeleteIcon can reach every attached row. appendId lets that method hide icons on
     * the over-limit row.
     */
    private static class ViewHolder {
        LinearLayout pressLayer;
        TextView telHistoryName;
        TextView telHistoryDate;
        LinearLayout linearLayout;
        ImageView statusImageView;
        ImageView deleteImageView;
        ImageView addressAppendImageView;
        FrameLayout addressAppendFrame;

        long itemId;
        int appendId;
        String callStatus;

    }

    private class TelHistoryAdapter extends ArrayAdapter<TelHistoryData> {

        private LayoutInflater layoutInflater;

        private int count = 0;

        private TelHistoryAdapter(final Context context, final int textViewResourceId, final List<TelHistoryData> objects) {
            super(context, textViewResourceId, objects);
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            ViewHolder holder;

            View view = convertView;

            // A new row view is inflated only when none is given for reuse; otherwise the holder
            // is read back from the tag.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.telhistory_list_field, null);
                // 背景色設定
                view.setBackgroundResource(R.color.white);

                final LinearLayout pressLayer = (LinearLayout) view.findViewById(R.id.tel_history_press_layer);
                final TextView telHistoryName = (TextView) view.findViewById(R.id.tel_history_name);
                telHistoryName.setTypeface(Typeface.DEFAULT_BOLD);

                final TextView telHistoryDate = (TextView) view.findViewById(R.id.tel_history_date);
                telHistoryDate.setTypeface(Typeface.DEFAULT_BOLD);

                final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear);
                final ImageView statusImageView = (ImageView) view.findViewById(R.id.status_image);
                final ImageView deleteImageView = (ImageView) view.findViewById(R.id.delete_image);
                final ImageView addressAppendImageView = (ImageView) view.findViewById(R.id.address_append_image);
                FrameLayout addressAppendFrame = (FrameLayout) view.findViewById(R.id.address_append_frame);

                holder = new ViewHolder();
                holder.pressLayer = pressLayer;
                holder.telHistoryName = telHistoryName;
                holder.telHistoryDate = telHistoryDate;
                holder.linearLayout = linearLayout;
                holder.statusImageView = statusImageView;
                holder.deleteImageView = deleteImageView;

                holder.addressAppendImageView = addressAppendImageView;
                holder.addressAppendFrame = addressAppendFrame;

                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();

            }

            try {
                final TelHistoryData item = this.getItem(position);

                final TelHistoryActivity activity = TelHistoryActivity.this;

                // Every field is reset on each bind, because a recycled view may still hold
                // another row's state.
                holder.itemId = item.getId();
                holder.appendId = item.getAppendId();
                // The over-limit row sets this frame to INVISIBLE, so it is made visible again for
                // every other row.
                holder.addressAppendFrame.setVisibility(View.VISIBLE);

                // 着信区分を保持
                holder.callStatus = item.getStatus();

                // 背景色設定
                holder.linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
                // The over-limit row sets gravity to centre, so a reused view gets start alignment
                // back here.
                holder.linearLayout.setGravity(Gravity.START);
                // 履歴で表示項目
                holder.telHistoryName.setText(item.getTelName());
                holder.telHistoryDate.setText(item.getTelDate());

                // Both icons start hidden, and the mode check below shows the right one.
                holder.statusImageView.setVisibility(View.GONE);
                holder.statusImageView.setImageResource(item.getImageId());

                holder.deleteImageView.setVisibility(View.GONE);
                // A new listener is made on each bind, so it captures the current item and
                // position, not those of a recycled row.
                holder.deleteImageView.setOnClickListener(new View.OnClickListener() {

                    /**
                     * 削除ボタン押下時に実行する処理
                     * @param view : 押下した画像ボタン
                     */
                    @Override
                    public void onClick(View view) {

                        final String title = item.getTelName() + "\n"
                                + PhoneNumberHelper.removePrefixNumber(TelHistoryActivity.this ,item.getTelNumber()) + "\n\n" + "を削除します。";

                        AlertDialog.Builder dialog = DialogFragmentHelper.createBaseDialog(
                                TelHistoryActivity.this, title, "キャンセル");

                        dialog.setPositiveButton("削除", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // 削除対象の情報を保持（権限許可後の削除でも使用）
                                mContentResolver = getContentResolver();
                                mSelection = CallLog.Calls._ID + "=?";
                                mSelectionArgs = new String[]{String.valueOf(item.getDeleteId())};
                                // The parent's view id tells deleteTelHistory which list position
                                // belongs to.
                                mParentId = parent.getId();
                                mPosition = position;

                                // Without WRITE_CALL_LOG, the delete waits for
                                // onRequestPermissionsResult, which uses the target stored just
                                // above.
                                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG)
                                        != PackageManager.PERMISSION_GRANTED) {

                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.WRITE_CALL_LOG},
                                            MY_PERMISSIONS_REQUEST_WRITE_CALL_LOG);
                                } else {

                                    deleteTelHistory(mContentResolver, mSelection, mSelectionArgs, mParentId, mPosition);
                                    clearTempValue();
                                }
                            }
                        });

                        DialogFragmentHelper.showDialog(TelHistoryActivity.this, dialog);

                    }
                });

                // The delete icon is the only delete path, so it is shown only in delete mode.
                if (mSettingMode == DEFAULT_MODE) {
                    holder.statusImageView.setVisibility(View.VISIBLE);
                    holder.pressLayer.setClickable(false);
                } else if (mSettingMode == DELETE_MODE) {
                    holder.deleteImageView.setVisibility(View.VISIBLE);
                    holder.pressLayer.setClickable(true);
                }

                // Rows with no contact get a button that opens contact insertion for the number.
                if (item.getAppendId() == ADDRESS_BOOK_NONE) {
                    final String telNumber = item.getTelNumber();
                    holder.addressAppendImageView.setImageDrawable(
                              TelHistoryActivity.this.getResources().getDrawable(R.drawable.icon_address_none));
                    holder.addressAppendFrame.setBackgroundColor(
                            TelHistoryActivity.this.getResources().getColor(R.color.address_none));

                    holder.addressAppendFrame.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The scroll is saved before leaving the screen. onPause then empties
                            // the lists, and the reload in onResume restores the saved position.
                            saveListViewPosition();
                            // 電話帳作成
                            startActivityForActionInsert(
                                        TelHistoryActivity.this, telNumber);
                        }
                    });

                } else if (item.getAppendId() == ADDRESS_BOOK_STORED) {
                    // Stored contacts open an ACTION_EDIT intent on the lookup URI built from the
                    // contact id and lookup key.
                    holder.addressAppendImageView.setImageDrawable(
                            TelHistoryActivity.this.getResources().getDrawable(R.drawable.icon_address_stored));
                    holder.addressAppendFrame.setBackgroundColor(
                            TelHistoryActivity.this.getResources().getColor(R.color.address_stored));

                    // 電話帳更新
                    holder.addressAppendFrame.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            final Intent intent = new Intent(Intent.ACTION_EDIT,
                                    ContactsContract.Contacts.getLookupUri(item.id, item.getLookUpKey()));
                            startActivity(intent);
                        }
                    });

                } else if (item.getAppendId() == ADDRESS_BOOK_MAX) {

                    // The over-limit row shows only its message, centred. The contact frame is
                    // made INVISIBLE, so it still takes up its space.
                    holder.linearLayout.setGravity(Gravity.CENTER);
                    holder.addressAppendFrame.setVisibility(View.INVISIBLE);
                    holder.statusImageView.setVisibility(View.GONE);
                    holder.deleteImageView.setVisibility(View.GONE);
                }


            } catch (IndexOutOfBoundsException e) {
                // An out-of-range position is printed, and the view is returned with whatever it
                // has bound so far.
                e.printStackTrace();

            }
            return view;
        }
    }

}
