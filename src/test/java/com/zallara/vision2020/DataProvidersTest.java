/*
 * Checks, through the app's content providers and the AppSettings and UserPermissions helpers,
 * that settings of every type read back as written, that a logged exception is counted and listed
 * for sync, and that the file provider lists all rows, single rows and only the unsent rows for
 * sync. The exact counts of 1 and 2 depend on each test starting with empty tables.
 */
package com.zallara.vision2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zallara.vision2020.data.db.ExceptionContract;
import com.zallara.vision2020.data.db.FileContract;
import com.zallara.vision2020.exception.ExceptionHandler;
import com.zallara.vision2020.models.NotificationProperty;
import com.zallara.vision2020.permissions.UserPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DataProvidersTest extends AppTestHost {

    /**
     * Every query below goes through this resolver, so the providers are reached by their URIs as
     * the app reaches them.
     */
    private final ContentResolver resolver = App.getContext().getContentResolver();

    @Test
    public void settingsReadBackEveryTypeThroughTheProvider() {
        AppSettings.putString("s", "text");
        AppSettings.putBoolean("b", true);
        AppSettings.putInt("i", 42);
        // 1L << 40 is 1,099,511,627,776, well past the int range, so a long stored or read back as
        // an int would not compare equal.
        AppSettings.putLong("l", 1L << 40);
        AppSettings.putFloat("f", 2.5f);
        // The set is compared with equals, so element order does not matter.
        Set<String> terminals = new HashSet<>(Arrays.asList("110,CHICAGO IL", "220,DALLAS TX"));
        AppSettings.putStringSet("set", terminals);

        assertEquals("text", AppSettings.getString("s", ""));
        assertTrue(AppSettings.getBoolean("b", false));
        assertEquals(42, AppSettings.getInt("i", 0));
        assertEquals(1L << 40, AppSettings.getLong("l", 0));
        // The delta can be 0 because 2.5 is exact in binary floating point.
        assertEquals(2.5f, AppSettings.getFloat("f", 0), 0);
        assertEquals(terminals, AppSettings.getStringSet("set", new HashSet<>()));
        // A key that was never written returns the default passed in.
        assertEquals("fallback", AppSettings.getString("missing", "fallback"));

        // a later put replaces the value under the same description
        AppSettings.putString("s", "other");
        assertEquals("other", AppSettings.getString("s", ""));

        UserPermissions.setTerminals(terminals);
        UserPermissions.setDriverId("00004567");
        UserPermissions.setOrdersAccess(true);
        UserPermissions.setNotificationProperty(new NotificationProperty("jdriver", "Y", "N"));
        assertEquals(terminals, UserPermissions.getTerminals());
        assertEquals("00004567", UserPermissions.getDriverId());
        assertTrue(UserPermissions.getOrdersAccess());
        // LB access is never set in this test, so this checks that the getter defaults to false.
        assertFalse(UserPermissions.getLBAccess());
        NotificationProperty property = UserPermissions.getNotificationProperty();
        // The property was built as (username, "Y", "N"); reading "N" back as loadboardOptIn
        // checks that the third argument lands in that field.
        assertEquals("jdriver", property.username);
        assertEquals("N", property.loadboardOptIn);
    }

    @Test
    public void loggedExceptionIsCountedAndListedForSync() {
        // Only type, user and message are given; the optional fields are null, and only user and
        // message are checked below.
        ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR, "jdriver", "parse failed", null, null, null, null, null);

        // "getCount" is a provider call, not a query; its answer is a Bundle holding the row count
        // under "count".
        assertEquals(1, resolver.call(ExceptionContract.CONTENT_URI, "getCount", null, null).getInt("count"));
        // The "sync" path lists the rows awaiting upload.
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(ExceptionContract.CONTENT_URI, "sync"), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("parse failed", cursor.getString(cursor.getColumnIndexOrThrow("EXCEPTION_MESSAGE")));
            assertEquals("jdriver", cursor.getString(cursor.getColumnIndexOrThrow("USER_ID")));
        }
    }

    @Test
    public void fileProviderListsRowsAndOnlyUnsentForSync() {
        // A row with a null sent flag counts as unsent, and one with sent 1 does not, so the
        // "sync" query below returns only this first row.
        Uri first = resolver.insert(FileContract.CONTENT_URI, file("scan.jpg", null));
        resolver.insert(FileContract.CONTENT_URI, file("sent.jpg", 1));

        try (Cursor all = resolver.query(FileContract.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, all.getCount());
        }
        try (Cursor row = resolver.query(first, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("scan.jpg", row.getString(row.getColumnIndexOrThrow(FileContract.FileEntry.COLUMN_FILE_NAME)));
        }
        try (Cursor unsent = resolver.query(Uri.withAppendedPath(FileContract.CONTENT_URI, "sync"), null, null, null, null)) {
            assertEquals(1, unsent.getCount());
            unsent.moveToFirst();
            assertEquals("scan.jpg", unsent.getString(unsent.getColumnIndexOrThrow(FileContract.FileEntry.COLUMN_FILE_NAME)));
        }
        assertEquals(2, resolver.call(FileContract.CONTENT_URI, "getCount", null, null).getInt("count"));
        // For a path it does not know, the provider answers null instead of throwing.
        assertNull(resolver.query(Uri.withAppendedPath(FileContract.CONTENT_URI, "unknown"), null, null, null, null));
    }

    private static ContentValues file(String name, Integer sent) {
        ContentValues values = new ContentValues();
        values.put(FileContract.FileEntry.COLUMN_FILE_NAME, name);
        // The three content bytes match the size of 3 stored with them.
        values.put(FileContract.FileEntry.COLUMN_CONTENT, new byte[]{1, 2, 3});
        values.put(FileContract.FileEntry.COLUMN_FILE_SIZE, 3);
        // put accepts a null Integer, which stores a SQL NULL in the sent column.
        values.put(FileContract.FileEntry.COLUMN_SENT, sent);
        return values;
    }
}
