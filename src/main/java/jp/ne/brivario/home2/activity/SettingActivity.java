/*
 * Settings screen that loads stored values from the app's shared preferences into its widgets and
 * writes user changes back. onCreate finds the views and calls the init methods. Each init method
 * reads one setting, shows it, and installs a listener that saves changes. The base URL field is
 * saved on every pause, while the theme, dial app and mail clearing are committed as soon as the
 * user picks them. Leaving through the toolbar back button or the back key is blocked while the
 * URL field fails isValidateUrl, and choosing a new theme restarts the home activity and closes
 * this screen.
 */
package jp.ne.brivario.home2.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.utility.AppPrefs;
import jp.ne.brivario.home2.utility.ApplicationHelper;
import jp.ne.brivario.home2.utility.DialogFragmentHelper;
import jp.ne.brivario.home2.utility.InformationHelper;

public class SettingActivity extends BaseActivity implements TextWatcher {

    /**
     * Read and written by every init method and by onPause, so it must be set before any of them
     * runs.
     */
    private SharedPreferences mPrefs;
    private EditText mNetEditText;
    private Button mClearMailSettingBtn;
    private TextView mPrivacyPolicy;

    /**
     * Accepts a blank or whitespace-only value, meaning no URL is set, or a value that starts with
     * the case-sensitive "http" and fully matches Patterns.WEB_URL. url must be non-null because
     * trim is called on it first. Example: "   " gives true, a value beginning "ftp" fails the
     * prefix check, and one beginning "HTTP" fails it too.
     */
    public static boolean isValidateUrl(String url) {
        if (TextUtils.isEmpty(url.trim())) {
            return true;
        }
        if (!url.startsWith("http")) {
            return false;
        }
        if (Patterns.WEB_URL.matcher(url).matches()) {
            return true;
        }
        return false;
    }

