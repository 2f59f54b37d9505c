/*
 * Lists the host's paired Bluetooth devices and lets the user pick one to import. When Bluetooth
 * is enabled, onStart launches a worker thread that reads the paired devices, picks out meter-like
 * names and posts coded messages to PairedMeterHandler. The handler, on the UI thread, shows or
 * closes the progress dialog, shows alerts, or fills the ListView through ListAdapter. The list
 * shows every paired device's name, while the filtered meter list only decides between filling the
 * list and showing an alert. The selected row, kept in mActivatedPosition and restored from saved
 * state, enables the import button, which passes that device's address to the host
 * ItemListActivity.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.app.Activity;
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
import android.support.v4.app.Fragment;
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
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A fragment listing the paired Bluetooth devices. The selected item is
 * highlighted and can be imported.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ItemListFragment extends Fragment {
	private ListView mListView = null;
	private Button mImport;
	private ItemListActivity mActivity;
	/**
	 * Index of the selected row, which is also an index into mPairedDevices; INVALID_POSITION
	 * means nothing is selected.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * Codes posted by SearchPairedMeterThread and switched on in PairedMeterHandler.handleMessage.
	 */
	private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
	private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
    private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
    private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
	private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;
	/**
	 * Cleared in onStart and set true only when a search result holds at least one matching meter.
	 */
	public boolean getPairedMeter;
	/**
	 * Written by the worker thread and read on the UI thread; initValue builds the rows in this
	 * order, so a row position indexes this list directly.
	 */
	private List<BluetoothDevice> mPairedDevices;
	private PairedMeterHandler mPairedMeterHandler;
	/**
	 * Created lazily by showProcessDialog and reused by later searches.
	 */
	public ProgressDialog getMeterProgressDialog;
	private Button mSetting;
	/**
	 * Set back to null by the handler once a result is handled, so the next searchPairedMeter
	 * builds a new thread.
	 */
	private SearchPairedMeterThread mSearchPairedMeterThread;
	private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping the row that is already selected does nothing, so its highlight is not
			// repainted.
			if (mActivatedPosition != position) {
				setActivatedPosition(position);
			}
		}
	};
	private View.OnClickListener mImportOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Works only with a selection; the position maps straight to mPairedDevices because
			// the rows were built in that order.
			if (mActivatedPosition != ListView.INVALID_POSITION) {
				String address = mPairedDevices.get(mActivatedPosition).getAddress();
			
				// An address of "N/A" or an empty one is ignored; any other is handed to the host
				// activity to import.
				if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
					mActivity.OnManualImportClicked(address);
				}
			}
		}
	};
	private View.OnClickListener mSettingOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// The settings button reports a null id to the host.
			mCallbacks.onItemSelected(null);
		}
	};
	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ItemListFragment() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onSaveInstanceState writes the key only for a valid selection, so a missing key means
		// nothing was selected.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			mActivatedPosition = savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION);
		} else {
			mActivatedPosition = ListView.INVALID_POSITION;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are found and listeners set here, before onViewCreated restores the selection.
		View view = inflater.inflate(R.layout.listview_dialog, container, false);
		findViews(view);
		setListeners();
        
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
		// Created in onAttach, which runs on the main thread, so worker messages are handled
		// there.
		mPairedMeterHandler = new PairedMeterHandler(this);
		// The host must be an ItemListActivity as well as a Callbacks, or this cast throws
		// ClassCastException.
		mActivity = (ItemListActivity) activity;		
	}
	@Override
	public void onStart() {
		super.onStart();
		getPairedMeter = false;
		// A device with no adapter skips the search silently.
		BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
		if (bluetoothAdapter == null) {
			return;
		} 
		if (!bluetoothAdapter.isEnabled()) {
			// With Bluetooth off, no search starts; a static flag on ItemListActivity is set
			// instead.
			ItemListActivity.sCallFromManualImportEnabledBtRequest = true;
		} else {
			// Because getPairedMeter was cleared above, an enabled adapter always reaches
			// searchPairedMeter here.
			if (!getPairedMeter) {
				getPairedMeter = false;
				searchPairedMeter();
			} else {
				getPairedMeter = false;
			}
		}
    }
	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a valid selection is saved, which matches the containsKey check in onViewCreated.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	private void findViews(View view) {
		mListView = (ListView) view.findViewById(R.id.lv_content);
		mImport = (Button) view.findViewById(R.id.btn_import);
		mSetting = (Button) view.findViewById(R.id.btn_setting);
	}
	private void setListeners() {
		mListView.setOnItemClickListener(mListViewOnItemClickListener);
		mImport.setOnClickListener(mImportOnClickListener);
		mSetting.setOnClickListener(mSettingOnClickListener);
	}
	
	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		mListView.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
		// The settings button is hidden in the two-pane layout; the host is then told of a null
		// selection.
		mSetting.setVisibility(mActivity.mTwoPane? View.GONE : View.VISIBLE);
		mCallbacks.onItemSelected(null);
	}

	/**
	 * An invalid position unchecks the current row and disables import, but leaves
	 * mActivatedPosition unchanged. A valid one moves the highlight from the old row to the new
	 * one.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			mListView.setItemChecked(mActivatedPosition, false);
			mImport.setEnabled(false);
		} else {
			// Child views exist only for visible rows, so a position maps to child index position
			// minus firstVisible. For example, with firstVisible 3 and position 5, child 2 is
			// painted, but only if at least 3 children exist.
			int firstVisible = mListView.getFirstVisiblePosition();
			if (mActivatedPosition!=ListView.INVALID_POSITION && mActivatedPosition>=firstVisible && mListView.getChildCount()>mActivatedPosition-firstVisible) {
				mListView.getChildAt(mActivatedPosition-firstVisible).setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			if (position >= firstVisible && mListView.getChildCount()>position-firstVisible) {
				mListView.getChildAt(position-firstVisible).setBackgroundColor(getResources().getColor(R.color.listitem_selected));
			}
			// The stored position changes even when the row's view does not exist. The import
			// button is enabled either way.
			mListView.setItemChecked(position, true);
			mActivatedPosition=position;
			mImport.setEnabled(true);
		}
	}
	/**
	 * Rebuilds the list from mPairedDevices. A non-empty adapter is removed first, then a new one
	 * of device names is set.
	 */
	private void initValue() {
		if (mListView.getAdapter()!=null && mListView.getAdapter().getCount()>0) {
			mListView.setAdapter(null);
		}
		List<String> list = new ArrayList<String>();
        for (int i=0;i<mPairedDevices.size();i++) {  
        	list.add(mPairedDevices.get(i).getName());
        } 
		
		ListAdapter adapter = new ListAdapter(mActivity, list);
		mListView.setAdapter(adapter);
		// Posted so the restored selection is applied after the new rows are laid out; before
		// that, getChildAt would find no row to highlight.
		mListView.post(new Runnable() {
			
			@Override
			public void run() {
				if (mActivatedPosition != ListView.INVALID_POSITION) {
					setActivatedPosition(mActivatedPosition);
				}
			}
		});
	}
	private void searchPairedMeter() {
		// A thread is created only when none is held; the handler nulls the field after each
		// result.
		if (mSearchPairedMeterThread == null) {
			mSearchPairedMeterThread = new SearchPairedMeterThread();
		}
		mSearchPairedMeterThread.start();
	}
	private class SearchPairedMeterThread extends Thread {

		@Override
		public void run() {
			try {
				// Posted first so the spinner appears before the lookup starts.
				mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);
				Bundle bundle = new Bundle();
				// BluetoothUtil.getPairedDevices can throw NotSupportBluetoothException, which is
				// caught below and reported with its own code.
				mPairedDevices = BluetoothUtil
						.getPairedDevices();
				List<String> pairedMeter = new ArrayList<String>();
				Locale locale = mActivity.getResources()
						.getConfiguration().locale;
				// A device counts as a meter if checkMeterSeries accepts its lowercased name, or
				// if the name contains "test-" or "tng". Each match is stored as "name/address".
				for (BluetoothDevice pairedDevice : mPairedDevices) {
					if (BluetoothUtil.checkMeterSeries(pairedDevice
							.getName().toLowerCase(locale))) {
						pairedMeter
								.add(pairedDevice.getName() + "/" + pairedDevice.getAddress());
					} else if(
								pairedDevice.getName().toLowerCase(locale).contains("test-")
								|| pairedDevice.getName().toLowerCase(locale).contains("tng")
							){
						pairedMeter.add(pairedDevice.getName() + "/" + pairedDevice.getAddress());
					}
				}
				// The check is on all paired devices, so success can carry an empty meter list;
				// the handler then shows the pairing alert.
				if (mPairedDevices.size() > 0) {
					Message message = mPairedMeterHandler
							.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
					bundle.clear();
					// The cast holds because pairedMeter was built as an ArrayList.
					bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY,
							(ArrayList<String>) pairedMeter);
					message.setData(bundle);
					mPairedMeterHandler.sendMessage(message);
				} else {
					mPairedMeterHandler
							.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
				}
			} catch (NotSupportBluetoothException e) {
				Log.e(ItemListFragment.class.getName(), "not support bluetooth",
						e);
				mPairedMeterHandler
						.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
			} catch (Exception e) {
				Log.e(ItemListFragment.class.getName(),
						"get paried meter error", e);
				mPairedMeterHandler
						.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
			}
		}
	}
	public static class AlertDialogFragment extends DialogFragment {
		
		private String mMessage;
		
		/**
		 * The message is kept in the arguments bundle, so it is still there when the dialog is
		 * recreated.
		 */
		public static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment fragment = new AlertDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("MESSAGE", message);
			fragment.setArguments(bundle);
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mMessage = getArguments().getString("MESSAGE");
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {	
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.import_title)
			.setMessage(mMessage).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						// Nothing is done here; pressing the button only closes the dialog.
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
						}
					});
			return builder.create();
		}
	}
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}
	/**
	 * getItem and getItemId both return the position, so rows are told apart by index alone.
	 */
	public class ListAdapter extends BaseAdapter { 
    	private LayoutInflater inflater=null;
		private List<String> mList;
        public ListAdapter(Context context, List<String> list) { 
        	mList = list;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        } 
 
        @Override 
        public int getCount() { 
        	return mList.size();
        } 
 
        @Override 
        public Object getItem(int pos) { 
            return pos; 
        } 
 
        @Override 
        public long getItemId(int pos) { 
            return pos; 
        } 
 
        @Override
		public View getView(int pos, View view, ViewGroup parent) {
        	// A recycled row view is reused; only its text is replaced.
        	if(view==null)
	            view = inflater.inflate(R.layout.listview_dialog_content, null);
        	CheckedTextView ctv = (CheckedTextView)view.findViewById(R.id.ctv_item);
        	ctv.setText(mList.get(pos).toString());

            return view; 
        } 
    } 
	
	/**
	 * Turns worker-thread codes into UI actions. The fragment is held weakly, and a message
	 * arriving after the fragment has been collected is dropped.
	 */
	private class PairedMeterHandler extends Handler {

		private final WeakReference<ItemListFragment> mPreference;

		public PairedMeterHandler(ItemListFragment preference) {
			mPreference = new WeakReference<ItemListFragment>(preference);
		}

		@Override
		public void handleMessage(Message msg) {
			ItemListFragment itemListFragment = mPreference.get();
			if (itemListFragment != null) {
				switch (msg.what) {
					case MESSAGE_STATE_PLEASE_WAIT:
						showProcessDialog(itemListFragment);
						break;
					case MESSAGE_STATE_NO_PAIRED_METER:
						itemListFragment.getPairedMeter = false;
						closeProcessDialog(itemListFragment);
						showAlertDialog(itemListFragment, mActivity.getString(R.string.confirm_pairing_and_selected_list));
						stopSearchPairedMeterThread(itemListFragment);
						break;
					case MESSAGE_STATE_GET_METER_LIST_SUCCESS:
						// Each entry is split on "/". For example, "Meter1/AA:BB:CC:DD:EE:FF"
						// gives the display entry "Meter1/AA:BB:CC:DD:EE:FF" and the value
						// "aa:bb:cc:dd:ee:ff", lowercased with the current locale.
						int pairedCount = msg.getData()
								.getStringArrayList(PAIRED_METER_BUNDLE_KEY)
								.size();
						CharSequence[] entries = null;
						CharSequence[] entryValues = null;
						if (pairedCount > 0) {
							Locale locale = mActivity.getResources()
									.getConfiguration().locale;
							
							List<String> pairedMeterList = msg.getData()
									.getStringArrayList(PAIRED_METER_BUNDLE_KEY);
							List<String> nameArray = new ArrayList<String>();
							List<String> addressArray = new ArrayList<String>();
							for (String pairedMeter : pairedMeterList) {
								String[] pairedMeterSplit = pairedMeter.split("/");
								nameArray.add(pairedMeterSplit[0]+"/"+pairedMeterSplit[1]);
								addressArray.add(pairedMeterSplit[1].toLowerCase(locale));
							}
							if (nameArray.size() > 0) { 
								entries = new CharSequence[nameArray.size()];
								nameArray.toArray(entries);
							}
							if (addressArray.size() > 0) {
								entryValues = new CharSequence[addressArray.size()];
								addressArray.toArray(entryValues);
							}
						}
						// The spinner is closed and the thread reference cleared before the result
						// is shown, so the next search starts fresh.
						closeProcessDialog(itemListFragment);
						stopSearchPairedMeterThread(itemListFragment);
						// Both arrays stay null when no paired device matched the meter filter;
						// the user is then asked to pair, and the list is not filled.
						if (entries == null || entryValues == null) {
							itemListFragment.getPairedMeter = false;
							showAlertDialog(itemListFragment, mActivity.getString(R.string.confirm_pairing_and_selected_list));
						} else {
							itemListFragment.getPairedMeter = true;
							// Fills the list from mPairedDevices, so every paired device appears,
							// not only the matched meters.
							initValue();
						}
						break;
					case MESSAGE_STATE_GET_METER_LIST_FAIL:
					// Both failure codes show the same not-supported message.
					case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
						itemListFragment.getPairedMeter = false;
						closeProcessDialog(itemListFragment);
						showAlertDialog(itemListFragment, mActivity.getString(R.string.android_device_not_support_bluetooth));
						stopSearchPairedMeterThread(itemListFragment);
						break;
				}
			}
		}

		private void closeProcessDialog(ItemListFragment preference) {
			if (preference.getMeterProgressDialog != null) {
				preference.getMeterProgressDialog.dismiss();
			}
		}

		private void showAlertDialog(ItemListFragment preference, String message) {
			// Showing a DialogFragment after the fragment's state is saved throws
			// IllegalStateException, so no alert is shown unless the fragment is resumed.
			if (!preference.isResumed()) {
				return;
			}
		    AlertDialogFragment.newInstance(message)
			.show(mActivity.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		}

		/**
		 * The dialog can't be cancelled, so it stays up until a result message closes it.
		 */
		private void showProcessDialog(ItemListFragment preference) {
			if (preference.getMeterProgressDialog == null) {
				preference.getMeterProgressDialog = new ProgressDialog(mActivity);
			}
			preference.getMeterProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			preference.getMeterProgressDialog.setMessage(mActivity.getString(R.string.search_meter_please_wait));
			preference.getMeterProgressDialog.setCancelable(false);
			preference.getMeterProgressDialog.show();

		}

		/**
		 * Only clears the reference; the thread is not interrupted.
		 */
		private void stopSearchPairedMeterThread(ItemListFragment preference) {
			if (mSearchPairedMeterThread != null) {
				mSearchPairedMeterThread= null;
			}
		}
		
	}
}
