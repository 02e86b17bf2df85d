/*
 * Opens `myfavorite.db` on demand and builds the favorites table from the contract's names the
 * first time the file is created.
 */
package com.synelix.wallpaper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synelix.wallpaper.MyFavoriteContract.MyFavorite;

public class MyFavoriteOpenHelper extends SQLiteOpenHelper {
    /**
     * Column type for text data
     */
    private static final String TEXT_TYPE = " TEXT";

    /**
     * Separator between column definitions.
     */
    private static final String COMMA_SEP = ",";

    /**Table creation data*/
    private static final String MYFAVORITE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
            MyFavorite.TABLE_NAME + " (" +
            MyFavorite._ID + " INTEGER PRIMARY KEY" +COMMA_SEP +
            MyFavorite.COLUMN_SOURCE + TEXT_TYPE +COMMA_SEP +
            MyFavorite.COLUMN_IMAGE_URL + TEXT_TYPE +COMMA_SEP +
            MyFavorite.COLUMN_AUTHOR_NAME + TEXT_TYPE +COMMA_SEP +
            MyFavorite.COLUMN_ID_IN_SOURCE + TEXT_TYPE + " UNIQUE" +COMMA_SEP +
            MyFavorite.COLUMN_THUMBNAIL_URL + TEXT_TYPE +COMMA_SEP +
            MyFavorite.COLUMN_AUTHOR_PORTFOLIO_URL + TEXT_TYPE +COMMA_SEP +
            MyFavorite.COLUMN_AUTHOR_PROFILE_IMAGE_URL + TEXT_TYPE +COMMA_SEP +
            MyFavorite.COLUMN_DOWNLOAD_URL + TEXT_TYPE +
            " )";

    private static final String DATABASE_NAME = "myfavorite.db";
    /**
     * Raising this number makes `SQLiteOpenHelper` call `onUpgrade` on devices that have the older
     * file.
     */
    private static final int DATABASE_VERSION = 1;


    MyFavoriteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT except `_ID`, an INTEGER PRIMARY KEY that SQLite assigns in insert
        // order; `MainActivity` sorts on it. `id_in_source` is UNIQUE, so a second row with the
        // same value is rejected.
        db.execSQL(MYFAVORITE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only the CREATE IF NOT EXISTS statement, so an existing table keeps its rows and
        // columns unchanged.
        onCreate(db);
    }
}
