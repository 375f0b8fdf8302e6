package com.zallara.vision2020;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import io.fabric.sdk.android.Fabric;

public class SplashScreenActivity extends AppCompatActivity implements TokenCheck.TokenCheckListener {

    private boolean mResume = false;
    private long startTime;
    private final Handler mHandler = new Handler();

    String TAG="SplashScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // With "resume" set, the shorter resume duration is used and onTokenCheckResult only
            // closes the splash without starting another activity.
            mResume = extras.getBoolean("resume", false);
        }
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);

        // The listener is registered before the Play services and token work below, so the token
        // check result is not missed; it is removed again in onPause and added back in onResume.
        TokenCheck.RegisterTokenCheckListener(this);
        startTime = Utility.getCurrentDate();

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Check Google Play services availability
        int availabilityCode = availability.isGooglePlayServicesAvailable(getApplicationContext());
        // Topics are only subscribed when Play services are usable; otherwise the user gets a
        // resolution dialog or a toast.
        if (availabilityCode == ConnectionResult.SUCCESS) {
            // In positive case, a topic is subscribed
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            String subscription =  UserPermissions.getUsername();
            FirebaseMessaging.getInstance().subscribeToTopic(subscription);

        } else if (availability.isUserResolvableError(availabilityCode)) {
            // If there is a user solvable error, let the user resolve it.
            Dialog d = availability.getErrorDialog(this, availabilityCode, 1000);
            // 1000 is the request code for the Play services resolution dialog.
            d.show();
        } else {
            // If there is not possible to fix this issue, a toast containing
            // a message is shown
            Toast.makeText(this, "You have to install Google Play Services", Toast.LENGTH_SHORT).show();
        }

        // Only the outcome of the instance ID request is logged; nothing here stores or uses the
        // result.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // The token itself is not logged
                        Log.d(TAG, "getInstanceId succeeded");
                    }
                });
    }

    @Override
    public void onTokenCheckResult(boolean passed) {
        // The time already spent since onCreate is subtracted, so the splash stays up about one
        // duration in total. For example, a 2000 ms duration with a 500 ms check gives a delay of
        // 1500 ms. If the check took longer than the duration, the delay is negative and the
        // runnable runs as soon as possible.
        int duration = mResume ? getResources().getInteger(R.integer.splash_screen_resume_duration_ms) : getResources().getInteger(R.integer.splash_screen_duration_ms);
        long currentTime = Utility.getCurrentDate();
        long activityTime = currentTime - startTime;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                finish();
                if(! mResume) {
                    Intent intent = getIntent();
                    // A notification clickAction takes priority over link data; either way
                    // HomeActivity receives it as an extra.
                    String clickAction = intent.getStringExtra("clickAction");
                    if(clickAction != null){
                        Intent goToHomeActivity = new Intent(SplashScreenActivity.this, HomeActivity.class);
                        goToHomeActivity.putExtra("clickAction",clickAction);
                        startActivity(goToHomeActivity);
                    }else if(intent.getData() != null){
                        // The path must contain "order" and end in digits only, for example
                        // .../order/12345 opens order "12345". This test runs before the
                        // "loadboard" test. A link that matches neither starts no activity, and
                        // the splash still closes.
                        if(intent.getData().getPath().contains("order") && intent.getData().getLastPathSegment().matches("[0-9]+")){
                            String orderId = intent.getData().getLastPathSegment();
                            Intent goToOrderDetails = new Intent(SplashScreenActivity.this, OrderDetailActivity.class);
                            goToOrderDetails.putExtra("deepLinkOrderId", orderId);
                            startActivity(goToOrderDetails);
                        }else if(intent.getData().getPath().contains("loadboard")){
                            Intent goToLoadboard = new Intent(SplashScreenActivity.this, LoadBoardActivity.class);
                            startActivity(goToLoadboard);
                        }
                    }else {
                        // If there isn't a custom deep link, go to HomeActivity normally
                        Intent i = new Intent(SplashScreenActivity.this, HomeActivity.class);
                        startActivity(i);
                    }
                }
            }
        }, duration - activityTime);
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume, where App starts the token check that closes the
        // splash; without a token it answers at once.
        TokenCheck.RegisterTokenCheckListener(this);
        super.onResume();

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Check Google Play services availability
        int availabilityCode = availability.isGooglePlayServicesAvailable(getApplicationContext());
        // This runs on every return to the foreground, including straight after onCreate, so the
        // subscriptions are requested again each time.
        if (availabilityCode == ConnectionResult.SUCCESS) {
            // In positive case, a topic is subscribed
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            String subscription =  UserPermissions.getUsername();
            FirebaseMessaging.getInstance().subscribeToTopic(subscription);

        } else if (availability.isUserResolvableError(availabilityCode)) {
            // If there is a user solvable error, let the user resolve it.
            Dialog d = availability.getErrorDialog(this, availabilityCode, 1000);
            d.show();
        } else {
            //     If there is not possible to fix this issue, a toast containing
            //     a message is shown
            Toast.makeText(this, "You have to install Google Play Services", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        // While paused, no token check result reaches this activity and a pending close is
        // dropped; the check made on resume closes the splash then.
        TokenCheck.UnregisterTokenCheckListener(this);
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }
}
