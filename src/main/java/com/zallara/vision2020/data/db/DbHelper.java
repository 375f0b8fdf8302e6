/*
 * Creates and opens the app's single SQLite database through SQLiteOpenHelper. getInstance hands
 * out one helper per process, and the providers in this package use it, so they share one database
 * object. On first open, onCreate builds the exceptions, files and app settings tables from the
 * column names in the contract classes, then calls createLookupTables. The class also holds the
 * base authority and URI constants.
 */
package com.zallara.vision2020.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DbHelper extends SQLiteOpenHelper {

    public static final String LOG_TAG = DbHelper.class.getSimpleName();
    private static DbHelper mInstance = null;
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file to decide
     * whether onCreate or onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Base authority. Each contract uses its own authority under it, e.g.
     * com.zallara.vision2020.content.file.
     */
    public static final String CONTENT_AUTHORITY = "com.zallara.vision2020.content";
    public static final String CONTENT_SCHEMA = "content://";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEMA + CONTENT_AUTHORITY);

    /**
     * Builds the helper lazily on the first call and returns that same helper afterwards. Context
     * arguments passed on later calls are ignored.
     */
    public static DbHelper getInstance(Context context) {
        if (mInstance == null) {
            // The application context lives as long as the process, so the static helper does not
            // hold on to a shorter-lived activity or service. The passed context is used only when
            // that lookup returns null.
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            mInstance = new DbHelper(appContext);
        }
        return mInstance;
    }

    // If you change the database schema, you must increment the database version
    private static final String DATABASE_NAME = "unitedvision.db";

    public DbHelper(Context context) {
        // The null cursor factory makes queries return the framework's default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called once by SQLiteOpenHelper when the database file does not yet exist, so every table
     * must be created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //exception handler
        db.execSQL(
                "CREATE TABLE " + ExceptionContract.ExceptionEntry.TABLE_NAME + " ("
                        + ExceptionContract.ExceptionEntry.COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL, "
                        + ExceptionContract.ExceptionEntry.COLUMN_TYPE + " INTEGER, "
                        + ExceptionContract.ExceptionEntry.COLUMN_DATE + " DATETIME, "
                        + ExceptionContract.ExceptionEntry.COLUMN_MESSAGE + " TEXT, "
                        + ExceptionContract.ExceptionEntry.COLUMN_USER_ID + " TEXT, "
                        + ExceptionContract.ExceptionEntry.COLUMN_LOCATION + " TEXT"
                + ");"
        );

        // SENT has no default value, so new rows hold null until it is set. FileContentProvider's
        // sync query treats null as unsent.
        db.execSQL(
                "CREATE TABLE " + FileContract.FileEntry.TABLE_NAME + " ("
                        + FileContract.FileEntry.COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL, "
                        + FileContract.FileEntry.COLUMN_ENTITY_TYPE_ID + " INTEGER, "
                        + FileContract.FileEntry.COLUMN_ENTITY_ID + " INTEGER, "
                        + FileContract.FileEntry.COLUMN_ENTITY_STRING + " TEXT, "
                        + FileContract.FileEntry.COLUMN_FILE_TYPE_ID + " INTEGER, "
                        + FileContract.FileEntry.COLUMN_CONTENT + " BLOB, "
                        + FileContract.FileEntry.COLUMN_FILE_SIZE + " INTEGER, "
                        + FileContract.FileEntry.COLUMN_FILE_NAME + " TEXT, "
                        + FileContract.FileEntry.COLUMN_EXTENSION + " TEXT, "
                        + FileContract.FileEntry.COLUMN_CREATED_BY + " TEXT, "
                        + FileContract.FileEntry.COLUMN_CREATED_DATE + " DATETIME, "
                        + FileContract.FileEntry.COLUMN_DELETED + " INTEGER, "
                        + FileContract.FileEntry.COLUMN_SENT + " INTEGER"
                + ");"
        );

        //app settings
        createAppSettingsTable(db);

        //lookup tables
        createLookupTables(db);
    }

    /**
     * Public and static, so it can run against any open database, not only during onCreate.
     */
    public static void createAppSettingsTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + AppSettingsContract.AppSettingsEntry.TABLE_NAME + " ("
                        + AppSettingsContract.AppSettingsEntry.COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL, "
                        + AppSettingsContract.AppSettingsEntry.COLUMN_DESCRIPTION + " TEXT, "
                        + AppSettingsContract.AppSettingsEntry.COLUMN_VALUE_STRING + " TEXT, "
                        + AppSettingsContract.AppSettingsEntry.COLUMN_VALUE_BOOL + " INTEGER, "
                        + AppSettingsContract.AppSettingsEntry.COLUMN_VALUE_LONG + " REAL, "
                        + AppSettingsContract.AppSettingsEntry.COLUMN_VALUE_INT+ " INTEGER, "
                        + AppSettingsContract.AppSettingsEntry.COLUMN_VALUE_FLOAT + " REAL"
                        + ");"
        );
    }

    //create lookup tables
    public static void createLookupTables(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
