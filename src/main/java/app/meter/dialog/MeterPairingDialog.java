/*
 * Shows a dialog listing paired Bluetooth meters and hands the chosen device address to the host
 * activity, which must implement TextCallback. The first show() call wires the layout and starts
 * SearchThread, which reads paired devices off the UI thread and posts numbered messages to
 * DialogHandler: 3 opens a spinner, 0 carries the matching names, 4 means no paired devices, and 1
 * or 2 report errors. On a result, the handler sets showPending and calls show() again, so that
 * the second call displays the dialog instead of searching. The devices, searchThread and
 * showPending fields are shared between the search thread, the handler and the click listeners.
 */
package app.meter.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import app.dialogs.patient.TextCallback;
import app.util.BluetoothHelper;

import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;

import device.error.InvalidDataException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MeterPairingDialog extends Dialog {

    public ListView listView = null;
    public Button cancelButton;
    public ProgressDialog progressDialog;
    /**
     * Filled by SearchThread with every paired device, not only meters, and then read on the UI
     * thread by the handler and the item click listener.
     */
    public List<BluetoothDevice> devices;
    public SearchThread searchThread;
    /**
     * Set by the handler just before it calls show(), so that call skips the search and displays
     * the dialog; show() clears it on each call.
     */
    public boolean showPending;
    public FragmentActivity host;
    /**
     * Built during construction with no Looper argument, so messages run on the constructing
     * thread's looper, which is what lets SearchThread hand its results to UI code.
     */
    public DialogHandler handler = new DialogHandler(this);

    /**
     * 點選 item 的 callback.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.ctv_item);

            // Looks the address up in the full paired list by row position, so rows must stay in
            // the same order as devices.
            String address = devices.get(position).getAddress();
            // An address of "N/A" or an empty address is not reported, but the dialog is still
            // dismissed.
            if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                // Cast at use time; a host that does not implement TextCallback throws
                // ClassCastException here.
                TextCallback callback = (TextCallback) host;
                callback.onText(address);
            }
            MeterPairingDialog.this.dismiss();
        }
    };

    /**
     * 點選取消的 callback.
     */
    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public MeterPairingDialog(Context context) {
        super(context);
        // Throws ClassCastException at construction if the context is not a FragmentActivity.
        host = (FragmentActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 開啟 dialog.
     */
    @Override
    public void show() {
        // Content is set on every call, so the list and cancel button are rebound even when show()
        // runs a second time after a search.
        setContentView(R.layout.listview_dialog);
        listView = (ListView) this.findViewById(R.id.lv_content);
        cancelButton = (Button) this.findViewById(R.id.btn_cancel);
        listView.setOnItemClickListener(itemClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        BluetoothAdapter adapter = BluetoothHelper.getBluetoothAdapter();
        if (adapter == null) {
            // 手機沒有藍芽.
            return;
        }

        if (!adapter.isEnabled()) {
            // 藍芽功能沒有開.
            ItemListActivity.sListenRequested = true;
            return;
        }

        // 如果是搜尋完成後呼叫開啟就不需要再執行搜尋.
        boolean pending = showPending;
        showPending = false;
        // The second call, made by the handler after results arrive, reaches super.show(); the
        // first call only starts the search.
        if (pending) {
            super.show();
        } else {
            // 執行搜尋.
            if (searchThread == null) {
                // A thread is created only when the field is null; the handler clears the field
                // after each outcome so the next search gets a fresh thread.
                searchThread = new SearchThread();
            }
            searchThread.start();
        }
    }

    /**
     * Dialog Handler.
     */
    public class DialogHandler extends Handler {
        public final WeakReference<MeterPairingDialog> activityRef;

        public DialogHandler(MeterPairingDialog activity) {
            activityRef = new WeakReference<MeterPairingDialog>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the dialog has been collected, every message is ignored.
            final MeterPairingDialog activity = activityRef.get();
            if (activity != null) {
                String message = null;
                CharSequence items[] = null;

                switch (msg.what) {
                    case 0:
                        // 開始處理結果.
                        Bundle data = msg.getData();
                        CharSequence itemsName2[] = null;
                        ArrayList<String> pairedMeter = data.getStringArrayList("PAIRED_METER");
                        // An empty list leaves items null, which sends control to the "confirm
                        // pairing" message further down.
                        if (pairedMeter.size() > 0) {
                            Locale defaultLocale = host.getResources().getConfiguration().locale;
                            String itemName;
                            List<String> itemList = new ArrayList<String>();
                            List<String> itemNameList = new ArrayList<String>();
                            // 重新產生選項字串.
                            for (String paried : pairedMeter) {
                                // Each entry is "name/address" from SearchThread; for example
                                // "Meter01/AA:BB:CC:DD:EE:FF" gives item
                                // "Meter01/AA:BB:CC:DD:EE:FF" and name entry "aa:bb:cc:dd:ee:ff".
                                String[] split = paried.split("/");
                                itemName = split[0] + "/" + split[1];
                                itemList.add(itemName);
                                itemNameList.add(split[1].toLowerCase(defaultLocale));
                            }

                            if (itemList.size() > 0) {
                                items = new CharSequence[itemList.size()];
                                itemList.toArray(items);
                            }
                            if (itemNameList.size() > 0) {
                                itemsName2 = new CharSequence[itemNameList.size()];
                                itemNameList.toArray(itemsName2);
                            }
                        }
                        dismissProgress(activity);

                        if (searchThread != null) {
                            searchThread = null;
                        }

                        // Reached when paired devices exist but none passed the meter name filter,
                        // because SearchThread still sends message 0 in that case.
                        if (items == null || itemsName2 == null) {
                            showPending = false;
                            message = host.getString(R.string.confirm_pairing_and_selected_list);
                            showMessage(message);
                            break;
                        }

                        showPending = true;
                        // Displays the dialog through the showPending branch of show(); the list
                        // is filled after this call.
                        activity.show();

                        if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                            listView.removeAllViews();
                        }

                        List<String> serialNames = new ArrayList<>();
                        // Rows are built from every paired device's name, not from the filtered
                        // meter items, so positions match devices for the click listener.
                        for (int serial = 0; serial < devices.size(); serial++) {
                            String serailName = devices.get(serial).getName();
                            serialNames.add(serailName);
                        }

                        // With exactly one paired device, its address is reported at once and the
                        // dialog closes without the user picking a row.
                        if (serialNames.size() == 1) {
                            String address = devices.get(0).getAddress();
                            if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                                TextCallback callback = (TextCallback) host;
                                callback.onText(address);
                            }
                            dismiss();
                        } else {
                            DeviceListAdapter deviceListAdapter = new DeviceListAdapter(getContext(), serialNames);
                            listView.setAdapter(deviceListAdapter);
                            listView.setSelection(0);
                        }
                        break;
                    // Messages 1 and 2 are handled in the same way and show the same "not
                    // supported" text; SearchThread sends 2 for InvalidDataException and 1 for any
                    // other exception.
                    case 1:
                        showPending = false;
                        searchThread = null;
                        dismissProgress(activity);
                        message = host.getString(R.string.android_device_not_support_bluetooth);
                        showMessage(message);
                        break;
                    case 2:
                        showPending = false;
                        searchThread = null;
                        dismissProgress(activity);
                        message = host.getString(R.string.android_device_not_support_bluetooth);
                        showMessage(message);
                        break;
                    case 3:
                        // The spinner is reused across searches and cannot be cancelled, so it
                        // closes only through dismissProgress on one of the outcome messages.
                        if (activity.progressDialog == null) {
                            activity.progressDialog = new ProgressDialog(host);
                        }
                        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        activity.progressDialog.setMessage(host.getString(R.string.search_meter_please_wait));
                        activity.progressDialog.setCancelable(false);
                        activity.progressDialog.show();
                        break;
                    // Sent when there are no paired devices at all; it shows the same text as an
                    // empty meter list.
                    case 4:
                        showPending = false;
                        dismissProgress(activity);
                        message = host.getString(R.string.confirm_pairing_and_selected_list);
                        showMessage(message);
                        if (searchThread != null) {
                            searchThread = null;
                        }
                        break;
                }
            }
        }

        public final void dismissProgress(MeterPairingDialog activity) {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
        }

        /**
         * 顯示 message.
         */
        public final void showMessage(String message) {
            AlertMessageFragment dialog = null;
            Bundle bundle = null;

            dialog = new AlertMessageFragment();
            bundle = new Bundle();
            bundle.putSerializable(AlertMessageFragment.MESSAGE, message);
            dialog.setArguments(bundle);
            // Shown through the host's support fragment manager, so the alert is separate from
            // this Dialog and outlives its dismissal.
            dialog.show(host.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }
    }

    /**
     * alert dialog fragment.
     */
    public static class AlertMessageFragment extends DialogFragment {
        private static final String MESSAGE = "MESSAGE";

        public String message;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads back the text that showMessage stored under MESSAGE; getArguments() must be
            // set before the fragment is added.
            message = getArguments().getString(MESSAGE);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The OK button has an empty listener, so pressing it only closes the alert.
            builder.setTitle(R.string.import_title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            return builder.create();
        }
    }

    /**
     * 開啟搜尋線程.
     */
    public class SearchThread extends Thread {
        public void run() {
            try {
                // The spinner is requested first, so the handler shows it before any result
                // message, because the messages are queued in order.
                handler.sendEmptyMessage(3);

                Bundle data = new Bundle();
                String deviceName = "";

                // Copies the helper's paired set into a list so that rows can be indexed by
                // position.
                devices = new ArrayList<BluetoothDevice>(BluetoothHelper.getPairedDevices());

                ArrayList<String> devicesItems = new ArrayList<String>();
                // 重新產生選項字串.
                Locale defaultLocale = getContext().getResources().getConfiguration().locale;
                for (BluetoothDevice device : devices) {
                    // Devices with no name are skipped because the filter below needs a name to
                    // match.
                    if (device.getName() == null) {
                        continue;
                    }
                    // A device is kept when the helper recognises its lower-cased name as a meter
                    // or when the name contains "test-" or "tng"; each kept entry is
                    // "name/address".
                    if (BluetoothHelper.isMeterName(device.getName().toLowerCase(defaultLocale))) {
                        deviceName = device.getName() + "/" + device.getAddress();
                        devicesItems.add(deviceName);
                    } else if (device.getName().toLowerCase().contains("test-") || device.getName().toLowerCase().contains("tng")) {
                        deviceName = device.getName() + "/" + device.getAddress();
                        devicesItems.add(deviceName);
                    }
                }

                // Branches on all paired devices, not on the kept entries, so 4 is sent only when
                // nothing is paired.
                if (devices.size() > 0) {
                    Message msg = handler.obtainMessage(0);
                    data.clear();
                    data.putStringArrayList("PAIRED_METER", devicesItems);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(4);
                }

            } catch (InvalidDataException invalidDataException) {
                Log.e(MeterPairingDialog.class.getName(), "not support bluetooth", invalidDataException);
                handler.sendEmptyMessage(2);
            } catch (Exception e) {
                Log.e(MeterPairingDialog.class.getName(), "get paried meter error", e);
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * 已配對裝置 listview list adapter.
     */
    public class DeviceListAdapter extends BaseAdapter {
        public List<String> deviceNames;
        /**
         * Rows inflate listview_dialog_content and are reused through convertView; getItem and
         * getItemId both return the position.
         */
        public LayoutInflater inflater = null;

        public DeviceListAdapter(Context context, List<String> devices) {
            deviceNames = devices;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return deviceNames.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.listview_dialog_content, null);
            }

            CheckedTextView textName = (CheckedTextView) vi.findViewById(R.id.ctv_item);
            textName.setText(deviceNames.get(position).toString());

            return vi;
        }
    }
}
