/*
 * Locks the app behind a PIN once it has spent more than ten seconds in the background. Each
 * resume reports to NexeticApplication; when a PIN is set and the app counts as foreground, it
 * compares the current time with the stored background timestamp. Past the limit it starts
 * EnterPinActivity, otherwise it clears the timestamp. onStop records that timestamp when the app
 * has gone to the background with a PIN set.
 */
package com.selrenix.valocloud.activity.pincode;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.utils.UserData;

public abstract class BasePinCodeActivity extends AppCompatActivity {

    public final static  String TAG = "BasePinCodeActivity";

    public final static int SECONDS_UNTIL_BLOCK = 10;
    public final static 		int ENTER_TRIES_COUNT = 3;

    private 		boolean isPinUsed(){
        // A PIN counts as set for any stored value other than the empty string.
        return ! "".equals( UserData.getUserPin() );
    }

    @Override
    protected void onResume() {
        super.onResume();
        NexeticApplication.activityResumed();
        checkForPin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NexeticApplication.activityPaused();
    }

    private void checkForPin(){
        if (isPinUsed() && ! NexeticApplication.isAppInBackground() ){
            long moveToBackgroundTime 	= UserData.getMoveToBackgroundTime();
            long curTime 				= System.currentTimeMillis();
            // Zero means no background time was recorded, so there is nothing to check.
            if (moveToBackgroundTime == 0 ){
                return;
            }
            // Example: returning after 15000 ms exceeds 10 * 1000 and opens the PIN screen, while
            // 4000 ms only clears the timestamp.
            if (curTime - moveToBackgroundTime > SECONDS_UNTIL_BLOCK * 1000){
                // Start pin entering Activity.....
                Intent starterIntent = new Intent(this, EnterPinActivity.class );
                startActivity(starterIntent);
            }else
            {
                UserData.resetMoveToBackgroundTime();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (NexeticApplication.isAppInBackground() && isPinUsed() ){
            UserData.setMoveToBackgroundNow();
        }
    }
}
