/*
 * Opens the app's SQLite database through one shared helper, created on the first request and
 * reused afterwards. The framework runs onCreate to build the shortcut table when the database
 * file does not exist yet.
 */
package jp.ne.brivario.home2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "homeapp.db";

    private static DatabaseOpenHelper mInstance;

    private DatabaseOpenHelper( final Context pContext ) {
        super( pContext , DB_NAME , null , DB_VERSION );
    }

    /**
     * Synchronized so that concurrent first calls create only one helper. The helper keeps the
     * Context from the first call; contexts passed on later calls are ignored.
     */
    public static synchronized DatabaseOpenHelper getInstance( final Context pContext ) {
        if ( mInstance == null ) {
            mInstance = new DatabaseOpenHelper( pContext );
        }
        return mInstance;
    }

    @Override
    public void onCreate( SQLiteDatabase pDb ) {
        // Each shortcut row needs a title, an intent string and an icon blob, and may have a url.
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
        pDb.execSQL( "CREATE TABLE shortcut_table ( " +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " title TEXT NOT NULL, " +
                " intent TEXT NOT NULL, " +
                " icon BLOB NOT NULL, " +
                " url TEXT NULL);" );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db , int oldVersion , int newVersion ) {

    }

    /**
     * With this empty override, opening a file whose stored version is above DB_VERSION does not
     * throw, as the framework's default would.
     */
    @Override
    public void onDowngrade( SQLiteDatabase db , int oldVersion , int newVersion ) {

    }
}
