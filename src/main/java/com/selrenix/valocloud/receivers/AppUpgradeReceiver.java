/*
 * Handles a package broadcast by comparing the intent's data URI with "package:" plus this app's
 * own package name, and on a match only writes a debug log line.
 */
package com.selrenix.valocloud.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrenix.valocloud.debug.MyLog;

public class AppUpgradeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getData().toString();
		if (action.equals("package:" + context.getPackageName())) {
			MyLog.d("### APP UPGRADE", "packege name = " + context.getPackageName()) ;
		}
	}
}