    @Override
    protected void showDialogFromContacts(String[] checkPointNumbers) {
        // No Implement
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        edgeToEdgeSinceSDK35(R.id.sv_activity_setting);

        mPrefs = AppPrefs.getSharedPreferences(this);
        mNetEditText = (EditText) findViewById(R.id.advanced_setting_internet_base_url);
        mClearMailSettingBtn = findViewById(R.id.advanced_setting_email_button);
        mPrivacyPolicy = findViewById(R.id.privacy_policy);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same check as the back key: an invalid URL blocks leaving.
                if (!isValidateUrl(mNetEditText.getText().toString())) {
                    InformationHelper.showToast(SettingActivity.this, getResources().getString(
                            R.string.advanced_setting_url_validation_error));
                    return;
                }
                finish();
            }
        });

        // Opens the privacy policy address held in string resources in a Custom Tab.
        mPrivacyPolicy.setOnClickListener(v -> {
            String url = getString(R.string.advanced_setting_privacy_policy_url);
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .build();
            customTabsIntent.launchUrl(this, Uri.parse(url));
        });

        // Runs after mPrefs and the view fields are assigned, because each init reads its stored
        // value and attaches its own listeners.
        initNetSetting();
        initMailSetting();
        initThemeSetting();
        initDialSetting();
        initVersionInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The field text is stored whatever its validity, and commit writes it synchronously
        // before onPause returns.
        String internetBaseUrlStr = mNetEditText.getText().toString();
        Editor ed = mPrefs.edit();
        ed.putString(AppPrefs.KEY_NET_URL, internetBaseUrlStr);
        ed.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // DispatchKeyEventを上書きする
        // アクティビティ終了時にURLのバリデーションを行う
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Consumes the back key-down while the URL is invalid, so the screen stays open and
            // only a toast is shown.
            if (!isValidateUrl(mNetEditText.getText().toString())) {
                InformationHelper.showToast(this, getResources().getString(
                        R.string.advanced_setting_url_validation_error));
                return true;
            }

            // With a valid URL, finish is requested and the event is still handed on to the
            // default dispatch.
            finish();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Nothing to do
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Nothing to do
    }

    /**
     * Updates the hint line under the URL field after every edit, with three outcomes. Blank text
     * clears the hint. While the text is no longer than bookmark_prefix, it must match that
     * prefix's leading characters, or the prefix error is shown. Once the text is longer, it must
     * pass isValidateUrl. Example: with 3 characters typed, they are compared with the first 3
     * characters of bookmark_prefix, and full URL validation starts only after the text exceeds
     * the prefix's length.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        TextView tv = (TextView) findViewById(R.id.advanced_setting_internet_base_url_sub_message);
        if (TextUtils.isEmpty(editable.toString())) {
            tv.setText("");
        } else if (editable.length() <= getString(R.string.bookmark_prefix).length()
                && !editable.toString().startsWith(getString(R.string.bookmark_prefix).substring(0, editable.length()))) {
            tv.setText(getString(R.string.advanced_setting_url_http_prefix_error));
        } else if (editable.length() > getString(R.string.bookmark_prefix).length() && !isValidateUrl(editable.toString())) {
            tv.setText(getString(R.string.advanced_setting_url_validation_error));
        } else {
            tv.setText("");
        }
    }

    private void initNetSetting() {
        // The URI input type gives a keyboard suited to typing addresses.
        mNetEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The watcher is attached before the stored URL is set, so setText already triggers
        // afterTextChanged and the hint reflects the saved value on open.
        mNetEditText.addTextChangedListener(this);
        mNetEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard whenever the field loses focus.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        String internetBaseUrl = mPrefs.getString(AppPrefs.KEY_NET_URL, "");
        mNetEditText.setText(internetBaseUrl);
    }

    private void initMailSetting() {
        updateEmail();
        mClearMailSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogDeleteSettingMailApplication();
            }
        });
    }

    /**
     * Shows the saved mail application title, or the "none" string when the title is empty or
     * unset. The clear button is enabled only when there is a title to delete. Called at startup
     * and again after deletion.
     */
    private void updateEmail() {
        TextView tv = (TextView) findViewById(R.id.advanced_setting_email_name);
        String title = mPrefs.getString(AppPrefs.EMAIL_APPLICATION_TITLE, "");
        if (TextUtils.isEmpty(title)) {
            tv.setText(getString(R.string.advanced_setting_email_none));
            mClearMailSettingBtn.setEnabled(false);
        } else {
            tv.setText(title);
            mClearMailSettingBtn.setEnabled(true);
        }
    }

    /**
     * The spinner has two fixed labels in a set order. The stored theme code selects position 1
     * only for THEME_CODE_TRIAL. Any other code, including the NORMAL default when nothing is
     * stored, selects position 0.
     */
    private void initThemeSetting() {
        final Spinner spinner = (Spinner) findViewById(R.id.sp_change_theme);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add("標準");
        adapter.add("カンタン 050 通話");
        spinner.setAdapter(adapter);

        int storedThemeCode = mPrefs.getInt(AppPrefs.THEME_CODE, AppPrefs.THEME_CODE_NORMAL);
        int selectedPos = storedThemeCode == AppPrefs.THEME_CODE_TRIAL ? 1 : 0;
        spinner.setSelection(selectedPos);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // 初期描画で発生するイベントをキャンセルするための回数
            private int check = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback comes from the spinner's initial layout, not from the user,
                // so it is skipped. Example: opening the screen makes check 1, which is ignored,
                // and the user's first pick makes check 2, which is saved.
                if (++check > 1) {
                    String selectedItem = (String) parent.getSelectedItem();
                    // Maps the label back to a theme code, and an unrecognised label falls back to
                    // THEME_CODE_NORMAL.
                    int themeCode = "標準".equals(selectedItem)
                            ? AppPrefs.THEME_CODE_NORMAL
                            : "カンタン 050 通話".equals(selectedItem)
                                    ? AppPrefs.THEME_CODE_TRIAL
                                    : AppPrefs.THEME_CODE_NORMAL;

                    Editor ed = mPrefs.edit();
                    ed.putInt(AppPrefs.THEME_CODE, themeCode);
                    ed.commit();
                    // The home activity is restarted so the new theme takes effect, and this
                    // screen closes.
                    ApplicationHelper.startSelfHomeActivity(SettingActivity.this);
                    finish();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void initDialSetting() {
        final Spinner spinner = findViewById(R.id.sp_dial_app);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add("カンタンスマホの電話");
        adapter.add("外部の電話アプリ");
        spinner.setAdapter(adapter);

        // The listener is installed before the setSelection below, and its counter skips the first
        // callback, so showing the stored choice does not rewrite it.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // 初期描画で発生するイベントをキャンセルするための回数
            private int check = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (++check > 1) {
                    String selectItem = (String) parent.getSelectedItem();
                    // Only the first label keeps DIAL_APP_IN_APP, and any other label stores
                    // DIAL_APP_DEFAULT.
                    int dialApp = AppPrefs.DIAL_APP_IN_APP;
                    if (!"カンタンスマホの電話".equals(selectItem)) {
                        dialApp = AppPrefs.DIAL_APP_DEFAULT;
                    }

                    Editor ed = mPrefs.edit();
                    ed.putInt(AppPrefs.KEY_DIAL_APP, dialApp);
                    ed.commit();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Any value other than DIAL_APP_IN_APP shows the second entry.
        if (AppPrefs.getDialApp(mPrefs) == AppPrefs.DIAL_APP_IN_APP) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(1);
        }
    }

    private void initVersionInfo() {
        // The resource prefix is joined directly to the version name, with no separator added.
        String ver = getString(R.string.advanced_setting_version_name) + InformationHelper.getVersionName(this);
        TextView tv = (TextView) findViewById(R.id.advanced_setting_version);
        tv.setText(ver);
    }

    // メールアプリ設定の削除確認ダイアログを表示
    private void showDialogDeleteSettingMailApplication() {
        // The message is formatted with the current title, and the last argument is the cancel
        // label.
        AlertDialog.Builder alert = DialogFragmentHelper.createBaseDialog(
                SettingActivity.this,
                String.format(getString(R.string.mail_application_delete_message),
                        mPrefs.getString(AppPrefs.EMAIL_APPLICATION_TITLE, "")),
                "キャンセル");

        // Deleting clears both the stored title and the application name, then updateEmail
        // refreshes the label and disables the button.
        alert.setPositiveButton("削除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editor e = mPrefs.edit();
                e.putString(AppPrefs.EMAIL_APPLICATION_TITLE, "");
                e.putString(AppPrefs.EMAIL_APPLICATION_NAME, "");
                e.commit();
                updateEmail();

                // Resets the isApplicationStart flag inherited from BaseActivity.
                isApplicationStart = false;
            }
        });

        DialogFragmentHelper.showDialog(SettingActivity.this, alert);
    }
}
