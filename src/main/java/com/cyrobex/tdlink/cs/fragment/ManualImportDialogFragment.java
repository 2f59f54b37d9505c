/*
 * Shows a dialog that lists the Bluetooth devices already paired with the phone whose names pass
 * BluetoothUtil.checkMeterSeries, and hands the chosen device's address to the host activity.
 * onCreate starts a background thread only when the adapter is enabled; the thread never touches
 * views and reports through PairedMeterHandler, which holds the fragment weakly and updates the
 * spinner, the list or an alert on the thread that created it. Entries travel as "name,address"
 * from the thread, are rewritten as "name/address" by the handler and split again on click.
 * getPairedMeter must be true before setMeterList fills the list.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManualImportDialogFragment extends DialogFragment {

    private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";

    private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
    private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
    private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
    private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
    private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;

    /**
     * Host activity, cast in onAttach; receives the lowercased address of the tapped entry.
     */
    private OnManualImportClickListener mCallBack;

    private ListView mPairedList;

    /**
     * "name/address" strings built by the handler; stays null until a search reports at least one
     * matching device.
     */
    private List<String> mPairedMeters;
    private SearchPairedMeterThread mSearchPairedMeterThread;

    private PairedMeterHandler mPairedMeterHandler;

    /**
     * Public so the static handler can create, reuse and dismiss one spinner dialog across
     * messages.
     */
    public ProgressDialog getMeterProgressDialog;
    /**
     * Set true by the handler only after a non-empty list arrives, and gates setMeterList.
     */
    public boolean getPairedMeter;

    public interface OnManualImportClickListener {
        void OnManualImportClicked(String i);
    }

    public static ManualImportDialogFragment newInstance() {
        ManualImportDialogFragment f = new ManualImportDialogFragment();
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a descriptive ClassCastException if the host does not implement the
            // listener, rather than failing later on a click.
            mCallBack = (OnManualImportClickListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement "
                    + OnManualImportClickListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, on the thread running onCreate, so its messages are handled on that thread
        // and the worker thread never touches views.
        mPairedMeterHandler = new PairedMeterHandler(this);

        BluetoothAdapter bt = BluetoothUtil.getBluetoothAdapter();
        if (bt == null) {
            // no bluetooth support
        } else {
            // A disabled adapter starts no search and only sets the static flag on
            // ItemListActivity; with no adapter nothing happens at all.
            if (!bt.isEnabled()) {
                // bluetooth is not enabled
                ItemListActivity.sCallFromManualImportEnabledBtRequest = true;
            } else {
                // The search runs only when the flag is still false, and the flag is reset to
                // false on both branches.
                if (!getPairedMeter) {
                    getPairedMeter = false;
                    searchPairedMeter();
                } else {
                    getPairedMeter = false;
                }//if
            }//if
        }//if
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inflated layout root is itself the ListView, so it is used directly as the dialog's
        // content view and later receives the adapter.
        mPairedList = (ListView) getActivity().getLayoutInflater().inflate(
                R.layout.manual_import, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_meter);
        builder.setView(mPairedList);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    private void searchPairedMeter() {
        if (mSearchPairedMeterThread == null) {
            mSearchPairedMeterThread = new SearchPairedMeterThread();
        }//if

        // A Thread object can be started once; the handler clears this reference when a search
        // finishes so the next call builds a new thread.
        mSearchPairedMeterThread.start();
    }

    private void setMeterList() {
        if (getPairedMeter) {
            String[] strings = new String[mPairedMeters.size()];
            mPairedMeters.toArray(strings);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.meter_list_item, strings);
            mPairedList.setAdapter(adapter);

            mPairedList
                    .setOnItemClickListener(new ListView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            // Takes the second slash-separated field, which is the address when
                            // the device name has no slash, e.g. "Meter1/AA:BB:CC:DD:EE:FF" gives
                            // "aa:bb:cc:dd:ee:ff".
                            String meterName = mPairedMeters.get(position).split("/")[1].toLowerCase(Locale.US);

                            if (!meterName.equals("N/A") && !TextUtils.isEmpty(meterName)) {
                                mCallBack.OnManualImportClicked(meterName);
                                dismiss();
                            }//if
                        }


                    });
        }
    }

    // ======
    // handler
    // ======
    private static class PairedMeterHandler extends Handler {
        /**
         * Weak so a queued message cannot keep a destroyed fragment alive; messages arriving after
         * collection are dropped.
         */
        private final WeakReference<ManualImportDialogFragment> mFragment;

        public PairedMeterHandler(ManualImportDialogFragment fragment) {
            super();
            mFragment = new WeakReference<>(fragment);
        }

        public void handleMessage(Message msg) {
            ManualImportDialogFragment f = mFragment.get();
            if (f == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_STATE_GET_METER_LIST_SUCCESS:
                    Bundle b = msg.getData();
                    List<String> pairedMeter = b
                            .getStringArrayList(PAIRED_METER_BUNDLE_KEY);
                    // The list can be empty when paired devices exist but none pass the meter name
                    // check; the success path then falls through to the pairing alert below.
                    if (pairedMeter.size() > 0) {

                        List<String> fixedPairedMeter = new ArrayList<>();
                        for (String m : pairedMeter) {
                            String[] tempMeter = m.split(",");
                            // Converts the worker's "name,address" into "name/address", e.g.
                            // "Meter1,AA:BB:CC:DD:EE:FF" becomes "Meter1/AA:BB:CC:DD:EE:FF"; the
                            // click handler relies on this slash.
                            fixedPairedMeter.add(tempMeter[0] + "/" + tempMeter[1]);
                        }

                        if (fixedPairedMeter.size() > 0) {
                            if (f.mPairedMeters == null) {
                                f.mPairedMeters = new ArrayList<>();
                            } else {
                                f.mPairedMeters.clear();
                            }
                            // The freshly built list replaces any earlier one.
                            f.mPairedMeters = fixedPairedMeter;
                        }
                    }

                    // The spinner is closed and the thread reference dropped before deciding
                    // between the alert and the list, so a new search can start afterwards.
                    closeProcessDialog(f);
                    stopSearchPairedMeterThread(f);
                    if (f.mPairedMeters == null || f.mPairedMeters.size() <= 0) {
                        f.getPairedMeter = false;
                        showAlertDialog(f, f.getString(R.string.confirm_pairing_and_selected_list));
                    } else {
                        f.getPairedMeter = true;
                        f.setMeterList();
                    }
                    break;
                case MESSAGE_STATE_GET_METER_LIST_FAIL:
                // Both a general failure and missing Bluetooth support show the same not-supported
                // message.
                case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
                    f.getPairedMeter = false;
                    closeProcessDialog(f);
                    showAlertDialog(f, f.getString(R.string.android_device_not_support_bluetooth));
                    break;

                // Sent when the phone has no paired devices at all.
                case MESSAGE_STATE_NO_PAIRED_METER:
                    f.getPairedMeter = false;
                    closeProcessDialog(f);
                    showAlertDialog(f, f.getString(R.string.confirm_pairing_and_selected_list));
                    stopSearchPairedMeterThread(f);
                    break;

                // The first message the worker sends, so the spinner appears before the device
                // scan begins.
                case MESSAGE_STATE_PLEASE_WAIT:
                    showProcessDialog(f);
                    break;

            }//switch
        }//handleMessage

        private void closeProcessDialog(ManualImportDialogFragment f) {
            if (f.getMeterProgressDialog != null) {
                f.getMeterProgressDialog.dismiss();
            }//if
        }//closeProcessDialog

        private void showAlertDialog(ManualImportDialogFragment f, String msg) {
            DialogFragment fragment = AlertDialogFragment.newInstance(msg);
            // Shown through the child fragment manager, so the alert belongs to this dialog
            // fragment.
            fragment.show(f.getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }

        private void showProcessDialog(ManualImportDialogFragment f) {
            // The spinner dialog is created once and reused on later searches; it cannot be
            // cancelled by the user, so only closeProcessDialog hides it.
            if (f.getMeterProgressDialog == null) {
                f.getMeterProgressDialog = new ProgressDialog(f.getActivity());
            }
            f.getMeterProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            f.getMeterProgressDialog.setMessage(f.getString(R.string.search_meter_please_wait));
            f.getMeterProgressDialog.setCancelable(false);
            f.getMeterProgressDialog.show();
        }//showProcessDialog


        private void stopSearchPairedMeterThread(ManualImportDialogFragment f) {
            if (f.mSearchPairedMeterThread != null) {
                f.mSearchPairedMeterThread = null;
            }//if
        }//stopSearchPairedMeterThread

    }

    // =============
    // search paired meter
    // =============
    private class SearchPairedMeterThread extends Thread {
        @Override
        public void run() {
            try {
                // Posted first so the spinner is up while the paired devices are read.
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);

                Bundle b = new Bundle();

                List<BluetoothDevice> listDevices = BluetoothUtil
                        .getPairedDevices();
                List<String> pairedMeter = new ArrayList<>();
                // Names are lowercased with the device's current locale before the meter series
                // check; the stored entry keeps the original name.
                Locale l = getResources().getConfiguration().locale;

                for (BluetoothDevice d : listDevices) {
                    String name = d.getName();
                    // Devices with no name are skipped; accepted ones are stored as
                    // "name,address".
                    if (name != null && BluetoothUtil.checkMeterSeries(name.toLowerCase(l)))
                        pairedMeter.add(name + "," + d.getAddress());
                }//for

                // Decides on the count of all paired devices, not on matches, so an empty filtered
                // list still goes down the success path.
                if (listDevices.size() > 0) {
                    Message msg = mPairedMeterHandler.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
                    b.clear();
                    // The cast holds because pairedMeter was created as an ArrayList above.
                    b.putStringArrayList(PAIRED_METER_BUNDLE_KEY, (ArrayList<String>) pairedMeter);
                    msg.setData(b);
                    mPairedMeterHandler.sendMessage(msg);
                } else {
                    mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
                }//if

            } catch (NotSupportBluetoothException ex) {
                Log.e(ManualImportDialogFragment.class.getName(),
                        "not support bluetooth", ex);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
            } catch (Exception ex) {
                Log.e(ManualImportDialogFragment.class.getName(),
                        "get paried meter error", ex);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
            }//try
        }//run
    }

    // =============
    // alert dialog fragment
    // =============
    public static class AlertDialogFragment extends DialogFragment {

        private String mMessage;

        /**
         * The message is placed in the arguments Bundle so it is restored when the fragment is
         * recreated.
         */
        static AlertDialogFragment newInstance(String msg) {
            AlertDialogFragment f = new AlertDialogFragment();

            Bundle args = new Bundle();
            args.putSerializable("MESSAGE", msg);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Read back from the arguments stored by newInstance, so the message text is available
            // again after recreation.
            mMessage = getArguments().getString("MESSAGE");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder bulder = new AlertDialog.Builder(getActivity());
            // The OK listener is empty; pressing it only closes the alert.
            bulder.setTitle(R.string.import_title).setMessage(mMessage)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            });
            return bulder.create();
        }
    }
}
