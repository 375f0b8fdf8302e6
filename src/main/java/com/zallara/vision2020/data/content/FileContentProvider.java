/*
 * Exposes the files table of the shared SQLite database through a content provider, routing each
 * URI with a UriMatcher whose codes are the ordinals of the private URIType enum. The bare
 * authority URI addresses the whole table, one numeric segment addresses a single row by _id, and
 * the "sync" segment returns rows whose SENT flag is null or 0. onCreate must run first, because
 * it sets the db field that every other data method reads. query, insert, update, delete and
 * getCount each catch any exception, record it through ExceptionHandler as a SYSTEM_ERROR and
 * return a default: a null cursor, an id of -1 or a count of 0.
 */
package com.zallara.vision2020.data.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.zallara.vision2020.data.db.DbHelper;
import com.zallara.vision2020.data.db.ExceptionContract;
import com.zallara.vision2020.data.db.FileContract;
import com.zallara.vision2020.exception.ExceptionHandler;

public class FileContentProvider extends ContentProvider {

    /**
     * Filled once in the static block. Each match code is a URIType ordinal, so
     * URIType.values()[code] turns a code back into its constant.
     */
    private static final UriMatcher sUriMatcher;    //matches our content uris
    /**
     * Set in onCreate from the DbHelper singleton, so this provider works on the same database
     * object as other code that goes through DbHelper.getInstance.
     */
    private SQLiteDatabase db;  //reference to the database

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(FileContract.CONTENT_AUTHORITY, null, URIType.List.ordinal());   ///files
        sUriMatcher.addURI(FileContract.CONTENT_AUTHORITY, "#", URIType.Row.ordinal()); ///file/{id}
        // Only the literal segment "sync" maps to Sync.
        sUriMatcher.addURI(FileContract.CONTENT_AUTHORITY, "sync", URIType.Sync.ordinal()); ///files/sync
    }

    public FileContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // getWritableDatabase opens the database file, or creates it on first use, which runs
        // DbHelper.onCreate to build the tables.
        db = DbHelper.getInstance(getContext()).getWritableDatabase();
        // With write-ahead logging, readers can proceed while a write is in progress.
        db.enableWriteAheadLogging();
        return (db != null);
    }

    @Override
    public String getType(Uri uri) {
        // TODO: Implement this to handle requests for the MIME type of the data
        // at the given URI.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        try {
            // An unmatched URI gives NO_MATCH (-1). Indexing values() with -1 throws, the catch
            // records the error, and the method returns null.
            switch (URIType.values()[sUriMatcher.match(uri)]) {//switch on the URIType
                //^^^see below; we have this list telling the switch which URIs to pay attention to
                case List: {
                    // Passes the caller's projection, selection, arguments and sort order straight
                    // through, with no grouping or having clause.
                    cursor = db.query(
                            FileContract.FileEntry.TABLE_NAME,
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            sortOrder);
                    break;
                }
                case Row: {
                    // Because the # pattern only lets digits through, the last segment is the _id.
                    // Every column is returned, and the caller's projection, selection and sort
                    // order are ignored.
                    String sql = "SELECT * " +
                            " FROM " + FileContract.FileEntry.TABLE_NAME + " F " +
                            " WHERE F." + FileContract.FileEntry.COLUMN_ID + " = " + uri.getLastPathSegment();

                    cursor = db.rawQuery(
                            sql,
                            null);
                    break;
                }
                // Returns a fixed set of columns that leaves out SENT itself. IFNULL maps a null
                // SENT to 0, so rows inserted without that column still count as unsent. The
                // caller's arguments are ignored.
                case Sync:
                    //unsent files only
                    String cols[] = {
                            FileContract.FileEntry.COLUMN_ID,
                            FileContract.FileEntry.COLUMN_ENTITY_TYPE_ID,
                            FileContract.FileEntry.COLUMN_ENTITY_ID,
                            FileContract.FileEntry.COLUMN_ENTITY_STRING,
                            FileContract.FileEntry.COLUMN_FILE_TYPE_ID,
                            FileContract.FileEntry.COLUMN_CONTENT,
                            FileContract.FileEntry.COLUMN_FILE_SIZE,
                            FileContract.FileEntry.COLUMN_FILE_NAME,
                            FileContract.FileEntry.COLUMN_EXTENSION,
                            FileContract.FileEntry.COLUMN_CREATED_BY,
                            FileContract.FileEntry.COLUMN_CREATED_DATE,
                            FileContract.FileEntry.COLUMN_DELETED
                    };
                    cursor = db.query(
                            FileContract.FileEntry.TABLE_NAME,
                            cols,
                            "IFNULL(" + FileContract.FileEntry.COLUMN_SENT + ",0)=0", //selection
                            null, //selectionArgs
                            null, //groupBy
                            null, //having
                            null //orderBy
                    );
                    break;
            }
        } catch (Exception ex) {
            ExceptionHandler.insertException(
                    ExceptionContract.ExceptionType.SYSTEM_ERROR,
                    null,
                    ExceptionHandler.exceptionStacktraceToString(ex),
                    null,
                    null,
                    null,
                    null,
                    null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long newId = 0;
        try {
            // insertOrThrow throws on a failure such as a constraint error instead of returning
            // -1, so the failure reaches the catch and gets logged.
            newId = db.insertOrThrow(
                    FileContract.FileEntry.TABLE_NAME,
                    null,
                    values);
        } catch (Exception ex) {
            newId = -1;

            ExceptionHandler.insertException(
                    ExceptionContract.ExceptionType.SYSTEM_ERROR,
                    null,
                    ExceptionHandler.exceptionStacktraceToString(ex),
                    null,
                    null,
                    null,
                    null,
                    null);
        }

        return ContentUris.withAppendedId(uri, newId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int count = 0;

        try {
            // Only List and Row are handled. A Sync URI falls through, and count stays 0.
            switch (URIType.values()[sUriMatcher.match(uri)]) {
                case List:
                    // Updates every row that matches the caller's selection. A null selection
                    // updates the whole table.
                    count = db.update(
                            FileContract.FileEntry.TABLE_NAME,
                            values,
                            selection,
                            selectionArgs);
                    break;
                case Row:
                    // Binding the id as the only argument limits the update to that row. The
                    // caller's selection is ignored.
                    String id = uri.getLastPathSegment();
                    count = db.update(
                            FileContract.FileEntry.TABLE_NAME,
                            values,
                            FileContract.FileEntry.COLUMN_ID + "=?",
                            new String[]{id});
                    break;
            }
        } catch (Exception ex) {
            count = 0;

            ExceptionHandler.insertException(
                    ExceptionContract.ExceptionType.SYSTEM_ERROR,
                    null,
                    ExceptionHandler.exceptionStacktraceToString(ex),
                    null,
                    null,
                    null,
                    null,
                    null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Implement this to handle requests to delete one or more rows.

        int count = 0;

        try {
            // Handles the same two URI kinds as update. A Sync URI deletes nothing and returns 0.
            switch (URIType.values()[sUriMatcher.match(uri)]) {
                case List:
                    // A null selection deletes every row in the table.
                    count = db.delete(
                            FileContract.FileEntry.TABLE_NAME,
                            selection,
                            selectionArgs);
                    break;
                case Row:
                    // The id is bound as an argument and the caller's selection is ignored, so at
                    // most one row goes.
                    String id = uri.getLastPathSegment();
                    count = db.delete(
                            FileContract.FileEntry.TABLE_NAME,
                            FileContract.FileEntry.COLUMN_ID + "=?",
                            new String[]{id});
                    break;
            }
        } catch (Exception ex) {
            ExceptionHandler.insertException(
                    ExceptionContract.ExceptionType.SYSTEM_ERROR,
                    null,
                    ExceptionHandler.exceptionStacktraceToString(ex),
                    null,
                    null,
                    null,
                    null,
                    null);
        }

        return count;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        // Only the "getCount" method fills the bundle, under the key "count". Any other method
        // name gets an empty bundle.
        if (method.equals("getCount")) {
            bundle.putInt("count", getCount());
        }
        return bundle;
    }

    public int getCount() {
        int count = 0;

        try {
            // Projects only _id because only the number of rows is needed. The count is the
            // cursor's size, and the cursor is closed before the method returns.
            Cursor c = db.query(
                    FileContract.FileEntry.TABLE_NAME,
                    new String[]{FileContract.FileEntry.COLUMN_ID},
                    null,
                    null,
                    null,
                    null,
                    null);
            count = c.getCount();
            c.close();
        } catch (Exception ex) {
            ExceptionHandler.insertException(
                    ExceptionContract.ExceptionType.SYSTEM_ERROR,
                    null,
                    ExceptionHandler.exceptionStacktraceToString(ex),
                    null,
                    null,
                    null,
                    null,
                    null);
        }
        return count;
    }


    /**
     * The order of the constants defines the matcher codes. Registration and lookup both go
     * through ordinal(), so reordering or adding constants keeps them consistent.
     */
    private enum URIType {
        List,
        Row,
        Sync
    }

}
