/*
 * Runs the app once and prints what its first screen shows. launch(null) starts the launcher
 * activity and startNext builds whatever it started next. After the main looper idles, the
 * screen's class and title, then every visible non-empty text in view-tree order, are written to
 * standard output.
 */
package com.zallara.vision2020;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): starts the stand-in server, launches the app from the
 * manifest's launcher intent under Robolectric, lets the splash finish and prints the screen that
 * opens. Not one of the tests: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestHost {

    @Test
    public void start() throws Exception {
        Activity splash = launch(null);
        System.out.println("Launched " + splash.getClass().getSimpleName());
        Activity screen = startNext();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
    }

    /**
     * The walk is depth first. A hidden view is skipped together with its children, and line
     * breaks are replaced so each text prints on one line.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
