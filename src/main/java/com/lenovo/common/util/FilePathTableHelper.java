package com.lenovo.common.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the preset path database that FilePathManager copies from the raw resource "filepath"
 * to FilePathManager.DB_FILE_PATH. The copy already holds the tables (user_version 1), so
 * onCreate only runs when the copy is missing and gives the same, empty, schema.
 */
public class FilePathTableHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public FilePathTableHelper(Context context) {
        super(context, FilePathManager.DB_FILE_PATH, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FilePathManager.STR_TABLE_NAME + " ("
                + FilePathManager.STR_FIELD_FILEPATH + " TEXT, "
                + FilePathManager.STR_FIELD_PACKAGENAME + " TEXT, "
                + FilePathManager.STR_FIELD_CHINESENAME + " TEXT, "
                + FilePathManager.STR_FIELD_ENGLISHNAME + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FilePathManager.STR_CACHE_TABLE_NAME + " ("
                + FilePathManager.STR_FIELD_FILEPATH + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
