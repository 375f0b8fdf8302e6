/*
 * Key-value settings stored through a ContentResolver, each typed put and get addressing
 * CONTENT_URI/<type>/<description>. Writes send the key in DESCRIPTION and the value in a
 * type-specific column; reads take column 0 of the first row and fall back to the caller's default
 * when the cursor is null or has no row. String sets are joined into the string slot, so getString
 * and getStringSet read the same stored value for one key. Every call goes through App.getContext
 * and needs the application created.
 */
package com.zallara.vision2020;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zallara.vision2020.data.db.AppSettingsContract;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppSettings {

    public static void putString(String description, String value){
        ContentValues values = new ContentValues();
        values.put("DESCRIPTION", description);
        values.put("VALUE_STRING", value);

        // appendPath percent-encodes the description, so any key text becomes a single path
        // segment under its type.
        App.getContext().getContentResolver().insert(
                AppSettingsContract.CONTENT_URI.buildUpon().appendPath("string").appendPath(description).build(),
                values);
    }

    public static void putLong(String description, long value){
        ContentValues values = new ContentValues();
        values.put("DESCRIPTION", description);
        values.put("VALUE_LONG", value);

        App.getContext().getContentResolver().insert(
                AppSettingsContract.CONTENT_URI.buildUpon().appendPath("long").appendPath(description).build(),
                values);
    }

    public static void putInt(String description, int value){
        ContentValues values = new ContentValues();
        values.put("DESCRIPTION", description);
        values.put("VALUE_INT", value);

        App.getContext().getContentResolver().insert(
                AppSettingsContract.CONTENT_URI.buildUpon().appendPath("int").appendPath(description).build(),
                values);
    }

    /**
     * getBoolean reads this back as an int and treats anything above 0 as true.
     */
    public static void putBoolean(String description, boolean value){
        ContentValues values = new ContentValues();
        values.put("DESCRIPTION", description);
        values.put("VALUE_BOOL", value);

        App.getContext().getContentResolver().insert(
                AppSettingsContract.CONTENT_URI.buildUpon().appendPath("bool").appendPath(description).build(),
                values);
    }

    public static void putFloat(String description, float value){
        ContentValues values = new ContentValues();
        values.put("DESCRIPTION", description);
        values.put("VALUE_FLOAT", value);

        App.getContext().getContentResolver().insert(
                AppSettingsContract.CONTENT_URI.buildUpon().appendPath("float").appendPath(description).build(),
                values);
    }

    /**
     * Elements are joined with the ~@~ separator into VALUE_STRING under the string path:
     * {"a","b"} is stored as a~@~b, in the set's iteration order. An empty set is stored as an
     * empty string, which getStringSet treats as absent.
     */
    public static void putStringSet(String description, Set<String> value){
        ContentValues values = new ContentValues();
        values.put("DESCRIPTION", description);
        values.put("VALUE_STRING", TextUtils.join("~@~", value));

        App.getContext().getContentResolver().insert(
                AppSettingsContract.CONTENT_URI.buildUpon().appendPath("string").appendPath(description).build(),
                values);
    }

    /**
     * Returns defaultVal when the provider yields no cursor or no row; otherwise column 0 of the
     * first row, and the cursor is closed before returning.
     */
    public static String getString(String description, String defaultVal){
        Cursor cursor = App.getContext().getContentResolver().query(AppSettingsContract.CONTENT_URI.buildUpon().appendPath("string").appendPath(description).build(),
                null,
                null,
                null,
                null);

        if(cursor == null){
            return defaultVal;
        }

        String ret = defaultVal;
        if(cursor.moveToFirst()){
            ret = cursor.getString(0);
        }

        cursor.close();
        return ret;
    }

    public static long getLong(String description, long defaultVal){
        Cursor cursor = App.getContext().getContentResolver().query(AppSettingsContract.CONTENT_URI.buildUpon().appendPath("long").appendPath(description).build(),
                null,
                null,
                null,
                null);

        if(cursor == null){
            return defaultVal;
        }

        long ret = defaultVal;
        if(cursor.moveToFirst()){
            ret = cursor.getLong(0);
        }

        cursor.close();
        return ret;
    }

    public static int getInt(String description, int defaultVal){
        Cursor cursor = App.getContext().getContentResolver().query(AppSettingsContract.CONTENT_URI.buildUpon().appendPath("int").appendPath(description).build(),
                null,
                null,
                null,
                null);

        if(cursor == null){
            return defaultVal;
        }

        int ret = defaultVal;
        // Values written with putLong live under the long path and are not found here.
        if(cursor.moveToFirst()){
            ret = cursor.getInt(0);
        }

        cursor.close();
        return ret;
    }

    public static Set<String> getStringSet(String description, Set<String> defaultVal){
        Cursor cursor = App.getContext().getContentResolver().query(AppSettingsContract.CONTENT_URI.buildUpon().appendPath("string").appendPath(description).build(),
                null,
                null,
                null,
                null);

        if(cursor == null){
            return defaultVal;
        }

        Set<String> ret = defaultVal;
        // An SQL null or empty string keeps defaultVal; otherwise the value is split into a new
        // HashSet, so a~@~b~@~a comes back as {a, b} with duplicates and order lost.
        if(cursor.moveToFirst() && !cursor.isNull(0) && !cursor.getString(0).isEmpty()){
            ret = new HashSet<String>(Arrays.asList(cursor.getString(0).split("~@~")));
        }

        cursor.close();
        return ret;
    }

    public static boolean getBoolean(String description, boolean defaultVal){
        Cursor cursor = App.getContext().getContentResolver().query(AppSettingsContract.CONTENT_URI.buildUpon().appendPath("bool").appendPath(description).build(),
                null,
                null,
                null,
                null);

        if(cursor == null){
            return defaultVal;
        }

        boolean ret = defaultVal;
        if(cursor.moveToFirst()){
            // Any positive stored int counts as true; 0 or negative as false.
            ret = cursor.getInt(0) > 0;
        }

        cursor.close();
        return ret;
    }

    public static float getFloat(String description, float defaultVal){
        Cursor cursor = App.getContext().getContentResolver().query(AppSettingsContract.CONTENT_URI.buildUpon().appendPath("float").appendPath(description).build(),
                null,
                null,
                null,
                null);

        if(cursor == null){
            return defaultVal;
        }

        float ret = defaultVal;
        if(cursor.moveToFirst()){
            ret = cursor.getFloat(0);
        }

        cursor.close();
        return ret;
    }

    /**
     * Queries CONTENT_URI/<description> with no type segment and reports true when the cursor has
     * at least one row; a null cursor means false. Unlike the getters it never reads a value.
     */
    public static boolean contains(String description){
        Cursor cursor = App.getContext().getContentResolver().query(Uri.withAppendedPath(AppSettingsContract.CONTENT_URI, description),
                null,
                null,
                null,
                null);

        if(cursor == null){
            return false;
        }

        boolean ret = false;
        if(cursor.getCount() > 0){
            ret = true;
        }

        cursor.close();
        return ret;
    }

    public static void clear(){
        // Deletes on the base URI with no selection, so no key or type narrows the request.
        App.getContext().getContentResolver().delete(AppSettingsContract.CONTENT_URI, null, null);
    }

}
