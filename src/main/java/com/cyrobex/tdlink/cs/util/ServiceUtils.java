/*
 * Starts or stops an Android service only after checking the running-service list: startService
 * skips a service that is found, and stopService skips one that is not. A match needs both this
 * app's package name and the class's fully qualified name.
 */
package com.cyrobex.tdlink.cs.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceUtils {
	private static final String TAG = "ServiceUtils";

	public static void startService(Context context, Class<?> _class) {
		if (!isServiceFound(context, _class)) {
			Log.d(TAG, "Starting Service:" + _class.getSimpleName());
			context.startService(new Intent(context, _class));
			
		} else {
			Log.i(TAG, "Service already running !!!!! : " + _class.getSimpleName());
		}
	}

	public static void stopService(Context context, Class<?> _class) {
		if (isServiceFound(context, _class)) {
			Log.d(TAG, "Starting Service: " + _class.getSimpleName());
			context.stopService(new Intent(context, _class));
			
		} else {
			Log.i(TAG, "Service: " + _class.getSimpleName() + " not running !!!!!");
		}
	}

	public static boolean isServiceFound(Context context, Class<?> _class) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks ActivityManager for up to Integer.MAX_VALUE running services and returns true on
		// the first entry whose package and class both match.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (context.getPackageName().equals(service.service.getPackageName()) && _class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
