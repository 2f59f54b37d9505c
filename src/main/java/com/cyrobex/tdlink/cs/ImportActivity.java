/*
 * Hosts the meter import screen: it builds or reattaches an ImportProgressFragment from the
 * launching intent's extras, binds to MonitorMeterConnectionService while started, and hands the
 * fragment its meter settings once that bind completes. The meter is looked up by MAC in the
 * service's static lists, and its slot is marked ready and not connecting. The static lastState of
 * ImportMeterRecordService then decides whether the fragment binds the import service or the
 * upload is reported resumed. onUploadResumed resets that state, unbinds, clears the notification,
 * opens ItemListActivity and finishes this activity.
 */
package com.cyrobex.tdlink.cs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;

import app.bluetooth.connection.BluetoothConnection;
import app.dialogs.patient.ImportProgressFragment;
import app.upload.listener.UploadCallback;

public class ImportActivity extends FragmentActivity
    implements UploadCallback {

  /**
   * Static so other components can read it; set true when an upload pauses and false when it
   * resumes.
   */
  public static boolean importing = false;

  /**
   * onStop and onUploadResumed unbind only when this is true and meterService is non-null.
   */
  public boolean serviceBound = false;
  /**
   * Read from the intent extras in onCreate and onStart, then passed on to the fragment and to
   * ItemListActivity.
   */
  public String meterMac;
  public boolean listenMode;
  public boolean bleMode;
  public boolean knvMeter;
  public MonitorMeterConnectionService meterService;

  public ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Bound to the meter connection service, get its instance from the binder
      MonitorMeterConnectionService.LocalBinder localBinder =
          (MonitorMeterConnectionService.LocalBinder) service;
      meterService = localBinder.getService();
      serviceBound = true;
      // A MAC not in the list gives -1 and falls back to slot 1, so this relies on the service's
      // lists having a slot 1.
      int index = MonitorMeterConnectionService.indexOfMeter(meterMac);
      if (index == -1) index = 1; // get second
      BluetoothConnection meter = MonitorMeterConnectionService.meters.get(index);
      // Marks the slot as no longer connecting and ready, the same update getConnection makes.
      MonitorMeterConnectionService.connectingFlags.set(index, false);
      MonitorMeterConnectionService.readyFlags.set(index, true);
      if (meter != null) {
        Fragment importFragment = getSupportFragmentManager()
            .findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        if (importFragment != null) {
          ImportProgressFragment fragment = (ImportProgressFragment) importFragment;
          // The listener's connection is stored in the fragment's meterRecords and kept locally
          // for the check below.
          BluetoothConnection connection =
              fragment.meterRecords = fragment.listener.getConnection();
          fragment.meterMacAddress = meterMac;
          fragment.listenMode = listenMode;
          fragment.bleMode = bleMode;
          fragment.isKnv = knvMeter;
          // 16 is the import service's final state
          if (ImportMeterRecordService.lastState != 16) {
            // The import service is bound only with a connection, a non-empty MAC and no import
            // already running, so a rebind cannot start a second import.
            if (connection != null && !TextUtils.isEmpty(meterMac)
                && !ImportMeterRecordService.running) {
              Intent intent = new Intent(fragment.getActivity(), ImportMeterRecordService.class);
              fragment.getActivity().getApplicationContext().bindService(intent,
                  fragment.serviceConnection, Context.BIND_AUTO_CREATE);
            }
          } else {
            // Once the final state is reached, the import service is unbound and the upload is
            // reported as resumed through the listener.
            fragment.unbindImportService();
            if (ImportMeterRecordService.lastState != 16) {
              fragment.showConnectConfirm(ImportMeterRecordService.lastStatus);
            } else {
              fragment.listener.onUploadResumed();
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Clearing the instance keeps onStop and onUploadResumed from unbinding a connection that is
      // already gone.
      meterService = null;
      serviceBound = false;
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NotificationManager nm =
        (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    // Clears the notification with this id, the same one onUploadResumed clears.
    nm.cancel(13872013);
    Bundle args = getIntent().getExtras();
    if (args != null) {
      boolean isFromService = args.getBoolean("START_BY_IMPORT_SERVICE", false);
      // When relaunched by the import service in state 16, onUploadResumed runs at once, starting
      // ItemListActivity and finishing this one.
      if (isFromService) {
        int state = args.getInt("STATE", 0);
        if (state == 16)
          this.onUploadResumed();
      }
    }
    setContentView(R.layout.fragment_stack);
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Looking up by tag lets a recreated activity reuse the fragment the manager restored instead
    // of adding a second one.
    Fragment importDialog =
        getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG");

    FragmentManager manager = getSupportFragmentManager();
    if (manager == null) {
      throw null;
    }
    FragmentTransaction trans = manager.beginTransaction();
    if (importDialog == null) {
      // These reads require the launching intent to carry extras.
      boolean btStackFailed = getIntent().getExtras()
          .getBoolean("BLUETOOTH_STACK_FAIL");
      meterMac = getIntent().getExtras().getString("METER_MAC_ADDRESS");
      listenMode = getIntent().getExtras().getBoolean(
          "START_IMPORT_BY_LISTEN_MODE");
      bleMode = getIntent().getExtras().getBoolean("BLE_MODE");
      knvMeter = getIntent().getExtras().getBoolean("IS_KNV");

      Fragment f = new ImportProgressFragment();
      Bundle fragmentArgs = new Bundle();
      fragmentArgs.putString("METER_MAC_ADDRESS", meterMac);
      fragmentArgs.putBoolean("START_IMPORT_BY_LISTEN_MODE", listenMode);
      fragmentArgs.putBoolean("BLE_MODE", bleMode);
      fragmentArgs.putBoolean("BLUETOOTH_STACK_FAIL", btStackFailed);
      fragmentArgs.putBoolean("IS_KNV", knvMeter);
      f.setArguments(fragmentArgs);
      trans.add(R.id.fragment_stack, f,
          "FRAGMENT_IMPORT_DIALOG");
      trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    } else {
      trans.attach(importDialog);
    }
    trans.commit();
  }

  @Override public void onStart() {
    super.onStart();
    // Without extras no bind is made, so getConnection keeps returning null.
    if (getIntent().getExtras() != null) {
      meterMac = getIntent().getExtras().getString("METER_MAC_ADDRESS");
      listenMode = getIntent().getExtras().getBoolean(
          "START_IMPORT_BY_LISTEN_MODE");
      knvMeter = getIntent().getExtras().getBoolean("IS_KNV");
      Intent intent = new Intent(this, MonitorMeterConnectionService.class);
      // The binding callback arrives later, so meterService stays null until onServiceConnected
      // runs.
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      serviceBound = true;
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // The keep-screen-on flag added in onCreate is dropped so the screen can sleep once this is
    // not visible.
    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (this.serviceBound) {
      // A bind whose callback never delivered an instance is left in place; only serviceBound is
      // kept.
      if (null != this.meterService) {
        unbindService(serviceConnection);
        serviceBound = false;
      }
    } else {
      serviceBound = false;
    }
  }

  @Override
  public BluetoothConnection getConnection() {
    BluetoothConnection connect = null;
    if (serviceBound) {
      int index = MonitorMeterConnectionService.indexOfMeter(meterMac);
      if (index == -1) index = 1;
      connect = MonitorMeterConnectionService.meters.get(index);
      MonitorMeterConnectionService.connectingFlags.set(index, false);
      MonitorMeterConnectionService.readyFlags.set(index, true);
    }
    return connect;
  }

  @Override public synchronized void onPause() {
    super.onPause();
  }

  @Override public void onUploadAttached() {
    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override public void onUploadPaused() {
    importing = true;
  }

  @Override public void onUploadResumed() {
    importing = false;
    // Resetting the static state means the next onServiceConnected will not see the final state
    // and can start a new import.
    ImportMeterRecordService.lastState = 0;
    ImportMeterRecordService.lastStatus = "";
    if (serviceBound) {
      if (meterService != null) {
        unbindService(serviceConnection);
        serviceBound = false;
      }
    }
    NotificationManager nm =
        (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    nm.cancel(13872013);
    Intent itemList = new Intent(this, ItemListActivity.class);
    // NEW_TASK is used together with BROUGHT_TO_FRONT so the list activity can be raised from
    // here.
    itemList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    itemList.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
    itemList.putExtra("START_IMPORT_BY_LISTEN_MODE", listenMode);
    itemList.putExtra("BLE_MODE", bleMode);
    itemList.putExtra("METER_MAC_ADDRESS", meterMac);
    itemList.putExtra("IS_KNV", knvMeter);

    if(getIntent().hasExtra("UPLOAD_BTN_CLICKED")) {
      itemList.putExtra("UPLOAD_BTN_CLICKED",
          getIntent().getBooleanExtra("UPLOAD_BTN_CLICKED", false));
      // The flag is forwarded once and then set false on this intent, so a later resume from the
      // same intent forwards false.
      getIntent().putExtra("UPLOAD_BTN_CLICKED", false);
    }
    startActivity(itemList);
    // Finishing removes the import screen so going back does not return to it.
    finish();
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override public void onResume() {
    super.onResume();
  }
}
