/*
 * Runs a fingerprint authentication on API 23+ and passes success and failure to an IAuthResult
 * listener. startAuth creates a new CancellationSignal on each call and starts authentication with
 * this object as the callback. release and onAuthenticationError cancel the latest signal. Use the
 * two-argument constructor, because startAuth needs the context for its permission check.
 */
package com.selrenix.valocloud.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private IAuthResult mListener;

    /**
     * Replaced on each startAuth, so release cancels only the most recent authentication.
     */
    CancellationSignal mCancellationSignal;

    public void release(){
        if(mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    public FingerprintHelper(){

    }

    public FingerprintHelper(Context context, IAuthResult listener){
        this.context = context;
        this.mListener = listener;
    }

    public void startAuth(FingerprintManager manager,
                          FingerprintManager.CryptoObject cryptoObject ) {

        // Created before the permission check, so release and cancel have a non-null signal even
        // when authentication never starts.
        mCancellationSignal = new CancellationSignal();
        if ( ActivityCompat.checkSelfPermission( context, Manifest.permission.USE_FINGERPRINT )
                != PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        manager.authenticate(cryptoObject, mCancellationSignal, 0 , this, null );
    }


    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString ) {
        Log.d("TEST123", "onAuthenticationError() "+errMsgId+" "+errString);
        super.onAuthenticationError( errMsgId, errString );

        // On an error, the listener gets no callback; the helper only logs and cancels the signal.
        mCancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Log.d("TEST123", "onAuthenticationHelp()");
        super.onAuthenticationHelp(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result ) {
        Log.d("TEST123", "onAuthenticationSucceeded()");

        if(mListener != null) mListener.onSuccess();
    }

    @Override
    public void onAuthenticationFailed() {
        // The framework reports an unrecognised finger here and keeps scanning, so onFailed can
        // fire several times before success or error.
        Log.d("TEST123", "onAuthenticationFailed");

        if(mListener != null) mListener.onFailed();
    }

    /**
     * Implemented by callers to receive each recognised or rejected finger.
     */
    public interface IAuthResult{
        void onFailed();
        void onSuccess();
    }

}
