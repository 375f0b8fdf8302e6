/*
 * Keeps a static handle to the application for code that has no Context, installs multidex, and
 * counts started activities to maintain sBackground. It registers itself for lifecycle callbacks
 * in onCreate, so onActivityStarted and onActivityStopped move one shared counter and flip the
 * flag only at zero. The static screen helpers read mContext and so work only after onCreate has
 * run.
 */
package com.zallara.vision2020;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.jaredrummler.android.device.DeviceName;
import com.zallara.vision2020.exception.ExceptionHandler;
import com.zallara.vision2020.permissions.TokenCheck;

import java.util.List;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until onCreate sets it.
     */
    private static Context mContext;
    public static boolean sBackground = false;
    /**
     * Started activities; 0 only at launch or after the last one stops.
     */
    private static int sActiveActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        ExceptionHandler.context = this;
        DeviceName.init(mContext);
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the 0-to-1 step clears the flag; switching from A to B starts B (count 2) before A
        // stops (count 1), so the app never looks backgrounded in between.
        if(sActiveActivities == 0){
            sBackground = false;
            Log.d("app activity", "started");
        }
        sActiveActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //Check the stored token every time an activity is resumed.
        TokenCheck.CheckToken();
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        sActiveActivities--;
        if(sActiveActivities == 0) {
            sBackground =  true;
            Log.d("app activity", "stopped");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    public static boolean isPortrait(){
        // A square display counts as landscape.
        return mContext.getResources().getDisplayMetrics().widthPixels < mContext.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isTablet(){
        // Masks screenLayout down to its size bits; LARGE or XLARGE counts as tablet.
        int screenLayout = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLargeTablet(){
        int screenLayout = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Uses the screen's longer side in inches: origin 12, portrait 1920 px at 480 dpi gives (12 +
     * 2) * 4 = 56.
     */
    public static float textSize(float origin){
        float screenSize, dpi;
        if(isPortrait()){
            screenSize = mContext.getResources().getDisplayMetrics().heightPixels;
            dpi = mContext.getResources().getDisplayMetrics().densityDpi;
        } else {
            screenSize = mContext.getResources().getDisplayMetrics().widthPixels;
            dpi = mContext.getResources().getDisplayMetrics().densityDpi;
        }

        return Math.round((origin + 2) * (screenSize / dpi));
    }

    public static float textSizePercent(float precentage){
        // Height in inches times fraction times 72 points: 1920 px at 480 dpi with 0.05 gives 4 *
        // 0.05 * 72 = 14.4, whatever the orientation.
        return (mContext.getResources().getDisplayMetrics().heightPixels / (float)mContext.getResources().getDisplayMetrics().densityDpi) * precentage * 72;
    }

    public static int buttonDrawableSize(){
        // Six percent of the longer pixel side, rounded: 1920 gives 115.2, so 115.
        return Math.round(((float)Math.max(mContext.getResources().getDisplayMetrics().heightPixels, mContext.getResources().getDisplayMetrics().widthPixels) * 0.06f));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Needs the base context attached, so it follows super.attachBaseContext.
        MultiDex.install(this);
    }

    /**
     * True only if a running process named exactly like the package has foreground importance; a
     * null process list or no match gives false.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
