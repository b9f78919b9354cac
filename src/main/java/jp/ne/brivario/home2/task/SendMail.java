/*
 * Sends one plain-text mail over SMTP on a background thread and hands the outcome to an optional
 * listener on the main thread. Callers set the address, title, contents and listener, then execute
 * the task. doInBackground checks the address, builds a JavaMail session with STARTTLS, an SSL
 * socket factory and timeouts from resources, logs in as the fixed sender account and sends. The
 * result is null on success and an exception object otherwise, and onPostExecute passes it
 * unchanged to the listener.
 */
package jp.ne.brivario.home2.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.SocketTimeoutException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLSocketFactory;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.model.LauncherAppState;
import jp.ne.brivario.home2.model.LauncherModel;
import jp.ne.brivario.home2.utility.AppPrefs;

/**
 * The result type is Object so that a single value can carry both success (null) and failure (a
 * Throwable) back to the main thread.
 */
public class SendMail extends AsyncTask<Void, Void, Object> {

	/**
	 * 送信先アドレス.
	 */
	private String address = "";

	/**
	 * 件名.
	 */
	private String title = "";

	/**
	 * 本文.
	 */
	private String contents = "";

	/**
	 * CCのメールアドレス.
	 */
	private String mailCc = "";

	/**
	 * レスポンス返却用リスナ.
	 */
	private OnSendListener onSendListener = null;

	/**
	 * Receives null when the mail was sent, and otherwise the Throwable that stopped it.
	 */
	public interface OnSendListener {
		void onReceiveResponse(Object response);
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public void setSendListener(OnSendListener listener) {
		this.onSendListener = listener;
	}

	@Override
	protected Object doInBackground(Void... params) {

		// メールアドレス未設定
		if (TextUtils.isEmpty(address)) {
			// A blank address yields a bare Exception with no message or cause, so the listener
			// cannot tell it apart from other generic failures by its text.
			return new Exception();
		}

		// メールアドレスが空白のみの場合
		if (address.trim().replaceAll("　", "").length() == 0) {
			return new Exception();
		}

		// The application-wide context is used both for the timeout resource and for the
		// preferences that hold the sender name.
		Context context = LauncherAppState.getInstance().getContext();

		try {
			// 送信プロパティ設定
			Properties props = new Properties();
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.starttls.enable", "true");
			// System properties can override host and port, but the SSL socket factory port below
			// always comes from LauncherModel, so overriding the port alone leaves the two values
			// out of step.
			props.put("mail.smtp.host", System.getProperty("mail.smtp.host", LauncherModel.MAIL_SERVER_HOST));
			props.put("mail.smtp.port", System.getProperty("mail.smtp.port", LauncherModel.MAIL_SERVER_PORT));
			props.put("mail.smtp.socketFactory.port", LauncherModel.MAIL_SERVER_PORT);
			// With fallback set to false, JavaMail must connect through the SSL factory and will
			// not retry over a plain socket.
			props.put("mail.smtp.socketFactory.class", SSLSocketFactory.class);
			props.put("mail.smtp.socketFactory.fallback", "false");
			// The same integer resource serves as both the connect timeout and the read timeout,
			// which JavaMail reads in milliseconds.
			props.put("mail.smtp.connectiontimeout", context.getResources().getInteger(R.integer.send_mail_time_out));
			props.put("mail.smtp.timeout", context.getResources().getInteger(R.integer.send_mail_time_out));

			// セッションの作成
			Session session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(LauncherModel.MAIL_SERVER_ADDRESS, "PASSWORD_PLACEHOLDER");
				}
			});

			// メッセージの作成
			MimeMessage msg = new MimeMessage(session);

			// 送信アドレス
			String[] sendAddress = { address };

			// From:ヘッダに差出人名を付与する場合
			SharedPreferences prefs = AppPrefs.getSharedPreferences(context);
			// The From address is the fixed account, and its display name is the value stored
			// under AppPrefs.SENDER_EDIT_TEXT, empty if it was never set. An unsupported charset
			// for the name throws and is caught below.
			msg.setFrom(new InternetAddress(LauncherModel.MAIL_SERVER_ADDRESS, prefs.getString(AppPrefs.SENDER_EDIT_TEXT, "")));

			// 送信先アドレス設定
			InternetAddress[] addresses = new InternetAddress[sendAddress.length];
			for (int i = 0; i < addresses.length; i++) {
				// InternetAddress parses the string strictly, so a malformed address throws
				// AddressException, and that exception is returned to the listener.
				addresses[i] = new InternetAddress(sendAddress[i]);
			}

			// 送信先に追加
			for (int i = 0; i < addresses.length; i++) {
				msg.addRecipient(Message.RecipientType.TO, addresses[i]);

				// 設定されている場合メールCCに追加
                if(!TextUtils.isEmpty(mailCc)) {
                    if (mailCc.trim().replaceAll("　", "").length() != 0) {
                        msg.addRecipient(Message.RecipientType.CC, new InternetAddress(mailCc));
                    }
                }
            }

			// Subject
			msg.setSubject(title);

			// 本文
			msg.setText(contents);

			// 送信
			Transport.send(msg);

		} catch (Exception e) {
			e.printStackTrace();
			// The exception is returned, not thrown, so that onPostExecute can hand the failure to
			// the listener. A connect or read timeout comes wrapped in a MessagingException; its
			// cause is returned so that the error dialog can tell a timeout.
			return e.getCause() instanceof SocketTimeoutException ? e.getCause() : e;
		}
		// Null is the success signal that the listener checks for.
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);

		// onPostExecute runs on the main thread, so the listener may touch the UI. Without a
		// listener the result is dropped.
		if (onSendListener != null) {
			onSendListener.onReceiveResponse(result);
		}
	}
}
