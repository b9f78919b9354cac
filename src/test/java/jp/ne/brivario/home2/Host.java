/*
 * Test double for the device's contacts and call-log providers. setUp registers this one
 * ContentProvider class under both authorities and stubs MediaPlayer's media info. onCreate builds
 * in-memory SQLite tables, and every URI is mapped to one of them by its path, so a Contacts,
 * Phone, Email or Calls URI reads and writes the matching table. The static helpers insert rows
 * through the ContentResolver, which sends them down the same insert path that the app's queries
 * later read. addActivity fakes an installed app that handles an intent, and await drives the main
 * looper until background work reports it is done.
 */
package jp.ne.brivario.home2;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Sets the Robolectric host up as a device would be: a contacts provider and a call-log provider on their
 * authorities (in-memory tables), and media info for the sounds MediaPlayer opens.
 */
public class Host extends ContentProvider {

    private SQLiteDatabase db;

    /** The device's providers and media, before the app starts. */
    public static void setUp() {
        // The two authorities get separate instances, each with its own in-memory database, so
        // contacts and calls never share tables.
        Robolectric.setupContentProvider(Host.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Host.class, CallLog.AUTHORITY);
        // Every media source reports a duration of 1000 ms and no preparation delay, so
        // MediaPlayer can be prepared for any sound the app opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Adds a contact with its numbers and email addresses; returns its picked URI. */
    public static Uri addContact(android.content.Context context, String name, String[] numbers, String[] emails) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // The returned URI ends with the new row id, for example contacts/1; insertData reads that
        // id back as contact_id, and it is also the URI a contact pick returns.
        Uri uri = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        for (String number : numbers) {
            insertData(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, uri, number);
        }
        for (String email : emails) {
            insertData(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI, uri, email);
        }
        return uri;
    }

    private static void insertData(android.content.Context context, Uri table, Uri contact, String value) {
        ContentValues data = new ContentValues();
        // The contact id is stored as text; query's phone lookup joins phones to contacts by
        // comparing contact_id with contacts._id.
        data.put("contact_id", contact.getLastPathSegment());
        data.put("data1", value);
        context.getContentResolver().insert(table, data);
    }

    /** Installs another app's activity that handles the filter's intents. */
    public static void addActivity(android.content.Context context, ComponentName activity, IntentFilter filter) throws Exception {
        Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Adds a call-log row. */
    public static void addCall(android.content.Context context, String number, int type, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, date);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** Idles the main looper while background work (an AsyncTask, a download) finishes; up to 40 s (past the 30 s mail timeout). */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of 20 ms make the 40-second limit. done is checked before each round, so
        // work that has already finished returns at once without sleeping.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the final check rather than throwing, so a caller can assert on it or ignore it.
        return done.getAsBoolean();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id TEXT, data1 TEXT)");
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id TEXT, data1 TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER)");
        return true;
    }

    /**
     * Maps a URI to a table: data/phones gives phones, data/emails gives emails, contacts/7 gives
     * contacts, calls gives calls, and phone_lookup/<number> gives phone_lookup, which query
     * handles specially.
     */
    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        return first.equals("data") ? uri.getPathSegments().get(1) : first;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        // Looks a number up by exact text match against stored phone values, taking the number
        // from the URI's last segment. The contact's _id also serves as its lookup key, so the app
        // gets the contact id back.
        if (table.equals("phone_lookup")) {
            return db.rawQuery("SELECT c._id, c.display_name, c._id AS lookup FROM contacts c"
                    + " JOIN phones p ON p.contact_id = c._id WHERE p.data1 = ?", new String[]{uri.getLastPathSegment()});
        }
        // A contact URI that carries an id, as a contact pick returns, selects that one row by id;
        // the caller's selection, arguments and sort order are ignored.
        if (table.equals("contacts") && uri.getPathSegments().size() > 1) {
            return db.query(table, projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the table URI with the new row id appended, the form the id branch of query
        // reads back.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
