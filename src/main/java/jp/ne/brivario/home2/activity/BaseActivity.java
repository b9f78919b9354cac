/*
 * Base class for the app's screens: it hides the title bar, listens for the system-dialog-close
 * broadcast as a home-button signal, and offers helpers that attach launch actions to buttons in
 * the current layout. Contact-picker results arrive in onActivityResult, are turned into an array
 * of phone numbers or email addresses by getAccountTelNumberFromAddressBook, and are handed to the
 * subclass through showDialogFromContacts. Numbered application buttons are filled from
 * SharedPreferences slots keyed by slot number plus a suffix. The static fields are shared by
 * every activity instance; the static isApplicationStart flag is set by a launch click and cleared
 * in onResume.
 */
package jp.ne.brivario.home2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.model.Bookmark;
import jp.ne.brivario.home2.model.LauncherModel;
import jp.ne.brivario.home2.utility.AppPrefs;
import jp.ne.brivario.home2.utility.ApplicationHelper;
import jp.ne.brivario.home2.utility.DialogFragmentHelper;
import jp.ne.brivario.home2.utility.PhoneNumberHelper;
import jp.ne.brivario.home2.utility.ThemeHelper;

// 全てのアクティビティの共通のベースアクティビティ
// アクティビティは、このベースアクティビティを継承すること。
public abstract class BaseActivity extends Activity {

    // 各アクティビティで使用されるインテントリクエスト(requestCode)
    protected static final int TEL_SAVE = 0;
    /**
     * These request codes are matched in onActivityResult; a TEL_EDIT result is accepted there but
     * nothing is done with it.
     */
    protected static final int TEL_CALL = 1;
    protected static final int TEL_EDIT = 2;
    protected static final int MAIL_PULL = 3;

    // 各アクティビティで使用されるモード(getIntExtra("mode"))
    protected static final int MAIN_MODE = 0;
    /**
     * The mode is passed as the "mode" extra; setActivityByClassName sends 0, the MAIN_MODE value,
     * when no mode is given.
     */
    protected static final int SETTING_MODE = 1;
    protected static final int EMAIL_MODE = 2;

    /**
     * Static, so every activity instance reads and writes the same value; nothing in this class
     * changes it from MAIN_MODE.
     */
    protected static int mTelMode = MAIN_MODE;
    /**
     * Drawable assigned to empty application buttons; while it is null, setImageDrawable(null)
     * simply clears the image.
     */
    public static Drawable mNullImage = null;
    // アドレス帳で選択した相手先の名前
    public static String mDialName = "";
    // 現在のフレームの番号
    public static Integer mFrameLayoutNumber = 0;

    // アプリケーション起動ボタンの多重押下を防ぐためのフラグ
    public static Boolean isApplicationStart = false;

    // 設定されたレイアウトのリソースID
    protected int mLayoutResourceId;

    protected AlertDialog permissionDialog;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it is active for the activity's
     * whole lifetime, not just while it is in the foreground.
     */
    private class HomeButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ホームボタンが押されたら、ダイアログを閉じる
            DialogFragmentHelper.dismissDialog();

