package com.zallara.vision2020.data.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Authority and column names for the app_settings table built by DbHelper.createAppSettingsTable.
 */
public final class AppSettingsContract {

    // To prevent someone from accidentally instantiating the contract class,
    // give it an empty constructor.
    private AppSettingsContract() {
    }

    public static final String CONTENT_AUTHORITY =  "com.zallara.vision2020.content.app_setting";
    public static final Uri CONTENT_URI = Uri.parse("content://"+CONTENT_AUTHORITY);

    /* Inner class that defines the table contents */
    public static final class AppSettingsEntry implements BaseColumns {
        public static final String TABLE_NAME = "app_settings";
        public static final String COLUMN_ID = BaseColumns._ID;     //INTEGER
        public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
        /**
         * One column per value type. DbHelper declares VALUE_BOOL and VALUE_INT as INTEGER, and
         * VALUE_LONG and VALUE_FLOAT as REAL.
         */
        public static final String COLUMN_VALUE_STRING = "VALUE_STRING";
        public static final String COLUMN_VALUE_BOOL = "VALUE_BOOL";
        public static final String COLUMN_VALUE_LONG = "VALUE_LONG";
        public static final String COLUMN_VALUE_INT = "VALUE_INT";  //INTEGER
        public static final String COLUMN_VALUE_FLOAT = "VALUE_FLOAT";
    }

}
