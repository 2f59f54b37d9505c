/*
 * Stores false under LOGIN_STATUS on every broadcast it receives, without checking the intent's
 * action.
 */
package com.cyrobex.tdlink.cs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.BluetoothHelper;

/**
 * Registered by ItemListActivity for ACTION_SHUTDOWN: the nurse is logged out when the device shuts down,
 * since the activity's onDestroy, which logs out too, may not run then.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this one preference is written.
        BluetoothHelper.putPreference(context, "LOGIN_STATUS", Boolean.valueOf(false));
    }
}