            // 各アクティビティでの、ホームボタンが押されたときに対応
            pushHomeButton();
        }
    }

    // 各アクティビティでの、ホームボタンが押されたときに対応
    protected void pushHomeButton(){
    }

    // ホームボタンの押下を捉えるためのBroadcastReceiver
    private HomeButtonReceiver mHomeButtonReceiver = new HomeButtonReceiver();

    /**
     * Records the layout so subclasses can tell which layout is showing; only this int overload is
     * overridden, so layouts set through the View overloads leave mLayoutResourceId unchanged.
     */
    @Override
    public void setContentView(int layoutResourceId) {
        super.setContentView(layoutResourceId);
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is requested after super.onCreate, so a subclass must call
        // setContentView only after super.onCreate returns, because requestWindowFeature throws
        // once content has been added.
        super.onCreate(savedInstanceState);

        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ホームボタンの押下の捕捉
        IntentFilter homeIntentFilter = new IntentFilter();
        // Only this action is filtered; the broadcast is also sent when other system dialogs
        // close, so pushHomeButton can run without a home press.
        homeIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        // Android13以降は、レシーバー登録時にフラグの指定が必要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // RECEIVER_NOT_EXPORTED stops other apps from sending this action to the receiver,
            // while the system broadcast is still delivered.
            registerReceiver(
                    mHomeButtonReceiver,
                    homeIntentFilter, RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(
                    mHomeButtonReceiver,
                    homeIntentFilter);
        }
    }

    // 各アクティビティで共通する処理を行う
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any other result, such as the user backing out of the picker, is ignored, so
        // showDialogFromContacts is not called.
        if (resultCode == RESULT_OK) {
            String numbers[];
            switch(requestCode) {
                case TEL_SAVE:
                case TEL_CALL:
                    // TEL_CALL follows TEL_SAVE's path and only adds mode 1 to the result intent
                    // before the lookup.
                    if(requestCode==TEL_CALL) {
                        intent.putExtra("mode", 1);
                    }
                    // "phone_number" and "email" are the only dataKind strings the lookup method
                    // queries.
                    numbers = getAccountTelNumberFromAddressBook(intent, "phone_number");
                    showDialogFromContacts(numbers);
                    break;
                case TEL_EDIT:
                    break;
                case MAIL_PULL:
                    numbers = getAccountTelNumberFromAddressBook(intent, "email");
                    showDialogFromContacts(numbers);
                    break;
            }
        }
    }


    /**
     * Subclasses can override this to supply their own background map instead of the theme's.
     */
    protected Map<String, Integer> getResourceMap() {
        return ThemeHelper.getBackgroundResourceId(this);
    }

    // 暗黙的インテントによるアクティビティの設定
    protected void setApplicationByImplicitIntents(final Context context, final Integer id, final String action, final String url) {
        // The clicked View is ignored; the intent carries only the action, plus the url and an
        // empty package name.
        setOnClickListenerById(id, v -> {

            // isApplicationStart is static, so one launch blocks further launch clicks in every
            // activity. onResume clears it again, and so does a launch that fails.
            if(isApplicationStart){
                return;
            }
            // The flag is set before the launch so that a second tap during a slow launch is
            // dropped.
            isApplicationStart = true;

            ApplicationHelper.startActivityForIntent(
                    context,
                    new Intent(action),
                    url,
                    ""
            );
        });
    }

    /**
     * A missing view is skipped silently, so layouts that lack a given button can share the same
     * setup code.
     */
    protected void setOnClickListenerById(int id, View.OnClickListener listener) {
        final View view = findViewById(id);
        // Viewが存在しない場合は何もしない
        if (view == null) {
            return;
        }
        view.setClickable(true);
        view.setOnClickListener(listener);
    }

    /**
     * Unlike setOnClickListenerById there is no null check, so the id must exist in the current
     * layout.
     */
    protected void setDrawable(int id, final Drawable drawable) {
        findViewById(id).setBackground(drawable);
    }

    // アプリケーション名によるアクティビティの設定
    protected void setApplicationByApplicationName(final Context context, final Integer id, final String applicationName, final String url, final String applicationTitle) {
        // Same double-launch guard as the implicit-intent variant, but the launch is made by
        // application name and recorded with APPLICATION_HISTORY_ON.
        setOnClickListenerById(id, v -> {

            if(isApplicationStart){
                return;
            }
            isApplicationStart = true;

            ApplicationHelper.startActivityByApplicationName(
                    context,
                    applicationName,
                    url,
                    "",
                    applicationTitle,
                    LauncherModel.APPLICATION_HISTORY_ON
            );
        });
    }

    // nameによって、idを特定する
    public View getViewByIdName(final String partialName) {
        // The numbered loops below build names such as partialName + 3 and resolve them here to a
        // view.
        return getViewById(ApplicationHelper.getIdByName(this, partialName));
    }

    // idによって、Viewを特定する
    public View getViewById(Integer id) {
        return findViewById(id);
    }

    // アドレス帳で選択した連絡先の電話番号またはメールアドレスを取得する
    protected String[] getAccountTelNumberFromAddressBook(
            Intent intent, String dataKind) {

        // Returns one entry per data row of the picked contact, for example two phone rows give an
        // array of length 2 in cursor order. As a side effect it sets mDialName.
        String id;
        String tel;
        String mail;
        String[] telArray = {};
        ContentResolver contentResolver = getContentResolver();

        // 選択された連絡先をクエリ
        Cursor cursor = contentResolver.query(intent.getData(), null, null, null, null);
        // Only the first row of the picked contact is used; if there is none, the empty array is
        // returned and mDialName keeps its previous value.
        if (cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            // 表示名(相手先)を抽出
            mDialName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            if (mDialName == null) {
                mDialName = "(名前無し)";
            }
            Cursor dataCursor;
            // The contact's _ID is the selection argument, so only rows belonging to that contact
            // are returned.
            if (dataKind.equals("phone_number")) {
                dataCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{id}, null);
            } else if (dataKind.equals("email")) {
                dataCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id}, null);
            } else {
                dataCursor = null;
            }

            // 電話番号またはメールアドレスを抽出
            if (dataCursor.moveToFirst()) {
                int index = 0;
                // The array is sized to the row count, so index stays in range: three rows fill
                // slots 0 to 2.
                telArray = new String[dataCursor.getCount()];
                do {
                    if (dataKind.equals("phone_number")) {
                        tel = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        telArray[index] = tel;
                    } else if (dataKind.equals("email")) {
                        mail = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                        telArray[index] = mail;
                    }
                    index++;
                } while (dataCursor.moveToNext());
            }
            // The data cursor is closed inside the branch, before the contact cursor is closed.
            dataCursor.close();
        }
        // 抽出したカーソルを閉じる
        cursor.close();
        return telArray;
    }

    /**
     * Receives the numbers or addresses from onActivityResult; the array can be empty when the
     * contact has no matching rows.
     */
    protected abstract void showDialogFromContacts(String[] telArray);

    /**
     * partialNameに番号を付けたIDを持つ画面上のTextViewのFontを変更する
     */
    public void setFontOnTextViewByIdName(String partialName, Integer limit, Typeface typeFace) {
        // Slots are numbered from 1 to limit inclusive, so a limit of 3 styles partialName1,
        // partialName2 and partialName3.
        setFontOnTextViewByIdName(partialName, 1, limit, typeFace);
    }

    private void setFontOnTextViewByIdName(String partialName, Integer offset, Integer limit, Typeface typeFace) {
        for (int num = offset; num <= limit; num++) {
            // Each resolved view must exist and be a TextView, or the cast or the setTypeface call
            // fails.
            TextView view = (TextView) getViewByIdName(partialName + num);
            view.setTypeface(typeFace);
        }
    }

    // アプリボタンにアプリをセットする
    public void setViewOnApplicationButton(final Context context, final String partialViewName, final String partialImageViewName, Integer limit) {
        // Slots run from 1 to limit inclusive, matching the preference keys, which also start at
        // 1.
        setViewOnApplicationButton(context, partialViewName, partialImageViewName, 1, limit);
    }

    private void setViewOnApplicationButton(final Context context, final String partialViewName, final String partialImageViewName, Integer offset, Integer limit) {
        SharedPreferences sp = AppPrefs.getSharedPreferences(context);
        for (int num = offset; num <= limit; num++) {
            TextView applicationTitle = (TextView) getViewByIdName(partialViewName + num);
            ImageView applicationImageView = (ImageView) getViewByIdName(partialImageViewName + num);
            // Keys are the slot number concatenated with a suffix, so slot 2 reads "2" +
            // APPLICATION_NAME_SUFFIX.
            String applicationName = sp.getString(num + AppPrefs.APPLICATION_NAME_SUFFIX, "");
            String applicationTitleString = sp.getString(num + AppPrefs.APPLICATION_TITLE_SUFFIX, "");
            // Each slot takes one of three paths: a bookmark entry, an empty slot, or an installed
            // application.
            if(applicationName.startsWith(getString(R.string.bookmark_prefix))) {
                // ブックマークのプレフィックスで始まる場合
                if(Bookmark.isDuplicated(context, applicationName)){
                    // bookmarkが存在したら
                    // アイコンとアプリ名をセット
                    applicationTitle.setText(applicationTitleString);
                    applicationImageView.setImageDrawable(Bookmark.getIcon(context, applicationName));
                }else {
                    // bookmarkが存在しなかったら
                    // 空の状態にして、ボタンの登録を削除する
                    applicationTitle.setText("");
                    applicationImageView.setImageDrawable(mNullImage);
                    // commit writes synchronously, so any later read of this slot finds it empty
                    // and takes the empty-slot branch.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(num + AppPrefs.APPLICATION_NAME_SUFFIX, "");
                    editor.putString(num + AppPrefs.APPLICATION_TITLE_SUFFIX, "");
                    editor.commit();
                }
            }
            else if(TextUtils.isEmpty(applicationName) && TextUtils.isEmpty(applicationTitleString)){
                // 未登録だったら
                applicationImageView.setImageDrawable(mNullImage);
                applicationTitle.setText("");
            }
            else {
                // アイコンとアプリ名をセット
                applicationImageView.setImageDrawable(
                        ApplicationHelper.getIcon(this, applicationName));
                applicationTitle.setText(applicationTitleString);
            }
        }
    }

    // ボタンにアクションを起動するリスナーを設定する
    public void setActivityByActionName(final Context context, Integer id, final String actionName) {
        // Uses an empty package name and url, so only the action selects the target.
        setActivityByActionName(context, id, actionName, "", "");
    }

    private void setActivityByActionName(final Context context, Integer id, final String actionName, final String packageName, final String url) {
        // Each getViewById call performs a new findViewById lookup; a missing view means no
        // listener is attached.
        if (getViewById(id) == null) {
            return;
        }
        getViewById(id).setClickable(true);
        getViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForAction(context, actionName, url, packageName);
            }
        });
    }

    // アクションを立ち上げる
    private void startActivityForAction(final Context context, final String actionName, final String url, final String packageName) {
        ApplicationHelper.startActivityForIntent(
                context, new Intent(actionName), url, packageName
        );
    }

    // 連絡先の新規登録画面を起動する
    public void startActivityForActionInsert(final Context context, final String phoneNumber) {
        // ACTION_INSERT with the contacts content type opens the new-contact editor, and
        // finishActivityOnSaveCompleted asks it to return here after saving.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                PhoneNumberHelper.removePrefixNumber(context, phoneNumber));
        startActivity(intent);
    }

    // アクティビティ名を登録する
    public void setActivityByClassName(final Context context, Integer id, final String className) {
        // Sends viewMode 0, the MAIN_MODE value.
        setActivityByClassName(context, id, className, 0);
    }

    public void setActivityByClassName(final Context context, final Integer id, final String className, final int viewMode) {
        if (getViewById(id) == null) {
            return;
        }
        getViewById(id).setClickable(true);
        getViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Only the button_application view is held back while MainActivity is loading its
                // app list; the click is remembered through the flag and no launch happens.
                if(MainActivity.isMainModeLoadingAppList() && view.getId() == R.id.button_application){
                    // appListのロード中に起動ボタンをクリックしたらフラグを立てる
                    MainActivity.setIsMainModeClickedAppList(true);
                    return;
                }
                Intent intent = new Intent();
                // Builds an explicit intent inside this app's package, so className must be the
                // fully qualified class name.
                intent.setClassName(context.getPackageName(), className);
                intent.putExtra("mode", viewMode);
                ApplicationHelper.startActivityForIntent(context, intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs whenever any BaseActivity resumes, which re-enables launch clicks after the user
        // returns from a launched app.
        isApplicationStart = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	// アクティビティが終了したときは、ホームボタン捕捉用のレシーバーを解除
	@Override
	protected void onDestroy() {
   	   super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
		// catching it lets onDestroy complete.
		try{
       		unregisterReceiver(mHomeButtonReceiver);
        }catch(IllegalArgumentException e){
	    	e.printStackTrace();
        }
	}

	/* 
	    既定アプリのボタンのタイトルを、リソースの最新の表記に更新する
	*/
    protected void checkDefaultApplicationTitle(Context context) {
        // Checks slots 1 to 6. When a slot's stored name equals default_application_nameN, its
        // stored title is replaced with default_application_titleN if the two differ. For example,
        // slot 2 holding the default name with an old title gets the current resource title, while
        // a slot the user changed to another app is left alone.
        SharedPreferences sp = AppPrefs.getSharedPreferences(context);

        // コミット処理
        SharedPreferences.Editor editor = sp.edit();

        for (int num = 1; num <= 6; num++) {
            String applicationName_DB = sp.getString(num + AppPrefs.APPLICATION_NAME_SUFFIX, "");
            String applicationTitle_DB = sp.getString(num + AppPrefs.APPLICATION_TITLE_SUFFIX, "");

            // A slot without default resources is skipped when the lookup raises
            // NotFoundException.
            try {
                String applicationName_xml = ApplicationHelper.getStringByIdName(this,"default_application_name" + num);
                String applicationTitle_xml = ApplicationHelper.getStringByIdName(this,"default_application_title" + num);

                if (applicationName_DB.equals(applicationName_xml)) {
                    // nameが一致した時に、titleが等しくなかったら書き換える
                    // titleが等しいのに無駄な処理を繰り返さないための対応
                    if (!applicationTitle_DB.equals(applicationTitle_xml)) {
                        editor.putString(num + AppPrefs.APPLICATION_TITLE_SUFFIX, applicationTitle_xml);
                        // apply writes asynchronously; the single editor collects changes across
                        // the loop, and each apply stores everything pending so far.
                        editor.apply();
                    }
                }
            } catch (Resources.NotFoundException e) {
                // NotFoundだったら処理を飛ばす
            }
        }
    }

    /**
     * Does nothing below API 35. From API 35 on, the view's padding is set to the combined
     * system-bar and display-cutout insets, which replaces any padding the layout gave it.
     */
    protected void edgeToEdgeSinceSDK35(int id) {

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(id), (v, windowInsets) -> {

                Insets insets =
                        windowInsets.getInsets(
                                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

                // コンテナの上下左右に余白設定
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

                // Returning CONSUMED stops the insets from reaching child views, so they do not
                // add their own padding on top.
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }
}
