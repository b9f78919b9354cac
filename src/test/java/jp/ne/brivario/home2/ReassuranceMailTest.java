/*
 * Drives the reassurance-mail flow end to end. Each test boots the app as a launcher would:
 * StarterActivity starts, then the MainActivity it launches, against a local GreenMail SMTP server
 * whose address reaches the app through the mail.smtp system properties. Tapping the home slot
 * that holds the mail entry opens a chain of dialog fragments found by tag: the destination list,
 * then the template list, then the confirmation. The helpers tap through that chain and idle the
 * main looper after each step. Settings are shared preferences that the tests seed and read
 * directly, using keys named after the setting views.
 */
package jp.ne.brivario.home2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.net.InetAddress;
import java.net.ServerSocket;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import jp.ne.brivario.home2.activity.MainActivity;
import jp.ne.brivario.home2.activity.ReassureSettingActivity;
import jp.ne.brivario.home2.activity.StarterActivity;
import jp.ne.brivario.home2.fragment.ListDialogFragment;
import jp.ne.brivario.home2.fragment.OneButtonDialogFragment;
import jp.ne.brivario.home2.fragment.TwoButtonDialogFragment;
import jp.ne.brivario.home2.utility.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reassurance settings, and sending a reassurance mail from the home slot over SMTP to GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
public class ReassuranceMailTest {

