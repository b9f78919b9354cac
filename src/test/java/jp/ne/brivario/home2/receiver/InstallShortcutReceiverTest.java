/*
 * Sends launcher INSTALL_SHORTCUT broadcasts to the app and checks, through Bookmark.load, what
 * ends up in the bookmark database. It also checks what a home slot shows for a stored bookmark
 * and after that bookmark is removed. Each broadcast is followed by idling the main looper so the
 * receiver has run before the check. setUp drops DatabaseOpenHelper's cached instance, so each
 * test opens its database against its own application.
 */
package jp.ne.brivario.home2.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.TextView;

import jp.ne.brivario.home2.Host;
import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.activity.MainActivity;
import jp.ne.brivario.home2.db.DatabaseOpenHelper;
import jp.ne.brivario.home2.model.Bookmark;
import jp.ne.brivario.home2.utility.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Bookmarks sent as INSTALL_SHORTCUT, kept in the database, shown in and cleared from a home slot. */
@RunWith(RobolectricTestRunner.class)
public class InstallShortcutReceiverTest {

    private static final String URL = "https://www.example.jp/shop/";
    private Application app;

    @Before
    public void setUp() {
        // The helper keeps the first Context it is given; each test has its own application.
        ReflectionHelpers.setStaticField(DatabaseOpenHelper.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
    }

    private void sendShortcut(String url) {
        // A complete shortcut: a VIEW intent for the URL, a name and a small bitmap icon.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "お店")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        app.sendBroadcast(shortcut);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesRefusesAndClearsTheSlotOfARemovedBookmark() {
        Host.setUp();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();

        sendShortcut(URL);
        // The first stored bookmark is read back at key 0 with the broadcast's name and the URL of
        // its VIEW intent.
        SparseArray<Bookmark> stored = Bookmark.load(app);
        assertEquals(1, stored.size());
        assertEquals("お店", stored.get(0).title);
        assertEquals(URL, stored.get(0).url);

        // The same URL again is refused with the duplicate toast, and a non-http scheme with the
        // validation toast; neither adds a row.
        sendShortcut(URL);
        assertEquals(app.getString(R.string.bookmark_duplicate_error), ShadowToast.getTextOfLatestToast());
        sendShortcut("ftp://www.example.jp/file");
        assertEquals(app.getString(R.string.bookmark_validation_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Bookmark.load(app).size());
        // No shortcut intent: nothing to store. An icon resource that its package lacks: refused.
        app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT").putExtra(Intent.EXTRA_SHORTCUT_NAME, "無し"));
        Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
        icon.packageName = app.getPackageName();
        icon.resourceName = app.getPackageName() + ":drawable/none";
        app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(URL + "sale/")))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon));
        // This one idle runs both broadcasts above; the last toast comes from the icon resource
        // the package lacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.failure_add_bookmark), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Bookmark.load(app).size());

        // Slot 1 holds the bookmark: shown while it exists, emptied once it is removed.
        SharedPreferences prefs = AppPrefs.getSharedPreferences(app);
        // Slot 1 is pointed at the bookmark URL directly through preferences; pausing and resuming
        // makes the home screen read the slot again.
        prefs.edit().putString("1_appName", URL).putString("1_appTitle", "お店").commit();
        home.pause().resume();
        TextView slot = home.get().findViewById(R.id.application_textView1);
        assertEquals("お店", slot.getText().toString());
        // Once the bookmark is gone, the next resume blanks the slot's text and sets its stored
        // name and title to "" rather than removing the keys.
        Bookmark.delete(app, URL);
        home.pause().resume();
        assertEquals("", slot.getText().toString());
        assertEquals("", prefs.getString("1_appName", null));
        assertEquals("", prefs.getString("1_appTitle", null));
    }

    @Test
    public void deleteAllKeepsRowsWithoutUrl() {
        byte[] icon = {1};
        // Both rows share a shortcut intent, but only the second has a URL, and deleteAll removes
        // just that one.
        Bookmark.insert(app, "URLなし", "intent:#Intent;end", icon, null);
        Bookmark.insert(app, "お店", "intent:#Intent;end", icon, URL);
        Bookmark.deleteAll(app);
        SparseArray<Bookmark> left = Bookmark.load(app);
        assertEquals(1, left.size());
        assertEquals("URLなし", left.get(0).title);
        assertNull(left.get(0).url);
    }
}
