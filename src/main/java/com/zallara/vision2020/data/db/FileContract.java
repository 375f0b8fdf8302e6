/*
 * Defines the files table: its authority and content URI, and the column names used by DbHelper to
 * create it and by FileContentProvider to query it. Two enums map file kinds and owning entity
 * kinds to integer codes. Each file row points to its owner through an entity type code plus
 * numeric and string entity id columns.
 */
package com.zallara.vision2020.data.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class FileContract {

    public FileContract() {
    }

    public static final String CONTENT_AUTHORITY =  "com.zallara.vision2020.content.file";
    public static final Uri CONTENT_URI = Uri.parse("content://"+CONTENT_AUTHORITY);

    /**
     * Each constant carries a fixed integer code, and fromInt maps a code back to its constant.
     */
    public enum FileType {
        IMAGE(1);

        private int _value;

        FileType(int Value) {
            this._value = Value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * A linear scan over values(): 1 gives IMAGE, and any other code gives null.
         */
        public static FileContract.FileType fromInt(int i) {
            for (FileContract.FileType fileType : FileContract.FileType.values()) {
                if (fileType.getValue() == i) {
                    return fileType;
                }
            }
            return null;
        }
    }

    /**
     * Codes for the kinds of entity a file can belong to, with the same code lookup as FileType.
     */
    public enum EntityType {
        CREDIT(1);

        private int _value;

        EntityType(int Value) {
            this._value = Value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * 1 gives CREDIT, and any other code gives null.
         */
        public static FileContract.EntityType fromInt(int i) {
            for (FileContract.EntityType entityType : FileContract.EntityType.values()) {
                if (entityType.getValue() == i) {
                    return entityType;
                }
            }
            return null;
        }
    }

    /* Inner class that defines the table contents */
    public static final class FileEntry implements BaseColumns {
        public static final String TABLE_NAME = "files";
        public static final String COLUMN_ID = BaseColumns._ID;     //INTEGER
        public static final String COLUMN_ENTITY_TYPE_ID = "FK_ENTITY_TYPE_ID"; //INTEGER
        public static final String COLUMN_ENTITY_ID = "FK_ENTITY_ID";   //INTEGER
        public static final String COLUMN_ENTITY_STRING = "FK_ENTITY_STRING";
        public static final String COLUMN_FILE_TYPE_ID = "FK_FILE_TYPE_ID";   //INTEGER
        /**
         * Holds the file's bytes. DbHelper declares this column as a BLOB.
         */
        public static final String COLUMN_CONTENT = "FILE_CONTENT";
        public static final String COLUMN_FILE_SIZE = "FILE_SIZE";    //INTEGER
        public static final String COLUMN_FILE_NAME = "FILE_NAME";
        public static final String COLUMN_EXTENSION = "FILE_EXTENSION";
        public static final String COLUMN_CREATED_BY = "CREATED_BY";
        public static final String COLUMN_CREATED_DATE = "CREATED_DATE"; //datetime
        public static final String COLUMN_DELETED = "DELETED";
        /**
         * FileContentProvider's sync URI returns only rows where this is null or 0, so any other
         * value keeps a row out of sync results.
         */
        public static final String COLUMN_SENT = "SENT";
    }

}