    private GreenMail greenMail;
    private ActivityController<MainActivity> home;
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.setUp();
        // Port 0 lets the system pick a free port, which is read back below for mail.smtp.port;
        // setUser then creates the sending account on that server.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.setUser("sender@mail.example", "sender@mail.example", "PASSWORD_PLACEHOLDER");
        greenMail.start();
        // Points SMTP at the local GreenMail server. tearDown clears both properties, so later
        // test classes see no override.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        Activity starter = Robolectric.buildActivity(StarterActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // StarterActivity's next started intent is the one that opens the home screen, so
        // MainActivity is built from it just as on a device.
        home = Robolectric.buildActivity(MainActivity.class, shadowOf(starter).getNextStartedActivity()).setup();
        main = home.get();
        // The app's own preferences file, so writes here change what the app sees on its next
        // read.
        prefs = AppPrefs.getSharedPreferences(main);
    }

    @After
    public void tearDown() {
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        greenMail.stop();
    }

    @Test
    public void settingsTypedAndPickedAreStoredOnLeave() {
        // The screen is opened the way the app opens it: the error dialog's setting button.
        tapMailSlot();
        // With no destination stored, tapping the slot shows the one-button error, and its button
        // opens the setting screen.
        oneButton().getView().findViewById(R.id.confirm_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<ReassureSettingActivity> controller = Robolectric.buildActivity(ReassureSettingActivity.class, open).setup();
        ReassureSettingActivity screen = controller.get();

        Uri contact = Host.addContact(screen, "花子", new String[0], new String[]{"hanako@example.com"});
        screen.findViewById(R.id.address_button1).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the contact pick with the contact added above, which has one email address. The
        // screen then shows an entry dialog, and its positive button accepts the entry.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        AlertDialog entry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) screen.findViewById(R.id.sender_edit_text)).setText("太郎");
        ((EditText) screen.findViewById(R.id.address_edit_text2)).setText("typed@example.com");
        ((EditText) screen.findViewById(R.id.safety_subject1)).setText("件名A");
        ((EditText) screen.findViewById(R.id.safety_body1)).setText("本文A");
        // Back finishes the screen; the stored values are checked only after pause, the point by
        // which the test expects them saved.
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        controller.pause();

        assertEquals("太郎", prefs.getString("sender_edit_text", null));
        assertEquals("花子", prefs.getString("address_name1", null));
        assertEquals("hanako@example.com", prefs.getString("address_button1", null));
        // A typed address is stored as both the name and the address of destination 2, while a
        // picked contact keeps its display name in address_name1 and its email in address_button1.
        assertEquals("typed@example.com", prefs.getString("address_name2", null));
        assertEquals("typed@example.com", prefs.getString("address_button2", null));
        assertEquals("件名A", prefs.getString("safety_subject1", null));
        assertEquals("本文A", prefs.getString("safety_body1", null));
    }

    @Test
    public void tapsThroughTheDialogsDeliverTheMail() throws Exception {
        setDestinationAndSender("太郎");
        sendFirst();
        // The send runs in the background, so the test waits for the result toast before it reads
        // the server.
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.success_sending), ShadowToast.getTextOfLatestToast());

        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        String[] subjects = main.getResources().getStringArray(R.array.template_subject);
        String[] bodies = main.getResources().getStringArray(R.array.template_body);
        assertEquals(subjects[0], mails[0].getSubject());
        // The body is the first template followed by the signature. Line ends are normalised
        // because SMTP delivers CRLF.
        assertEquals(bodies[0] + main.getString(R.string.signature),
                ((String) mails[0].getContent()).replace("\r\n", "\n"));
        // The sender setting becomes the From display name.
        assertEquals("太郎", ((InternetAddress) mails[0].getFrom()[0]).getPersonal());
        assertEquals("friend@example.com", GreenMailUtil.getAddressList(mails[0].getAllRecipients()));
    }

    @Test
    public void errorDialogs() throws Exception {
        String failure = main.getString(R.string.failure_sending);
        // No destination (templates are there from the first boot).
        tapMailSlot();
        assertEquals(main.getString(R.string.nothing_address_errror), message(oneButton()));
        dismiss(oneButton());

        // A destination but no template.
        setDestinationAndSender("");
        SharedPreferences.Editor editor = prefs.edit();
        // Blanking all five template bodies, keys safety_body1 to safety_body5, leaves no template
        // to offer.
        for (int i = 1; i <= 5; i++) {
            editor.putString("safety_body" + i, "");
        }
        editor.commit();
        tapMailSlot();
        assertEquals(main.getString(R.string.nothing_templete_error), message(oneButton()));
        dismiss(oneButton());

        // No sender: the error comes instead of the confirmation.
        prefs.edit().putString("safety_body1", "本文").commit();
        tapMailSlot();
        // The sender stored by setDestinationAndSender("") is empty. That is caught only after
        // both picks, and the confirmation fragment is never added.
        pickFirst("setting_address_tag");
        pickFirst("setting_template_tag");
        assertNull(main.getFragmentManager().findFragmentByTag("check_submit_tag"));
        assertEquals(main.getString(R.string.sender_error, failure), message(oneButton()));
        dismiss(oneButton());

        // The server refuses the mail.
        prefs.edit().putString("sender_edit_text", "太郎").commit();
        // Every delivery throws, so the server rejects the mail. The app reports a server error
        // and the mailbox stays empty.
        greenMail.getUserManager().setMessageDeliveryHandler((msg, address) -> {
            throw new IllegalStateException("refused");
        });
        sendFirst();
        Host.await(() -> oneButton() != null);
        assertEquals(main.getString(R.string.server_error, failure), message(oneButton()));
        assertEquals(0, greenMail.getReceivedMessages().length);
        dismiss(oneButton());

        // A server that takes the connection and never answers: the timeout message.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Overrides the port for this send only; the property is cleared in tearDown.
            System.setProperty("mail.smtp.port", String.valueOf(silent.getLocalPort()));
            sendFirst();
            Host.await(() -> oneButton() != null);
            assertEquals(main.getString(R.string.timeout_error, failure), message(oneButton()));
        }
    }

    @Test
    public void resumingKeepsTheDialogs() {
        setDestinationAndSender("太郎");
        tapMailSlot();
        // Reloading with the list the dialog already shows keeps it.
        ((ListDialogFragment) main.getFragmentManager().findFragmentByTag("setting_address_tag")).reload();
        assertEquals(1, list("setting_address_tag").getAdapter().getCount());
        // A destination added while the list is open shows after the screen comes back.
        prefs.edit().putString("address_name2", "次郎").putString("address_button2", "jiro@example.com").commit();
        // Destination 2 is written while the list is open, and the list shows it after pause and
        // resume, so the count goes from 1 to 2.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list("setting_address_tag").getAdapter().getCount());

        pickFirst("setting_address_tag");
        pickFirst("setting_template_tag");
        // Screen off and on while the confirmation is open.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TwoButtonDialogFragment confirm = (TwoButtonDialogFragment) main.getFragmentManager().findFragmentByTag("check_submit_tag");
        assertTrue(confirm.getDialog().isShowing());
    }

    @Test
    public void recreatedHomeClosesTheListAndStillSends() throws Exception {
        setDestinationAndSender("太郎");
        tapMailSlot();
        // recreate builds a new activity, so main has to be read again. The destination list is
        // dropped rather than restored.
        home.recreate();
        main = home.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getFragmentManager().findFragmentByTag("setting_address_tag"));

        // Re-created while the progress dialog shows.
        sendFirst();
        // The activity is recreated while the progress dialog shows, yet the mail still arrives,
        // so the send outlives the old activity.
        home.recreate();
        main = home.get();
        assertTrue(Host.await(() -> greenMail.getReceivedMessages().length == 1));
    }

    private void setDestinationAndSender(String sender) {
        prefs.edit().putString("address_name1", "友人").putString("address_button1", "friend@example.com")
                .putString("sender_edit_text", sender).commit();
    }

    /** The home slot that the first boot fills with the reassurance-mail entry. */
    private void tapMailSlot() {
        // The mail entry's slot number is not fixed, so the slots are scanned upward from 1 for
        // the stored name <slot>_appName that matches the entry's default name.
        int slot = 1;
        while (!main.getString(R.string.default_application_notification_mail_name).equals(prefs.getString(slot + "_appName", ""))) {
            slot++;
        }
        main.getViewByIdName("application_button" + slot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendFirst() {
        tapMailSlot();
        pickFirst("setting_address_tag");
        pickFirst("setting_template_tag");
        // Confirming starts the background send, and the idle lets its start-up run.
        main.getFragmentManager().findFragmentByTag("check_submit_tag").getView().findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list(String tag) {
        // Each list dialog shows its items in the view with the id android.R.id.list.
        return main.getFragmentManager().findFragmentByTag(tag).getView().findViewById(android.R.id.list);
    }

    private void pickFirst(String tag) {
        ListView list = list(tag);
        // getView builds a fresh row view to click. Position 0 is the first destination or the
        // first template.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private OneButtonDialogFragment oneButton() {
        // Returns the first one-button dialog fragment attached, or null. await polls this until
        // the background send shows its error.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof OneButtonDialogFragment) {
                return (OneButtonDialogFragment) fragment;
            }
        }
        return null;
    }

    private static String message(OneButtonDialogFragment dialog) {
        assertNotNull(dialog);
        // Reads the message from the fragment's own layout, because these dialogs are fragments
        // with custom views, not platform AlertDialogs.
        return ((TextView) dialog.getView().findViewById(R.id.one_button_dialog_message)).getText().toString();
    }

    private void dismiss(OneButtonDialogFragment dialog) {
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
