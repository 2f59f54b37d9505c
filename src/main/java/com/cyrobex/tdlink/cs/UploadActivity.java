/*
 * Hosts an UploadFragment in a fragment container and keeps the screen on while the upload runs.
 * The fragment calls back through UploadHost: onServiceBound marks an upload in progress,
 * onMessageShown lets the screen sleep, and onExitRequested resets the upload state and returns to
 * ItemListActivity. The static visible flag tracks whether the activity is resumed. listenMode,
 * taken from the launching intent, is passed back on exit.
 */
package com.cyrobex.tdlink.cs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import app.dialogs.patient.UploadFragment;
import app.upload.listener.UploadHost;

public class UploadActivity extends FragmentActivity implements UploadHost {
    /**
     * True from onServiceBound until onExitRequested.
     */
    public static boolean uploading;
    /**
     * True from onResume until onStop. onCreate also sets it false; onPause leaves it unchanged.
     */
    public static boolean visible;
    /**
     * Read in onCreate only when the upload service started the activity, and in onStart whenever
     * extras exist. It is handed back to ItemListActivity.
     */
    public boolean listenMode;

    @Override
    public void onMessageShown() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onExitRequested() {
        // Reset all state and go back to item list
        uploading = false;
        // Clears the upload service's static state so the next upload starts fresh.
        UploadRecordService.lastState = 0;
        UploadRecordService.lastMessage = "";

        // Cancel notification
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(7831);

        // Navigate to item list
        Intent intent = new Intent(this, ItemListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
        intent.putExtra("START_IMPORT_BY_LISTEN_MODE", this.listenMode);
        startActivity(intent);
        // Finishing removes this screen, so going back does not return to it.
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visible = false;

        // Cancel any leftover notification
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(7831);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("START_BY_UPLOAD_SERVICE", false)) {
            this.listenMode = extras.getBoolean("START_IMPORT_BY_LISTEN_MODE");
            int state = extras.getInt("STATE", 0);
            // A STATE extra of 10 exits at once. onCreate still goes on to set the layout and add
            // the fragment.
            if (state == 10) {
                onExitRequested();
            }
        }

        setContentView(R.layout.fragment_stack);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Add the upload fragment, or re-attach the existing one
        Fragment uploadFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // After re-creation the fragment manager restores the fragment under its tag, so it is
        // attached rather than added a second time.
        if (uploadFragment == null) {
            transaction.add(R.id.fragment_stack, new UploadFragment(), "FRAGMENT_UPLOAD_DIALOG");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            transaction.attach(uploadFragment);
        }
        transaction.commit();
    }

    public void onStop() {
        super.onStop();
        visible = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onServiceBound() {
        uploading = true;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public synchronized void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        visible = true;
    }

    public void onStart() {
        super.onStart();
        // Unlike onCreate, this reads listenMode for any launch that carries extras.
        if (getIntent().getExtras() != null) {
            this.listenMode = getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");
        }
    }
}
