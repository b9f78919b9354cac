/*
 * Stores web bookmarks as rows of shortcut_table in the database reached through
 * DatabaseOpenHelper.getInstance, and turns those rows back into Bookmark objects with Drawable
 * icons. Each public static method opens the writable database, runs one insert, query or delete,
 * and closes its cursor and the database before returning, so callers never hold a connection
 * between calls. The URL is the lookup key: isDuplicated, getIcon and delete all match rows on
 * exact URL text. generateIcon is the shared step that turns a row's stored icon bytes into a
 * Drawable and falls back to icon_app_list.
 */
package jp.ne.brivario.home2.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.db.DatabaseOpenHelper;

/**
 * ブックマークを扱うクラスです。
 */
public class Bookmark {
    /**
     * Column names of shortcut_table; load, getIcon and generateIcon read values by these names,
     * so they must match the table's schema.
     */
    private final static String SHORTCUT_TABLE_NAME = "shortcut_table";
    private final static String COLUMN_ID           = "_id";
    private final static String COLUMN_TITLE        = "title";
    private final static String COLUMN_INTENT       = "intent";
    private final static String COLUMN_URL          = "url";
    private final static String COLUMN_ICON         = "icon";

    /**
     * load sets only title, url and icon, so intent stays null on the objects it returns.
     */
    public String title;
    public String intent;
    public Drawable icon;
    public String url;

    /**
     * ブックマークをデータベースに登録します。
     * @param context Context
     * @param title ブックマークの名前
     * @param intent ブックマークのIntent
     * @param icon ブックマークのアイコン（byte配列に変換済み）
     * @param url ブックマークのURL
     * @return id
     */
    public static long insert(final Context context, final String title, final String intent, final byte[] icon, final String url) {
        long id;

        DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_INTENT, intent);
        values.put(COLUMN_ICON, icon);
        values.put(COLUMN_URL, url);
        // SQLiteDatabase.insert returns the new row ID, or -1 when the row could not be written;
        // callers check for -1.
        id = db.insert(SHORTCUT_TABLE_NAME, null, values);
        db.close();

        return id;
    }

    /**
     * 登録されているブックマークを読み込みます。
     * @param context Context
     * @return SparseArrayで表現されたブックマークデータ
     */
    public static SparseArray<Bookmark> load(final Context context) {
        SparseArray<Bookmark> bookmarks = new SparseArray<>();

        DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + SHORTCUT_TABLE_NAME + ";", null);
        // Keys run 0, 1, 2 in cursor order, not from the _id column, so three rows always get keys
        // 0 to 2 whatever their ids; an empty table gives an empty SparseArray.
        if (cursor.moveToFirst()) {
            int count = 0;
            do {
                Bookmark bookmark = new Bookmark();
                bookmark.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                bookmark.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                bookmark.icon = generateIcon(context, cursor);
                bookmarks.append(count++, bookmark);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return bookmarks;
    }

    /**
     * 対象のURLと同じURLを持つブックマークのアイコンを取得します。まだ登録されていない場合はそれらしいアイコンを表示するよう設定します。
     * @param context Context
     * @param url ブックマークを特定するためのURL
     * @return 取得したアイコン
     */
    public static Drawable getIcon(final Context context, final String url) {
        Drawable icon;

        DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // String.valueOf turns a null url into the text "null", so the query then looks for that
        // literal text.
        Cursor cursor = db.rawQuery("SELECT * FROM " + SHORTCUT_TABLE_NAME + " WHERE " + COLUMN_URL + " = ?;", new String[]{String.valueOf(url)});
        if (cursor.getCount() > 0) {
            // When several rows share the URL, the icon comes from the first row the query
            // returns.
            cursor.moveToFirst();
            icon = generateIcon(context, cursor);
        } else {
            // 登録されていない場合は表示を一元化するためにアイコンを設定します。
            icon = context.getResources().getDrawable(R.drawable.icon_app_list);
        }
        cursor.close();
        db.close();

        return icon;
    }

    /**
     * 由緒正しいアイコンへと生まれ変わらせます。
     * @param context Context
     * @param cursor 引き渡されたCursor（呼び出し元で次の行に）
     * @return AppListDataに設定するためのIcon
     */
    private static Drawable generateIcon(final Context context, final Cursor cursor) {
        Drawable drawable;

        // アイコンデータ処理
        int index = cursor.getColumnIndex(Bookmark.COLUMN_ICON);
        // getColumnIndex gives -1 when the result has no icon column; the caller must already have
        // moved the cursor onto a row.
        if (index >= 0) {
            // インデックスの取得可否
            byte[] imageData = cursor.getBlob(index);
            BitmapFactory.Options factory = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, factory);
            // decodeByteArray returns null for bytes it cannot decode, and those rows then get the
            // same default icon as a missing column.
            if (null != bitmap) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            } else {
                drawable = context.getResources().getDrawable(R.drawable.icon_app_list);
            }
        } else {
            drawable = context.getResources().getDrawable(R.drawable.icon_app_list);
        }

        return drawable;
    }

    /**
     * 登録済みかチェックします。
     * @param context Context
     * @param url ブックマークを特定するためのURL
     * @return 重複している場合true
     */
    public static boolean isDuplicated(final Context context, final String url) {
        boolean isDuplicated;

        DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + SHORTCUT_TABLE_NAME + " WHERE " + COLUMN_URL + " = ?;", new String[]{String.valueOf(url)});
        // Any matching row counts, so InstallShortcutReceiver uses this to refuse a second
        // bookmark with the same URL.
        isDuplicated = (cursor.getCount() > 0);
        cursor.close();
        db.close();

        return isDuplicated;
    }

    /**
     * 指定したURLを持つブックマークを削除します。
     * @param context Context
     * @param url ブックマークを特定するためのURL
     */
    public static void delete(final Context context, final String url) {
        DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes every row whose URL equals the given text, so all duplicates of one URL are
        // deleted together.
        db.delete(SHORTCUT_TABLE_NAME, COLUMN_URL + " = ?", new String[]{String.valueOf(url)});
        db.close();
        
    }

    /**
     * 全ブックマークを削除します。
     * @param context Context
     */
    public static void deleteAll(final Context context) {
        DatabaseOpenHelper helper = DatabaseOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // LIKE '%%' matches any non-null URL text, so this removes all such rows in one delete
        // call.
        db.delete(SHORTCUT_TABLE_NAME, COLUMN_URL + " like '%%'", null);
        db.close();
    }
}
