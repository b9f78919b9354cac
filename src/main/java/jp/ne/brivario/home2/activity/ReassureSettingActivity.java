/*
 * Edits reassurance-mail settings kept in the app SharedPreferences: a sender name,
 * ADDRESS_SETTING_COUNT recipient slots and REASSURANCE_MAIL_TEMPLATE_COUNT subject/body
 * templates. Saved values fill the views by slot-numbered keys and view names. onPause writes
 * every field back and commits, so leaving the screen saves edits. An address button opens the
 * contacts picker and records which button was pressed. showDialogFromContacts then narrows the
 * addresses to one, and showEntryDialog stores the display name under "address_name"+k and the
 * address under "address_button"+k.
 */
package jp.ne.brivario.home2.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.model.LauncherModel;
import jp.ne.brivario.home2.utility.AppPrefs;
import jp.ne.brivario.home2.utility.ApplicationHelper;
import jp.ne.brivario.home2.utility.DialogFragmentHelper;
import jp.ne.brivario.home2.utility.StringHelper;

public class ReassureSettingActivity extends BaseActivity implements TextWatcher {
	/**
	 * Address marked in the multi-address choice dialog; reset to the first entry each time that
	 * dialog opens.
	 */
	private String mSelectedItem = "";
	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reassurance_setting);

		edgeToEdgeSinceSDK35(R.id.sv_activity_reassurance_setting);

		mPrefs = AppPrefs.getSharedPreferences(this);

		// Text is filled before listeners are attached, so loading saved values does not fire
		// afterTextChanged.
		setData();

		setListenerAction();
	}

	/***
	 * 保存してある値を持ってくる
	 */
	private void setData() {
		//画面名を表示
		if (getIntent() != null && getIntent().hasExtra("FROM") && getIntent().getStringExtra("FROM").equals(SettingActivity.class.getCanonicalName())) {
			((TextView) findViewById(R.id.back_title)).setText(getString(R.string.back_to_detail_setting_title));
		} else {
			((TextView) findViewById(R.id.back_title)).setText(getString(R.string.back_to_home));
		}

		//送り主
		((EditText) findViewById(R.id.sender_edit_text)).setText(mPrefs.getString(AppPrefs.SENDER_EDIT_TEXT, ""));

		//アドレス設定
		// Each slot shows its display name from "address_name"+k. Views are looked up by name, so
		// the layout ids must follow the pattern address_edit_text1 to address_edit_text3.
		for (int k = 1; k <= LauncherModel.ADDRESS_SETTING_COUNT; k++) {
			((EditText) getViewByIdName("address_edit_text" + k)).setText(mPrefs.getString("address_name" + k, ""));
		}

		//件名と本文
		for (int i = 1; i <= LauncherModel.REASSURANCE_MAIL_TEMPLATE_COUNT; i++) {
			((EditText) getViewByIdName("safety_subject" + i)).setText(mPrefs.getString("safety_subject" + i, ""));

			((EditText) getViewByIdName("safety_body" + i)).setText(mPrefs.getString("safety_body" + i, ""));
		}
	}

	/**
	 * Wires back navigation, where onPause then saves, the contact-picker buttons, and the shared
	 * TextWatcher and keyboard-hiding focus listeners for the sender, subject and body fields.
	 */
	private void setListenerAction() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//送り主の入力欄をセットアップ
		EditText sender_edit_text = (EditText) findViewById(R.id.sender_edit_text);

		// Plain single-line text class, with no multi-line flag.
		sender_edit_text.setInputType(InputType.TYPE_CLASS_TEXT);

		sender_edit_text.addTextChangedListener(this);

		sender_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) { // フォーカスが外れた時はキーボードを閉じる
					InputMethodManager imm = (InputMethodManager) ReassureSettingActivity.this.getSystemService(Context
							.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		//アドレス設定用のイベントをセットアップ
		for (int i = 1; i <= LauncherModel.ADDRESS_SETTING_COUNT; i++) {
			// Storing the pressed button's view id lets showEntryDialog tell the slots apart by
			// comparing it with R.id.address_button1 to address_button3.
			Button addressButton = (Button) getViewByIdName("address_button" + i);

			addressButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 押されたボタンを記録して連絡先ピッカーを開く
					mFrameLayoutNumber = v.getId();
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, MAIL_PULL); // ピッカーの表示
				}
			});
		}

		//件名と本文の入力欄をセットアップ
		for (int i = 1; i <= LauncherModel.REASSURANCE_MAIL_TEMPLATE_COUNT; i++) {
			EditText safety_subject = (EditText) getViewByIdName("safety_subject" + i);

			safety_subject.setInputType(InputType.TYPE_CLASS_TEXT);

			safety_subject.addTextChangedListener(this);

			safety_subject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) { // フォーカスが外れた時はキーボードを閉じる
						InputMethodManager imm = (InputMethodManager) ReassureSettingActivity.this.getSystemService
								(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});

			EditText safety_body = (EditText) getViewByIdName("safety_body" + i);

			// Same single-line text class as the subject, so bodies are typed without the
			// multi-line flag.
			safety_body.setInputType(InputType.TYPE_CLASS_TEXT);

			safety_body.addTextChangedListener(this);

			safety_body.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) { // フォーカスが外れた時はキーボードを閉じる
						InputMethodManager imm = (InputMethodManager) ReassureSettingActivity.this.getSystemService
								(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
		}
	}

	@Override
	protected void showDialogFromContacts(String[] mailAddresses) {
		// Three cases. An empty array shows a not-found message with mDialName, and its OK button
		// clears BaseActivity.isApplicationStart. One address goes straight to confirmation.
		// Several open a single-choice list: for ["a@x", "b@y"], tapping the second row sets
		// mSelectedItem to "b@y", and Select confirms that one.
		if (mailAddresses.length <= 0) { // 取得できない場合
			AlertDialog.Builder builder = DialogFragmentHelper.createBaseDialog(
					this,
					String.format(getString(R.string.not_found_mail_address_error_message), mDialName),
					""
			);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseActivity.isApplicationStart = false;
				}
			});

			DialogFragmentHelper.showDialog(this, builder);

		} else {
			if (mailAddresses.length == 1) { // 取得したアドレスが1つのみの場合
				showEntryDialog(mailAddresses[0], mDialName); // 登録確認ダイアログを開く

			} else { // 複数取得した場合
				// Preset so that pressing Select without tapping a row registers the first
				// address.
				mSelectedItem = mailAddresses[0]; // 最初に選択されているものを設定しておく

				AlertDialog.Builder builder = DialogFragmentHelper.createListDialog(this, R.string.dialog_title_select_mail_address);
				builder.setSingleChoiceItems(mailAddresses, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { // ラジオボタンが選択された時
						mSelectedItem = mailAddresses[which]; // 選択したアイテムを設定
					}
				});

				builder.setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() { // 選択の場合
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showEntryDialog(mSelectedItem, mDialName); // 登録確認ダイアログを開く
					}
				});

				DialogFragmentHelper.showDialog(this, builder);
			}
		}
	}

	/***
	 * 選択したアドレスの登録確認ダイアログを表示
	 *
	 * @param mailAddress 登録するアドレス
	 * @param accountName 表示名
	 */
	private void showEntryDialog(String mailAddress, String accountName) {
		// mailAddress carries the entry chosen from mailAddresses, whichever dialog led here.
		String dialogMessage = accountName + "\n" + mailAddress;
		// The message puts the display name and the address on two lines.
		AlertDialog.Builder builder = DialogFragmentHelper.createBaseDialog(this, dialogMessage, getString(R.string.cancel));

		// Writes into the slot matching mFrameLayoutNumber: for button 2 it stores address_name2
		// as the name and address_button2 as the address, and shows the name in edit text 2. An id
		// with no match commits nothing new.
		builder.setPositiveButton(getString(R.string.register), (dialog, which) -> {
			SharedPreferences.Editor editor = mPrefs.edit();

			if (mFrameLayoutNumber.intValue() == R.id.address_button1) {
				editor.putString("address_name1", accountName);

				editor.putString("address_button1", mailAddress);

				((EditText) findViewById(R.id.address_edit_text1)).setText(accountName);
			} else if (mFrameLayoutNumber.intValue() == R.id.address_button2) {
				editor.putString("address_name2", accountName);

				editor.putString("address_button2", mailAddress);

				((EditText) findViewById(R.id.address_edit_text2)).setText(accountName);
			} else if (mFrameLayoutNumber.intValue() == R.id.address_button3) {
				editor.putString("address_name3", accountName);

				editor.putString("address_button3", mailAddress);

				((EditText) findViewById(R.id.address_edit_text3)).setText(accountName);
			}

			editor.commit();
		});

		// Cancelling does nothing, so the slot keeps its earlier values.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		DialogFragmentHelper.showDialog(this, builder);
	}

	/***
	 * 入力値を保存
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = mPrefs.edit();

		editor.putString(AppPrefs.SENDER_EDIT_TEXT, ((EditText) findViewById(R.id.sender_edit_text)).getText()
				.toString());

		for (int i = 1; i <= LauncherModel.ADDRESS_SETTING_COUNT; i++) {

			EditText addressEdit = findViewById(ApplicationHelper.getIdByName(this, "address_edit_text" + i));
			String address = addressEdit.getText().toString();

			editor.putString("address_name" + i, address);

			//メールアドレスが入力された場合は送信先としても保存
			if (StringHelper.isMailAddress(address)) {
				editor.putString("address_name" + i, address);

				editor.putString("address_button" + i, address);
			}
		}


		for(int i = 1; i <= LauncherModel.REASSURANCE_MAIL_TEMPLATE_COUNT; i++) {
			EditText subjectEdit = findViewById(ApplicationHelper.getIdByName(this, "safety_subject" + i));
			String subject = subjectEdit.getText().toString();
			editor.putString("safety_subject" + i, subject);

			EditText bodyEdit = findViewById(ApplicationHelper.getIdByName(this, "safety_body" + i));
			String body = bodyEdit.getText().toString();
			editor.putString("safety_body" + i, body);
		}

		// commit writes synchronously before the activity moves on.
		editor.commit();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Runs after edits to any watched field, but it always checks the sender field. The error
	 * message is hidden first and shown again only when building an InternetAddress with the
	 * sender text as the personal name throws UnsupportedEncodingException.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		try {
			EditText senderEditText = (EditText) findViewById(R.id.sender_edit_text);
			findViewById(R.id.sender_text_error_message).setVisibility(View.GONE);
			new InternetAddress("", senderEditText.getText().toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			findViewById(R.id.sender_text_error_message).setVisibility(View.VISIBLE);
		}
	}
}
