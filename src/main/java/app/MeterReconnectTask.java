/*
 * Builds the import screen's intent for a meter whose link is already up and starts it from the
 * given activity. The meter's address and the way it connected go along as extras. The address is
 * read from the connection when run executes, not when the task is built.
 */
package app;

import android.content.Intent;

import app.bluetooth.connection.BluetoothConnection;
import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ItemListActivity;

/**
 * Run on the main thread after an import: a meter that connected while the import was running,
 * and was parked, is imported now, as MonitorMeterConnectionService does for a new connection.
 * onBoard marks the LE slot 0; isScanOnly is that slot's stack-failure flag.
 */
public class MeterReconnectTask implements Runnable {

    public final ItemListActivity activity;
    public final boolean onBoard;
    public final BluetoothConnection connection;
    public final boolean isScanOnly;

    public MeterReconnectTask(ItemListActivity activity, boolean onBoard, BluetoothConnection connection, boolean isScanOnly) {
        this.activity = activity;
        this.onBoard = onBoard;
        this.connection = connection;
        this.isScanOnly = isScanOnly;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, ImportActivity.class);
        // NEW_TASK is combined with BROUGHT_TO_FRONT on every start, whichever slot the meter came
        // from.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("METER_MAC_ADDRESS", connection.deviceAddress);
        // The two mode extras are always opposite: an LE slot (onBoard true) sends BLE_MODE true
        // and listen mode false, and any other slot sends the reverse.
        intent.putExtra("START_IMPORT_BY_LISTEN_MODE", !onBoard);
        intent.putExtra("BLE_MODE", onBoard);
        intent.putExtra("BLUETOOTH_STACK_FAIL", isScanOnly);
        activity.startActivity(intent);
    }
}
