/*
 * Lets the user pick a paired Bluetooth meter and hands its address to the hosting activity.
 * show() is called twice per pick. The first call, with getPairedMeter false, starts
 * SearchPairedMeterThread, which filters the paired devices by name and posts results to
 * PairedMeterHandler on the thread that built the dialog. On success the handler sets
 * getPairedMeter and calls show() again, which now really displays the dialog, and then
 * initValue() fills the list. mPairedDevices is shared by the thread, the handler path and the row
 * click listener.
 */
package com.cyrobex.tdlink.cs.view;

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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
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

import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.fragment.ManualImportDialogFragment;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListViewDialog extends Dialog {
	private List<BluetoothDevice> mPairedDevices;
	/**
	 * False means the next show() starts a search instead of displaying. The handler sets it true
	 * just before its own show() call, and show() resets it so each search displays the dialog
	 * once.
	 */
	public boolean getPairedMeter;
	/**
	 * Spinner shown while the search runs; created lazily in showProcessDialog and reused across
	 * searches.
	 */
	public ProgressDialog getMeterProgressDialog;

	private ListView mListView = null;
	private Button mCancel;

	private FragmentActivity mActivity = null;
	
	/**
	 * Message codes sent from SearchPairedMeterThread to PairedMeterHandler; NOT_SUPPORT_BLUETOOTH
	 * and GET_METER_LIST_FAIL are handled alike.
	 */
	private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
	private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
	private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
	private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
	private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;

	private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";
	private SearchPairedMeterThread mSearchPairedMeterThread;

	public ListViewDialog(Context context) {
		super(context);		
		// The cast requires a FragmentActivity. The same object is cast to
		// OnManualImportClickListener when a meter is chosen, and it supplies the fragment manager
		// for alerts.
		this.mActivity = (FragmentActivity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	public void show() {
		// Layout, views and listeners are set up on every call, including the second call made by
		// the handler, so mListView is ready before initValue() sets its adapter.
		setContentView(R.layout.listview_dialog);
		findViews();
		setListeners();
		
		BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
		
		// With no adapter nothing happens. With Bluetooth off, only the static flag in
		// ItemListActivity is set and no search starts.
		if (bluetoothAdapter == null)
			return;
		else if (!bluetoothAdapter.isEnabled()) {
			ItemListActivity.sCallFromManualImportEnabledBtRequest = true;
			return;
		} else {	
			// First call: only starts the background search; the dialog is not shown yet.
			if (!getPairedMeter) {
				getPairedMeter = false;
				searchPairedMeter();
			} else {
				// Second call, from the handler: clear the flag so the next show() searches again,
				// then display.
				getPairedMeter = false;				
				super.show();
			}
		}
	}
	
	private void findViews() {
		mListView = (ListView) findViewById(R.id.lv_content);
		mCancel = (Button) findViewById(R.id.btn_cancel);
	}

	private void setListeners() {
		mListView.setOnItemClickListener(mListViewOnItemClickListener);
		mCancel.setOnClickListener(mCancelOnClickListener);
	}

	private void initValue() {
		if((mListView.getAdapter()!=null) && (mListView.getAdapter().getCount()>0)){
			mListView.removeAllViews();
		}
		
		// Names follow the order of mPairedDevices, which after a successful search holds only the
		// matching meters, so list positions equal indexes into mPairedDevices.
		List<String> paried = new ArrayList<String>();
		
		for(int i=0; i<mPairedDevices.size(); i++) {
			paried.add(mPairedDevices.get(i).getName());
		}
		
		// With exactly one meter, its address goes straight to the activity and the dialog closes
		// without waiting for a tap.
		if(paried.size()==1) {
						
			String address = mPairedDevices.get(0).getAddress();
        	
    		// An address of "N/A" or an empty one is not forwarded, but the dialog still closes.
    		if(!address.equals("N/A") && !TextUtils.isEmpty(address)) {
    			ManualImportDialogFragment.OnManualImportClickListener listener = (ManualImportDialogFragment.OnManualImportClickListener) mActivity;    			
                listener.OnManualImportClicked(address);    			
    		}
    		ListViewDialog.this.dismiss();
		} else {	
			ListAdapter mListAdapter = new ListAdapter(this.getContext(), paried);
			mListView.setAdapter(mListAdapter);
			mListView.setSelection(0);
		}
	}

	/**
	 * Search paired meter.
	 */
	private void searchPairedMeter() {

		// A Thread can run only once, so stopSearchPairedMeterThread nulls this field after each
		// result and the next search builds a new thread.
		if (this.mSearchPairedMeterThread == null) {
			this.mSearchPairedMeterThread = new SearchPairedMeterThread();
		}
		this.mSearchPairedMeterThread.start();
	}

	private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.ctv_item);
			// position indexes mPairedDevices directly; this relies on the adapter being built
			// from that list in the same order.
			String address = mPairedDevices.get(position).getAddress();
			
			if((!address.equals("N/A"))&&(!TextUtils.isEmpty(address))) {
				final ManualImportDialogFragment.OnManualImportClickListener listener = (ManualImportDialogFragment.OnManualImportClickListener) mActivity;
				
				listener.OnManualImportClicked(address);	
			}				
			ListViewDialog.this.dismiss();			
		}
	};
	
	/**
	 * Shows one device name per row using listview_dialog_content; getItem returns the position
	 * rather than the name.
	 */
	public class ListAdapter extends BaseAdapter {
	
		private LayoutInflater inflater = null;
		private List<String> mList;
		
		public ListAdapter(Context context, List<String> data){
	        this.mList = data;
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}
	
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
	        return position;
		}

		@Override
		public long getItemId(int ID) {
			return ID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is offered; a reused view just gets new
			// text.
			if (convertView == null){  
	        	convertView = inflater.inflate(R.layout.listview_dialog_content, null);
	        }
			
			final CheckedTextView ctv_phone_name = (CheckedTextView)convertView.findViewById(R.id.ctv_item);
	        ctv_phone_name.setText(mList.get(position).toString());
	        
			return convertView;
		}
	}	
	
	private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {			
			ListViewDialog.this.dismiss();
		}
	};
	
	private class SearchPairedMeterThread extends Thread{		
		@Override
		public void run() {
			try {
				// Sent first so the handler shows the spinner before it sees the result, since
				// both messages are handled in order on the same queue.
				mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);

				Bundle bundle = new Bundle();

				mPairedDevices = BluetoothUtil.getPairedDevices();
				ArrayList<String> arrayList = new ArrayList<String>();
				List<BluetoothDevice> meters = new ArrayList<BluetoothDevice>();

				Locale locale = getContext().getResources().getConfiguration().locale;

				for (BluetoothDevice pairedDevice : mPairedDevices) {
					// A device matches if BluetoothUtil.checkMeterSeries accepts its
					// locale-lowercased name, or if its name contains "test-" or "tng". Each match
					// is recorded as "name/address" for the handler and as a device for the click
					// path.
					String deviceName = pairedDevice.getName().toLowerCase(locale);
					if (BluetoothUtil.checkMeterSeries(deviceName)) {
						arrayList.add(pairedDevice.getName()+"/"+pairedDevice.getAddress());
						meters.add(pairedDevice);
					} else if (pairedDevice.getName().toLowerCase().contains("test-")||pairedDevice.getName().toLowerCase().contains("tng")) {
						arrayList.add(pairedDevice.getName()+"/"+pairedDevice.getAddress());
						meters.add(pairedDevice);
					}				
				}

				// The test counts all paired devices, not the matches. If devices are paired but
				// none match, SUCCESS is sent with an empty list and the handler shows the pairing
				// alert; only zero paired devices yields NO_PAIRED_METER.
				if (mPairedDevices.size() > 0) {
					// From here mPairedDevices holds only the matches that initValue and the click
					// listener index.
					mPairedDevices = meters;
					Message message = mPairedMeterHandler.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
					bundle.clear();
					bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY, arrayList);
					message.setData(bundle);
					mPairedMeterHandler.sendMessage(message);
				} else {
					mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
				}
			} catch (NotSupportBluetoothException e) {
				Log.e(ListViewDialog.class.getName(), "not support bluetooth", e);
				mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);

			} catch (Exception e) {
				Log.e(ListViewDialog.class.getName(), "get paried meter error", e);
				mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
			}			
		}
	}	
	
	private PairedMeterHandler mPairedMeterHandler = new PairedMeterHandler(ListViewDialog.this);	
	/**
	 * Runs on the looper of the thread that created the dialog and turns thread messages into UI
	 * changes. The weak reference lets it ignore messages once the dialog has been
	 * garbage-collected.
	 */
	private class PairedMeterHandler extends Handler {

		private final WeakReference<ListViewDialog> mPreference;
		
		public PairedMeterHandler(ListViewDialog listViewDialog) {
			mPreference = new WeakReference<ListViewDialog>(listViewDialog);
		}
		
		@Override
		public void handleMessage(Message message) {
			ListViewDialog listViewDialog = mPreference.get();
			if (listViewDialog == null) return;			
			
			switch (message.what) {
				case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
				case MESSAGE_STATE_GET_METER_LIST_FAIL:
					listViewDialog.getPairedMeter = false;
					closeProcessDialog(listViewDialog);
					showAlertDialog(listViewDialog, mActivity.getString(R.string.android_device_not_support_bluetooth));
					stopSearchPairedMeterThread(listViewDialog);
					break;
				case MESSAGE_STATE_PLEASE_WAIT:
					showProcessDialog(listViewDialog);
					break;
				case MESSAGE_STATE_GET_METER_LIST_SUCCESS:
					CharSequence[] paired = null;   
					CharSequence[] macs = null;
					ArrayList<String> pairedMeters = message.getData().getStringArrayList(PAIRED_METER_BUNDLE_KEY);
					if (pairedMeters.size() > 0){
						Locale locale = mActivity.getResources().getConfiguration().locale;
						
						List<String> paired_list = new ArrayList<String>();
						List<String> mac_list = new ArrayList<String>();
						
						for(String paried : pairedMeters)
						{
							// Each "name/address" entry is split on '/' to rebuild the display
							// text and a lowercased address. Both arrays stay null when the list
							// is empty, which selects the alert branch below.
							String[] parts = paried.split("/");
							
							paired_list.add(parts[0]+"/"+parts[1]);
							mac_list.add(parts[1].toLowerCase(locale));
						}
						
						if(paired_list.size()>0){
							paired = new CharSequence[paired_list.size()];   
							paired_list.toArray(paired);
						}
					
						if(mac_list.size()>0){
							macs = new CharSequence[mac_list.size()];
							mac_list.toArray(macs);			
						}
					}					

					// The spinner is closed and the thread reference dropped before either
					// outcome.
					closeProcessDialog(listViewDialog);
					stopSearchPairedMeterThread(listViewDialog);

	                if ((paired==null) ||(macs==null)) {
						listViewDialog.getPairedMeter = false;
						showAlertDialog(listViewDialog, mActivity.getString(R.string.confirm_pairing_and_selected_list));
					} else {
						// Setting the flag makes this show() call display the dialog instead of
						// searching again. initValue must come after it, since show() resets the
						// content view.
						listViewDialog.getPairedMeter = true;
						listViewDialog.show();
						initValue();
					}
	                break;
					
				case MESSAGE_STATE_NO_PAIRED_METER:
					listViewDialog.getPairedMeter = false;
					closeProcessDialog(listViewDialog);
					showAlertDialog(listViewDialog, mActivity.getString(R.string.confirm_pairing_and_selected_list));
					stopSearchPairedMeterThread(listViewDialog);
					break;
					
				default:
					break;
			}
		}
		
		/**
		 * Dismisses without clearing the reference, so showProcessDialog reuses the same
		 * ProgressDialog next time.
		 */
		private void closeProcessDialog(ListViewDialog listViewDialog) {
			if (listViewDialog.getMeterProgressDialog != null) {
				listViewDialog.getMeterProgressDialog.dismiss();
			}
		}
		
		private void showAlertDialog(ListViewDialog listViewDialog, String msg) {			
			// Shown through the activity's fragment manager under a fixed tag, whether or not this
			// dialog is showing.
			AlertDialogFragment.newInstance(msg).show(mActivity.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		}
		
		/**
		 * Show process dialog.
		 */
		private void showProcessDialog(ListViewDialog listViewDialog) {
			if (listViewDialog.getMeterProgressDialog == null)
				listViewDialog.getMeterProgressDialog = new ProgressDialog(mActivity);
			listViewDialog.getMeterProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			listViewDialog.getMeterProgressDialog.setMessage(mActivity.getString(R.string.search_meter_please_wait));
			// Not cancelable, so it closes only when a result message arrives; every path of the
			// search thread sends one.
			listViewDialog.getMeterProgressDialog.setCancelable(false);
			listViewDialog.getMeterProgressDialog.show();
		}
		
		/**
		 * Stop search paired meter thread.
		 * 
		 */
		private void stopSearchPairedMeterThread(ListViewDialog listViewDialog) {

			if (mSearchPairedMeterThread != null) {
				mSearchPairedMeterThread = null;
			}
		}
	}
	
	public static class AlertDialogFragment extends DialogFragment {
		private String mMessage;
		
		public static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			// The message travels in the fragment arguments, so onCreate can read it again when
			// the fragment is recreated.
			args.putSerializable("MESSAGE", message);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mMessage = getArguments().getString("MESSAGE");
		}
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(R.string.import_title)
	        	   .setMessage(mMessage)
	               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                   // Empty handler: pressing the button only closes the alert.
	                   public void onClick(DialogInterface dialog, int id) {
	                   }
	               });
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
	}
}
