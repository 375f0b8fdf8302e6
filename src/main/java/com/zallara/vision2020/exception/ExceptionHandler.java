/*
 * Writes an error record through the content resolver and turns a throwable's stack trace into a
 * string. The static context must be set before insertException runs, because the insert goes
 * through it.
 */
package com.zallara.vision2020.exception;

import android.content.ContentValues;
import android.content.Context;

import com.zallara.vision2020.data.db.ExceptionContract;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.TimeZone;

public class ExceptionHandler {
    public static Context context;

    public static void insertException(ExceptionContract.ExceptionType type, String userId,
                                       String extraData1, String extraData2,
                                       String extraData3, String extraData4,
                                       String extraData5, String extraData6) {
        // Frame 3 skips the frames of the stack walk and of this method, so location names the
        // caller's file and line, e.g. "Foo.java : 42".
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String location = stackTraceElements[3].getFileName() + " : " +
                Integer.toString(stackTraceElements[3].getLineNumber());

        ContentValues values = new ContentValues();
        values.putNull("_id");
        values.put("EXCEPTION_TYPE", type.getValue());
        // Adds the default zone's offset to UTC millis, which stores local wall-clock time; at
        // UTC-5 this subtracts 18,000,000 ms.
        values.put("EXCEPTION_DATE", TimeZone.getDefault().getOffset(System
                .currentTimeMillis()) + System.currentTimeMillis());
        values.put("LOCATION", location);
        values.put("EXCEPTION_MESSAGE", extraData1);
        values.put("USER_ID", userId);

        context.getContentResolver().insert(ExceptionContract.CONTENT_URI, values);

    }

    public static String exceptionStacktraceToString(Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        // Printing into an in-memory buffer captures the full trace, and closing the stream
        // flushes it before the bytes become text.
        e.printStackTrace(ps);
        ps.close();
        return baos.toString();
    }
}
