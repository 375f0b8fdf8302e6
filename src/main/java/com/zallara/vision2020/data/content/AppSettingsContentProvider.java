/*
 * A content provider over the app_settings table, where each setting is a row keyed by DESCRIPTION
 * with separate columns for string, long, int, bool and float values. For query, the URI's type
 * segment picks the value column and its last segment names the setting; insert acts as an upsert
 * on that name. Errors are passed to ExceptionHandler instead of thrown, so query then returns
 * null and insert a URI ending in -1. applyBatch runs its operations inside one database
 * transaction.
 */
package com.zallara.vision2020.data.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zallara.vision2020.data.db.DbHelper;
import com.zallara.vision2020.data.db.ExceptionContract;
import com.zallara.vision2020.exception.ExceptionHandler;

import java.util.ArrayList;

public class AppSettingsContentProvider extends ContentProvider {
    /**
     * Each path maps to the ordinal of its URIType; query turns the match code back into the enum
     * with values().
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private enum URIType {String, Long, Bool, Int, Float};
    private SQLiteDatabase db;

    static {
        // These forms match URIs with no setting name after the type.
        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "string", URIType.String.ordinal());
        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "long", URIType.Long.ordinal());
        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "int", URIType.Int.ordinal());
        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "bool", URIType.Bool.ordinal());
        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "float", URIType.Float.ordinal());

        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "string/*", URIType.String.ordinal());
        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "long/*", URIType.Long.ordinal());
        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "int/*", URIType.Int.ordinal());
        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "bool/*", URIType.Bool.ordinal());
        sUriMatcher.addURI("com.zallara.vision2020.content.app_setting", "float/*", URIType.Float.ordinal());
    }

    @Override
    public boolean onCreate() {
        // The helper comes from a shared instance; write-ahead logging lets reads run alongside
        // writes.
        db = DbHelper.getInstance(getContext()).getWritableDatabase();
        db.enableWriteAheadLogging();
        return (db == null)? false : true;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            String valueColumn = "VALUE_STRING";
            int type = sUriMatcher.match(uri);

            // Default to string
            if (type > -1) {
                switch(URIType.values()[sUriMatcher.match(uri)]) {
                    case Long:
                        valueColumn = "VALUE_LONG";
                        break;
                    case Int:
                        valueColumn = "VALUE_INT";
                        break;
                    case Bool:
                        valueColumn = "VALUE_BOOL";
                        break;
                    case Float:
                        valueColumn = "VALUE_FLOAT";
                        break;
                    case String:
                        valueColumn = "VALUE_STRING";
                        break;
                    default:
                        break;
                }
            }

            // For a bare URI such as one ending in "string", the last segment is the type name
            // itself and is used as the description.
            String descriptionValue = uri.getLastPathSegment();

            // The description is bound as a parameter, and the column name only ever comes from
            // the fixed names chosen above.
            String query = "SELECT " + valueColumn + " FROM app_settings P WHERE DESCRIPTION = ?";
            cursor = db.rawQuery(query, new String[] { descriptionValue });
        }
        catch (Exception ex) {
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR,null, ExceptionHandler.exceptionStacktraceToString(ex), null, null, null, null, null);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long newID = -1;
        Cursor cursor = null;
        try {
            String description = uri.getLastPathSegment();

            cursor = db.query("app_settings", new String[]{"_id"}, "DESCRIPTION=?", new String[]{description}, null, null, null);
            boolean foundExisting = cursor.moveToFirst();

            if (foundExisting) {
                newID = cursor.getLong(0);
                db.update("app_settings", values, "_id=?", new String[]{Long.toString(newID)});
            }
            else {
                newID = db.insertOrThrow("app_settings", null, values);
            }
            cursor.close();
        }
        catch (Exception ex) {
            newID = -1;
            if (cursor != null) cursor.close();
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR,null, ExceptionHandler.exceptionStacktraceToString(ex), null, null, null, null, null);
        }

        // Observers are notified even after a failure, when the returned URI ends in -1.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, newID);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes by the caller's selection alone; the URI is not read.
        int deleteCount = 0;
        try {
            deleteCount = db.delete("app_settings", selection, selectionArgs);
        }
        catch (Exception ex) {
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR,null, ExceptionHandler.exceptionStacktraceToString(ex), null, null, null, null, null);
        }

        return deleteCount;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];

        db.beginTransaction();

        try {
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                results[i++] = operation.apply(this, results, i);
            }

            // Only reached when no operation threw, so endTransaction commits; otherwise it rolls
            // the whole batch back. Only OperationApplicationException is caught, so other
            // exceptions, such as the one update throws, roll back and then propagate.
            db.setTransactionSuccessful();
        }
        catch (OperationApplicationException ex) {
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR,null, ExceptionHandler.exceptionStacktraceToString(ex), null, null, null, null, null);
        }
        finally {
            db.endTransaction();
        }

        return results;
    }

}
