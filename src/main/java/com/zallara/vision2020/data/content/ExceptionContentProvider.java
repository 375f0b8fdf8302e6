/*
 * Keeps rows of the exceptions table: the bare authority URI lists records with an optionally
 * validated sort order, the sync path returns every stored column including LOCATION, and
 * call("getCount") reports the row count in a Bundle. Errors are passed to
 * ExceptionHandler.insertException instead of being thrown, so query returns null and insert a URI
 * ending in -1 when they fail.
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
import com.zallara.vision2020.exception.ExceptionHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * FileName: ExceptionContentProvider
 * Description:  Provider to manage the persistence of exceptional errors
*/
public class ExceptionContentProvider extends ContentProvider {

    /** URI Types  */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Ordinals serve as the UriMatcher codes.
     */
    private enum URIType {List, Sync};
    private SQLiteDatabase db;

    static {
        // A null path matches the authority with no path.
        sUriMatcher.addURI("com.zallara.vision2020.content.exception", null, URIType.List.ordinal());
		sUriMatcher.addURI("com.zallara.vision2020.content.exception", "sync", URIType.Sync.ordinal());
    }

    @Override
    public boolean onCreate() {
        DbHelper helper = DbHelper.getInstance(getContext());
        db = helper.getWritableDatabase();
        db.enableWriteAheadLogging();
        return (db == null)? false : true;

    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            // An unmatched URI gives -1, and values()[-1] throws, which the catch records before
            // null is returned.
            switch(URIType.values()[sUriMatcher.match(uri)]) {
                case Sync:
                    cursor = db.query("exceptions",
                            new String[] { "_id", "EXCEPTION_TYPE", "EXCEPTION_DATE", "EXCEPTION_MESSAGE", "LOCATION", "USER_ID" },
                            null, null, null, null, null);
                    break;
                case List:
                    // selectAll and fromClause are the instance fields at the end of the class;
                    // this listing leaves out LOCATION.
                    String query = selectAll + fromClause + orderByClause(sortOrder);
                    cursor = db.rawQuery(query, null);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR, null,
                    ExceptionHandler.exceptionStacktraceToString(e), null, null,null,null,null);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = -1;
        try {
            // insertOrThrow raises on constraint failures so they reach the catch instead of
            // silently returning -1.
            rowId = db.insertOrThrow("exceptions", null, values);
        }
        catch (Exception e) {
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR, null,
                    ExceptionHandler.exceptionStacktraceToString(e), null, null,null,null,null);
        }

        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
        int updateCount = 0;
        try {
            // Always throws; the catch records it, so callers get 0 instead of an exception.
            throw new UnsupportedOperationException("Not yet implemented");
        }
        catch (Exception e) {
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR, null,
                    ExceptionHandler.exceptionStacktraceToString(e), null, null,null,null,null);
        }

        return updateCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleteCount = 0;
        try {
            // Uses the caller's selection as given; with a null selection SQLiteDatabase.delete
            // removes every row.
            deleteCount = db.delete("exceptions", selection, selectionArgs);
        }
        catch (Exception e) {
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR, null,
                    ExceptionHandler.exceptionStacktraceToString(e), null, null,null,null,null);
        }

        return deleteCount;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        // Any other method name returns an empty Bundle.
        if (method.equals("getCount")) {
            bundle.putInt("count", getCount());
        }
        return bundle;
    }

    /**
     * Counts by fetching every _id and taking the cursor's size; returns 0 after an error.
     */
    public int getCount() {
        int count = 0;
        try {
            Cursor cursor = db.query("exceptions", new String[] { "_id" }, null, null, null, null, null);
            count = cursor.getCount();
            cursor.close();
        }
        catch (Exception e) {
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR, null,
                    ExceptionHandler.exceptionStacktraceToString(e), null, null,null,null,null);
        }

        return count;
    }

    /**
     * Each comma-separated term must name a listed column, case-insensitively and with an optional
     * "E." prefix, and may end in ASC or DESC; "e.exception_date desc" passes and the string is
     * appended unchanged. Split with -1 keeps empty terms, so a trailing comma is rejected.
     * Rejection throws IllegalArgumentException, which query catches, returning null.
     */
    private String orderByClause(String sortOrder) {
        if (sortOrder == null) return "";
        List<String> columns = Arrays.asList("_ID", "EXCEPTION_TYPE", "EXCEPTION_DATE", "EXCEPTION_MESSAGE", "LOCATION", "USER_ID");
        for (String term : sortOrder.split(",", -1)) {
            String[] parts = term.trim().split("\\s+");
            String column = parts[0].toUpperCase(Locale.ROOT);
            if (column.startsWith("E.")) column = column.substring(2);
            boolean validDirection = parts.length == 1
                    || (parts.length == 2 && (parts[1].equalsIgnoreCase("ASC") || parts[1].equalsIgnoreCase("DESC")));
            if (!columns.contains(column) || !validDirection) {
                throw new IllegalArgumentException("Invalid sort order: " + sortOrder);
            }
        }
        return " ORDER BY " + sortOrder;
    }

    // local
    private String selectAll = "SELECT E._id, E.EXCEPTION_TYPE, E.EXCEPTION_DATE, E.EXCEPTION_MESSAGE, E.USER_ID ";

    private String fromClause = "FROM exceptions E ";

}
