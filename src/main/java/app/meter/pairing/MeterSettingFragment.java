/*
 * Manages paired Bluetooth meters held as ten indexed preference slots, each a
 * BLE_PAIRED_METER_NAME_i and BLE_PAIRED_METER_ADDR_i pair. onCreateView loads the slots into
 * pairedNames and pairedAddresses, shows them through DeviceListAdapter and copies them into
 * savedNames and savedAddresses as a baseline; the back handler compares current against baseline
 * and, on a difference, offers save, discard or cancel. A search runs the ScanController and marks
 * its state in searchButton's tag ("0" idle, "1" searching) and in the progress bar's visibility.
 * Matching scan results gather in scannedDevices and are shown in a MeterSearchFragment whose pick
 * returns through onDeviceFound into slot pairedCount.
 */
package app.meter.pairing;

import androidx.fragment.app.FragmentActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.bluetooth.ScanController;
import app.dialogs.patient.BaseDialogFragment;
import app.dialogs.patient.SaveAndExitDialogFragment;
import app.meter.dialog.MeterSearchFragment;
import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.upload.listener.DeviceFoundListener;
import app.util.BluetoothHelper;

import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.MonitorMeterConnectionService;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.constant.TDLinkConst;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.util.GuiUtils;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;

import device.callback.DeviceScanCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MeterSettingFragment extends BaseDialogFragment implements DeviceFoundListener {
	/**
	 * Passed to GuiUtils.prevCtrl and nextCtrl by the dialog's key listener to move focus among
	 * these buttons with the D-pad.
	 */
	public static final int[] BUTTON_IDS = {R.id.btn_search, R.id.btn_scan, R.id.btn_clear, R.id.btn_back};
	public final BluetoothAdapter bluetoothAdapter = BluetoothHelper.getBluetoothAdapter();
	/**
	 * Written only by the three confirm-dialog button listeners, each of which sets it to false.
	 */
	public boolean dialogActive;
	public MeterSearchFragment searchDialog;
	public AlertDialog confirmDialog;
	public Activity activity;
	/**
	 * Current, possibly unsaved slot contents keyed by BLE_PAIRED_METER_NAME_i and
	 * BLE_PAIRED_METER_ADDR_i; after onCreateView all ten keys exist, with empty strings for
	 * unused slots.
	 */
	public Map<String, String> pairedNames;
	public Map<String, String> pairedAddresses;
	/**
	 * Baseline copies made by snapshotMeters; the back handler treats any current value that
	 * differs from these as an unsaved change.
	 */
	public Map<String, String> savedNames;
	public Map<String, String> savedAddresses;
	public ScanController scanner;


	public Button searchButton;
	public Button scanButton;
	public Button clearButton;
	public Button backButton;
	public ProgressBar progressBar;
	/**
	 * pairedCount at the last snapshot; a mismatch with pairedCount alone counts as a change on
	 * back.
	 */
	public int savedCount;
	/**
	 * One past the highest slot holding a non-empty name when loaded; it is the row count the list
	 * shows and the slot that onDeviceFound fills next.
	 */
	public int pairedCount;
	public ListView listView = null;
	public DeviceListAdapter deviceAdapter;
	public RelativeLayout rootLayout;
	/**
	 * Meters found in the current search that are not already paired; cleared when a search starts
	 * and handed to the search dialog on each change.
	 */
	public List<BluetoothDevice> scannedDevices;
	public TeleHealthDbHelper databaseHelper;
	public SQLiteDatabase database;
	public ConfigStore meterStore;
	/**
	 * Does nothing but unregister itself once the list has been laid out with a non-zero height.
	 */
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener =
			new ViewTreeObserver.OnGlobalLayoutListener(){
				public void onGlobalLayout(){
					if(listView != null && listView.getHeight() > 0){
						rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
					}
				}
			};

	/**
	 * Given as the callback of each MeterSearchFragment that ShowScanDialogRunnable creates.
	 */
	public MeterSearchFragment.SearchCallback searchDialogListener =
			new SearchDialogHost();

	/**
	 * The search dialog's callback; it hands the dialog this fragment and its scanned devices.
	 */
	public class SearchDialogHost implements MeterSearchFragment.SearchCallback {
		public final MeterSettingFragment settingFragment = MeterSettingFragment.this;
	}

	/**
	 * Receives results from the ScanController built in the constructor; both methods ignore
	 * devices without a name.
	 */
	public DeviceScanCallback scanCallback = new DeviceScanCallback() {
		@Override
		public void onDeviceFound(BluetoothDevice bluetoothDevice) {
			if (TextUtils.isEmpty(bluetoothDevice.getName())) {
				return;
			}

			// A device already listed is removed here and the dialog refreshed with the shorter
			// list; a device not yet listed is not added by this method.
			if (scannedDevices.contains(bluetoothDevice)) {
				scannedDevices.remove(bluetoothDevice);
				getActivity().runOnUiThread(new ShowScanDialogRunnable(MeterSettingFragment.this));
			}
		}

		@Override
		public void onDeviceFoundWithRssi(BluetoothDevice device, int rssi) {
			if (device == null || TextUtils.isEmpty(device.getName()))
				return;

			boolean bloodDevice = false;
			// The name is lower-cased with Locale.US so the result does not depend on the device
			// language, which means a product code only matches if it is itself lowercase; every
			// code is checked and any hit marks the device.
			for (String productName : TDLinkConst.PRODUCT_CODES) {
				if (device.getName().toLowerCase(Locale.US).contains(productName)) {
					bloodDevice = true;
				}
			}
			if (bloodDevice) {
				// containsValue searches the stored addresses, so already paired meters are
				// skipped, and BluetoothDevice equality by address keeps the list free of
				// duplicates.
				if (!pairedAddresses.containsValue(device.getAddress()) && !scannedDevices.contains(device)) {
					scannedDevices.add(device);
					// The runnable creates and shows fragments, so it is posted to the UI thread.
					getActivity().runOnUiThread(new ShowScanDialogRunnable(MeterSettingFragment.this));
				}
			}
		}
	};

	/**
	 * While a search runs, back only stops it. Otherwise a differing count, a name or address that
	 * differs from the baseline under the same key, or a null map whose baseline is not null,
	 * counts as a change. For example renaming slot 0 from "A" to "B" with equal counts hits the
	 * name loop and opens the prompt, while no change dismisses at once.
	 */
	public View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!searchButton.getTag().toString().equals("0")) {
				stopSearch();
			} else {
				boolean changed = false;
				TDLinkEnum.LeavePageState action = TDLinkEnum.LeavePageState.Back;
				if(savedCount == pairedCount){
					if(pairedNames != null){
						for (String key : pairedNames.keySet()) {
							if (!pairedNames.get(key).equals(savedNames.get(key))) {
								changed = true;
								break;
							}
						}
					}
					else if(savedNames != null){
						changed = true;
					}
					if (!changed) {
						if(pairedAddresses != null){
							for (String key : pairedAddresses.keySet()) {
								if (!pairedAddresses.get(key).equals(savedAddresses.get(key))) {
									changed = true;
									break;
								}
							}
						}
						else if(savedAddresses != null){
							changed = true;
						}
					}
				}
				else{
					changed = true;
				}
				// Yes persists and leaves through SaveAndLeaveListener, No resets the baseline
				// through DiscardAndLeaveListener, and Cancel keeps the screen open.
				if(changed){
					String message = activity.getString(R.string.saveandleave);
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.setting_home_meter)
							.setMessage(message)
							.setPositiveButton(R.string.yes, new SaveAndLeaveListener(MeterSettingFragment.this, action, null));
					builder.setNegativeButton(R.string.cancel, new CancelClickListener(MeterSettingFragment.this));
					builder.setNeutralButton(R.string.no, new DiscardAndLeaveListener(MeterSettingFragment.this, action, null));
					// Kept so that onStop() can dismiss it if an import has started.
					confirmDialog = builder.show();
				}
				else dismiss();
			}
		}
	};

	/**
	 * Stops any running search, then launches a QR-code scanner activity for request code 0, with
	 * sScanPending set first; if no activity handles the intent the exception is swallowed and
	 * nothing opens.
	 */
	public View.OnClickListener scanClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!searchButton.getTag().toString().equals("0")) {
				stopSearch();
			}

			try {
				Intent openCameraIntent = new Intent("com.google.zxing.client.android.SCAN.iMETER_CS");
				openCameraIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				openCameraIntent.putExtra("MAX_ZOOM", true);
				ItemListActivity.sScanPending = true;
				startActivityForResult(openCameraIntent, 0);
			} catch (ActivityNotFoundException anfe) {
			}
		}
	};

	/**
	 * Blanks the in-memory slots only; nothing reaches preferences until the user saves. For
	 * example with pairedCount 3, slots 0 to 2 become empty strings and the list shows no rows,
	 * and since pairedCount now differs from savedCount, back will prompt.
	 */
	public View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!searchButton.getTag().toString().equals("0")) {
				stopSearch();
			}

			if (pairedCount > 0) {
				String name;
				String address;
				String savedName;
				String savedAddress;
				// The old count is kept because pairedCount is zeroed before the loop that needs
				// it.
				int deletedCount = pairedCount;
				pairedCount = 0;
				for (int m = 0; m < deletedCount; m++) {
					savedName = "BLE_PAIRED_METER_NAME_" + m;
					savedAddress = "BLE_PAIRED_METER_ADDR_" + m;
					name = "";
					address = "";
					pairedNames.put(savedName, name);
					pairedAddresses.put(savedAddress, address);
				}
				refreshDeviceList();
			}
		}
	};

	/**
	 * Toggles the search. With Bluetooth off it only shows a prompt. Starting needs scan and
	 * connect permissions; when they are missing it requests them with code 2 and returns, so this
	 * click starts nothing.
	 */
	public View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!isBluetoothEnabled(MeterSettingFragment.this)) {
				SaveAndExitDialogFragment dialog = SaveAndExitDialogFragment.newInstance(
				getString(R.string.turn_on_bt), getString(R.string.ok), "", "");
				dialog.show(getChildFragmentManager(), "SavedAndExitFragment");
				return;
			}

			if (searchButton.getTag().toString().equals("0")) {
				if (!((ItemListActivity) getActivity()).hasBluetoothPermissions()) {
					((ItemListActivity) getActivity()).requestPermissions(
							new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
							2);
					return;
				}
				// The tag and the visible progress bar are the search-running markers that
				// stopSearch and the other handlers test.
				searchButton.setTag("1");
				searchButton.setText(R.string.setting_meter_stop);
				progressBar.setVisibility(View.VISIBLE);
				if (scannedDevices.size() > 0) {
					scannedDevices.clear();
				}

				// The delayed stop goes through stopSearch, so it does nothing if the search has
				// already ended by then.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// After 10 000 ms the search stops, except when the search dialog exists
						// and isVisible() returns true.
						if (searchDialog == null || !searchDialog.isVisible()) {
							stopSearch();
						}
					}
				}, 10000);

				if (scanner != null) {
					scanner.setScanning(true);
				}

			} else {
				stopSearch();
			}
		}
	};

	/**
	 * Field initializers run before this body, so bluetoothAdapter is already set when the scanner
	 * is built, before any view exists.
	 */
	public MeterSettingFragment() {
		scanner = new ScanController(bluetoothAdapter, scanCallback);
		if (scanner != null) {
			scanner.initScanner();
		}
	}

	/**
	 * Static entry point the discard listener uses to reach snapshotMeters.
	 */
	public static void takeSnapshot(MeterSettingFragment fragment) {
		fragment.snapshotMeters();
	}

	/**
	 * Acts only while the progress bar is visible, so repeated calls after the first do nothing;
	 * it halts the scanner and restores the idle tag "0" and the Search label that the click
	 * handlers test.
	 */
	public final void stopSearch() {
		if (activity == null) {
			return;
		}

		if (progressBar.getVisibility() == View.VISIBLE) {
			if (scanner != null) {
				scanner.setScanning(false);
			}

			searchButton.setTag("0");
			searchButton.setText(R.string.setting_meter_search);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The argument is not read; the result comes from the default adapter, false when the device
	 * has none or it is turned off.
	 */
	public static boolean isBluetoothEnabled(MeterSettingFragment fragment) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * The first call needs listView from onCreateView and builds the adapter from copies of the
	 * maps; later calls overwrite the adapter's entries key by key and its row count, then redraw.
	 */
	public final void refreshDeviceList() {
		if (deviceAdapter == null) {
			deviceAdapter = new DeviceListAdapter(activity, pairedNames, pairedAddresses, pairedCount);
			listView.setAdapter(deviceAdapter);
		} else {
			deviceAdapter.names.putAll(pairedNames);
			deviceAdapter.addresses.putAll(pairedAddresses);
			deviceAdapter.count = pairedCount;
			deviceAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_meter, container, false);
		// ConfigStore wraps the writable database, with demo mode read from the DEMO_MODE
		// preference, and is what persistPairedMeters saves into.
		databaseHelper = TeleHealthDbHelper.getInstance(activity);
		database = databaseHelper.getWritableDatabase();
		boolean demoMode = Boolean.valueOf(BluetoothHelper.getPreference(activity, "DEMO_MODE", Boolean.valueOf(false)).toString());
		meterStore = new ConfigStore(database, demoMode);

		backButton = view.findViewById(R.id.btn_back);
		progressBar = view.findViewById(R.id.pb_search);
		searchButton = view.findViewById(R.id.btn_search);
		scanButton = view.findViewById(R.id.btn_scan);
		clearButton = view.findViewById(R.id.btn_clear);
		listView = view.findViewById(R.id.lv_content);
		rootLayout = view.findViewById(R.id.root);

		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		backButton.setOnClickListener(backClickListener);
		searchButton.setOnClickListener(searchClickListener);
		scanButton.setOnClickListener(scanClickListener);
		clearButton.setOnClickListener(clearClickListener);

		// Not cancelable, so the hardware back key reaches the key listener below instead of
		// closing the dialog.
		setCancelable(false);


		progressBar.setIndeterminate(false);
		progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress));
		progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.progress));
		progressBar.setMinimumHeight(20);

		String storedName;
		String storedAddress;
		pairedCount = 0;
		String name;
		String address;
		scannedDevices = new ArrayList<>();
		pairedNames = new HashMap<>();
		pairedAddresses = new HashMap<>();
		// Loads slots 0 to 9; a missing slot gets empty strings so all ten keys exist. pairedCount
		// ends one past the highest non-empty stored name, so gaps count: names in slots 0 and 2
		// but not 1 give pairedCount 3 and a list with an empty middle row.
		for (int i = 0; i < 10; i++) {
			name = "BLE_PAIRED_METER_NAME_" + i;
			address = "BLE_PAIRED_METER_ADDR_" + i;
			storedName = BluetoothHelper.getPreference(activity, name, "").toString();
			storedAddress = BluetoothHelper.getPreference(activity, address, "").toString();
			if (BluetoothHelper.hasPreference(activity, name)) {
				pairedNames.put(name, storedName);
				pairedAddresses.put(address, storedAddress);
				if (!TextUtils.isEmpty(storedName)) {
					pairedCount = i + 1;
				}
			} else {
				pairedNames.put(name, "");
				pairedAddresses.put(address, "");
			}
		}

		// Refreshing and then snapshotting makes the baseline equal the loaded state, so back
		// without edits closes at once.
		refreshDeviceList();
		snapshotMeters();

		searchButton.setFocusableInTouchMode(true);
		searchButton.requestFocus();
		// Keys act only on events other than ACTION_DOWN, so a press is not handled twice; back is
		// routed through backButton to get the same change check, and handled keys return true to
		// consume the event.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							backButton.performClick();

							return true;
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_DPAD_LEFT:
							GuiUtils.prevCtrl(getDialog(), getView(), BUTTON_IDS);
							return true;
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							GuiUtils.nextCtrl(getDialog(), getView(), BUTTON_IDS);
							return true;
					}
				}
				return false;
			}
		});

		FragmentActivity parent = getActivity();
		// Counts non-empty stored names straight from preferences, independently of pairedCount.
		int count = 0;
		for (int i = 0; i < 10; i++) {
			address = BluetoothHelper.getPreference(parent, "BLE_PAIRED_METER_NAME_" + String.valueOf(i), "").toString();
			if (!TextUtils.isEmpty(address)) {
				count++;
			}
		}
		//If no paired meters are stored, start searching right away
		if (count == 0) {
			searchButton.performClick();
		}

		return view;
	}

	/**
	 * Copies entries into new maps so later edits to the current maps do not alter the baseline; a
	 * null current map yields a null baseline.
	 */
	public final void snapshotMeters() {
		if (pairedNames != null) {
			savedNames = new HashMap<>();
			for (String key : pairedNames.keySet()) {
				savedNames.put(key, pairedNames.get(key));
			}
		} else {
			savedNames = null;
		}
		if (pairedAddresses != null) {
			savedAddresses = new HashMap<>();
			for (String key : pairedAddresses.keySet()) {
				savedAddresses.put(key, pairedAddresses.get(key));
			}
		} else {
			savedAddresses = null;
		}
		savedCount = pairedCount;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Meter connections dropped here are restored in onStop().
		if (((ItemListActivity) activity).meterService != null) {
			((ItemListActivity) activity).meterService.disconnectMeters();
		}
		// The QR scan button is hidden only for exactly en_US and en_CA; fr_CA, for example, keeps
		// it.
		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;
		if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
			scanButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		//Stop showing an AlertDialog which was already running if the import process has already begun
		if (ImportActivity.importing && confirmDialog != null) {
			confirmDialog.dismiss();
		}

		//Handle a currently running dialog
		if (searchDialog != null) {
			// dismissAllowingStateLoss avoids the exception a plain dismiss throws once state has
			// been saved, which can already be the case in onStop.
			searchDialog.dismissAllowingStateLoss();
			searchDialog = null;
		}

		//Handle a currently running search
		if (searchButton.getTag().toString().equals("1")) {
			stopSearch();
		}

		// autoConnectDisabled is a static flag on the service class; it is cleared before
		// connectMeters and loadPairedMeters run on the activity's service.
		if (((ItemListActivity) activity).meterService != null) {
			MonitorMeterConnectionService.autoConnectDisabled = false;
			((ItemListActivity) activity).meterService.connectMeters();
			((ItemListActivity) activity).meterService.loadPairedMeters();
		}
	}

	/**
	 * Writes each slot to preferences and the same pairs into a map for the ConfigStore, then
	 * re-baselines. The loop bound is the map size, ten after onCreateView, giving twenty map
	 * entries. pairedCount becomes one past the last non-empty slot; with every slot empty it is
	 * never assigned and keeps its previous value, such as 0 after Clear.
	 */
	public static void persistPairedMeters(MeterSettingFragment fragment) {

		String name;
		String address;
		String storedName;
		String storedAddress;

		//Copy the values to the map which will be saved to the database
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < fragment.pairedNames.size(); i++) {
			name = "BLE_PAIRED_METER_NAME_" + i;
			address = "BLE_PAIRED_METER_ADDR_" + i;
			storedName = fragment.pairedNames.get(name);
			storedAddress = fragment.pairedAddresses.get(address);
			//Remember the last slot that holds a paired device
			if (!TextUtils.isEmpty(storedName)) {
				fragment.pairedCount = i + 1;
			}

			//Store the values
			BluetoothHelper.putPreference(fragment.activity, name, storedName);
			BluetoothHelper.putPreference(fragment.activity, address, storedAddress);

			//Place the values into the local map
			map.put(name, storedName);
			map.put(address, storedAddress);
		}

		fragment.meterStore.saveConfig(map);
		fragment.snapshotMeters();
	}

	/**
	 * Deletes one slot in memory and closes the gap: later slots move down one and slot 9 is
	 * blanked, so all ten keys exist again. For example deleting position 1 from A, B, C leaves A,
	 * C and empty slots, with pairedCount 3 becoming 2. Nothing is persisted until a save.
	 */
	public static void removePairedMeter(MeterSettingFragment fragment, int deletePosition) {
		String oldNameKey = "BLE_PAIRED_METER_NAME_" + deletePosition;
		String oldAddrKey = "BLE_PAIRED_METER_ADDR_" + deletePosition;

		//Remove the old key/value pairs
		fragment.pairedNames.remove(oldNameKey);
		fragment.pairedAddresses.remove(oldAddrKey);

		fragment.pairedCount--;

		//Shift the key/value pairs below the deleted one
		for (int i = deletePosition + 1; i < 10; i++) {
			oldNameKey = "BLE_PAIRED_METER_NAME_" + i;
			oldAddrKey = "BLE_PAIRED_METER_ADDR_" + i;
			String newNameKey = "BLE_PAIRED_METER_NAME_" + (i - 1);
			String newAddrKey = "BLE_PAIRED_METER_ADDR_" + (i - 1);

			String storedName = fragment.pairedNames.get(oldNameKey);
			String storedAddress = fragment.pairedAddresses.get(oldAddrKey);

			fragment.pairedNames.put(newNameKey, storedName);
			fragment.pairedAddresses.put(newAddrKey, storedAddress);
		}
		String newNameKey = "BLE_PAIRED_METER_NAME_" + 9;
		String newAddrKey = "BLE_PAIRED_METER_ADDR_" + 9;
		String name = "";
		String address = "";
		fragment.pairedNames.put(newNameKey, name);
		fragment.pairedAddresses.put(newAddrKey, address);
		fragment.refreshDeviceList();
	}

	/**
	 * Receives the pick from the search dialog, which ShowScanDialogRunnable registers this
	 * fragment with. The dialog is closed, a non-null device goes into slot pairedCount, for
	 * example slot 2 when two meters are listed, raising the count to 3, and any running search is
	 * stopped. A null device only closes the dialog and stops the search.
	 */
	@Override
	public void onDeviceFound(BluetoothDevice device) {

		if (searchDialog != null) {
			searchDialog.dismissAllowingStateLoss();
			searchDialog = null;
		}

		if (device != null) {
			String deviceName = "BLE_PAIRED_METER_NAME_" + pairedCount;
			String deviceAddress = "BLE_PAIRED_METER_ADDR_" + pairedCount;

			String name = device.getName();
			String address = device.getAddress();

			pairedNames.put(deviceName, name);
			pairedAddresses.put(deviceAddress, address);
			pairedCount++;
			refreshDeviceList();
		}
		if (searchButton.getTag().toString().equals("1")) {
			stopSearch();
		}
	}

	/**
	 * Shows the first count slots as rows with an editable name and a delete button; it keeps its
	 * own copies of the maps, updated by refreshDeviceList, and item ids are simply positions.
	 */
	public class DeviceListAdapter extends BaseAdapter
	{
		public LayoutInflater inflater = null;
		public Map<String, String> names = new HashMap<>();
		public Map<String, String> addresses = new HashMap<>();
		public int count;

		/**
		 * Makes a tapped, unfocused name field focusable and focused and changes the keypad
		 * visibility for it; onImeBack makes the field unfocusable again.
		 */
		public View.OnClickListener focusListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(!v.isFocused()){
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.requestFocus();
					GuiUtils.setKeypadVisibility(MeterSettingFragment.this.activity, (EditText) v, 0);
				}
			}
		};

		public DeviceListAdapter(Context context, Map<String, String> names, Map<String, String> addresses, int count)
		{
			this.names.putAll(names);
			this.addresses.putAll(addresses);
			this.count = count;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return this.count;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Rows are recycled through ViewHolder, so the listeners are reassigned on every bind to
		 * act on the current position; only the slot's name is shown, not its address.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_content_delete, null);
				holder = new ViewHolder();
				holder.nameEdit = (AEditText) convertView.findViewById(R.id.tv_title);
				holder.deleteButton = (Button) convertView.findViewById(R.id.btn_del);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String key = "BLE_PAIRED_METER_NAME_" + position;

			String name = this.names.get(key);
			holder.nameEdit.setText(name);
			// The name at bind time, used by onImeBack to restore an emptied field and to detect
			// an edit.
			final String savedName = name;

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removePairedMeter(MeterSettingFragment.this, position);
				}
			});
			holder.nameEdit.setOnEditTextImeBackListener(new AEditText.OnEditTextImeBackListener(){
				@Override
				public void onFocusChanged(AEditText view, boolean hasFocus, int direction, Rect rect){
				}

				// Runs when the keyboard is dismissed with back. An empty field reverts to the
				// bound name; a different name is written to pairedNames only, which the back
				// handler later sees as a change against the baseline; an unchanged name does
				// nothing.
				@Override
				public void onImeBack(AEditText view, String text){
					view.setFocusable(false);
		            view.setFocusableInTouchMode(false);
		            GuiUtils.setKeypadVisibility(MeterSettingFragment.this.activity, view, 4);
					text = view.getText().toString();
					if (TextUtils.isEmpty(text)) {
						view.setText(savedName);
					} else if (!text.equals(savedName)) {
						String key = "BLE_PAIRED_METER_NAME_" + position;
						pairedNames.put(key, text);
						refreshDeviceList();
					}
				}
			});
			holder.nameEdit.setOnClickListener(focusListener);
			return convertView;
		}
	}

	/**
	 * Caches a row's views in its tag so getView avoids repeated findViewById calls.
	 */
	public class ViewHolder
	{
		public AEditText nameEdit;
		public Button deleteButton;
	}
}
