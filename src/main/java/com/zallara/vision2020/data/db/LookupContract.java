/*
 * Holds only the content authority and base URI for lookup data. The private constructor blocks
 * instantiation.
 */
package com.zallara.vision2020.data.db;

import android.net.Uri;

public class LookupContract {

    public static final String CONTENT_AUTHORITY =  "com.zallara.vision2020.content.lookup";
    public static final Uri CONTENT_URI = Uri.parse("content://"+CONTENT_AUTHORITY);

    private LookupContract() {}

}
