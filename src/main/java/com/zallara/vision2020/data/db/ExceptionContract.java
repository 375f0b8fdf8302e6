/*
 * Defines the exceptions table: its authority and content URI, the column names DbHelper uses to
 * create it, and an enum of exception types with numeric codes.
 */
package com.zallara.vision2020.data.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class ExceptionContract {

    public static final String CONTENT_AUTHORITY =  "com.zallara.vision2020.content.exception";
    public static final Uri CONTENT_URI = Uri.parse("content://"+CONTENT_AUTHORITY);

    private ExceptionContract() {}

    public enum ExceptionType {
        //Exception Type = 1
        SYSTEM_ERROR(1);

        /**
         * The fixed integer code for the constant, read through getValue.
         */
        private int _value;

        ExceptionType(int Value) {
            this._value = Value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Scans the constants for a matching code, e.g. 1 gives SYSTEM_ERROR. Any code that is not
         * listed gives null, so callers must check the result.
         */
        public static ExceptionType fromInt(int i) {
            for (ExceptionType exceptionType : ExceptionType.values()) {
                if (exceptionType.getValue() == i) {
                    return exceptionType;
                }
            }
            return null;
        }
    }

    /**
     * These names are used by DbHelper's CREATE TABLE statement, so renaming one changes the
     * schema of a newly created database.
     */
    public static final class ExceptionEntry implements BaseColumns {
        public static final String TABLE_NAME = "exceptions";
        public static final String COLUMN_ID = BaseColumns._ID;
        public static final String COLUMN_TYPE = "EXCEPTION_TYPE";
        public static final String COLUMN_DATE = "EXCEPTION_DATE";
        public static final String COLUMN_MESSAGE = "EXCEPTION_MESSAGE";
        public static final String COLUMN_USER_ID = "USER_ID";
        public static final String COLUMN_LOCATION = "LOCATION";
    }

}
