/*
 * Declares a content provider for lookup data on the shared database, but no URI patterns are
 * registered with its matcher. onCreate opens the shared writable database. insert, bulkInsert,
 * query, delete and call return fixed results without reading or writing it. getCount counts the
 * rows of whatever table the caller names.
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
import android.util.Log;

import com.zallara.vision2020.data.db.DbHelper;
import com.zallara.vision2020.data.db.ExceptionContract;
import com.zallara.vision2020.exception.ExceptionHandler;

public class LookupContentProvider extends ContentProvider {

    /**
     * No addURI calls are made, so match returns NO_MATCH (-1) for every URI.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    public LookupContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // Uses the same DbHelper singleton as the file provider, so both work on one database.
        db = DbHelper.getInstance(getContext()).getWritableDatabase();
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
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, 0);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        long start = System.nanoTime();

        // Logs the time in milliseconds between the two nanoTime reads under the tag "bulkInsert",
        // then reports 0 rows inserted.
        Log.i("bulkInsert", Long.toString((System.nanoTime() - start) / 1000000));
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        try {
            // match always gives -1 here, so the array index throws. The catch records a
            // SYSTEM_ERROR, and 0 is returned.
            switch (URIType.values()[sUriMatcher.match(uri)]) {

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
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Implement this to handle requests to delete one or more rows.
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return new Bundle();
    }

    /**
     * Counts all rows of the named table by querying only the given column and reading the
     * cursor's size. Any failure, such as an unknown table or column, is logged and yields 0.
     */
    public int getCount(String table, String col) {
        int count = 0;

        try {
            Cursor c = db.query(
                    table,
                    new String[]{col},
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

    enum URIType {
        VendorList,
        DepartmentList,
        UserDepartmentList,
        VendorRow,
        VendorSync,
        DepartmentSync,
        CreditReasonList,
        CreditReasonSync
    }

}
