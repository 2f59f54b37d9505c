/*
 * Displays Bluetooth devices found by a scan and reports the user's choice through a
 * DeviceFoundListener, with a null device meaning cancel. onCreateView builds the list and then,
 * through the callback cast to SearchDialogHost, pulls the setting fragment's scanned devices into
 * that fragment's search dialog. setDevices replaces the held list, refreshes the adapter, and,
 * once the view exists, an empty result triggers the cancel path. DeviceAdapter reads the devices
 * field directly, so it shows whatever setDevices last stored.
 */
package app.meter.dialog;

import androidx.fragment.app.DialogFragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.meter.pairing.MeterSettingFragment;
import app.meter.pairing.MeterSettingFragment.SearchDialogHost;
import app.upload.listener.DeviceFoundListener;

import com.cyrobex.tdlink.cs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：搜尋欲連接的血糖機。 選擇欲連接的血糖機。
 */
public class MeterSearchFragment extends DialogFragment {

	public static String TAG = "SearchMeterDialog";
	public ListView listView = null;
	public Button cancelButton;
	public List<BluetoothDevice> devices;
	public DeviceFoundListener selectionListener;
	public SearchCallback callback;
	public DeviceAdapter deviceAdapter;

	/**
	 * 點選取消的 callback.
	 */
	public View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final DeviceFoundListener listener = selectionListener;
			if (listener != null) {
				// Cancelling is reported as a found device of null, so listeners must treat null
				// as "no selection".
				listener.onDeviceFound(null);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.search_meter, container, false);

		listView = (ListView) view.findViewById(R.id.lv_content);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(cancelClickListener);
		deviceAdapter = new DeviceAdapter(getActivity());
		listView.setAdapter(deviceAdapter);

		if (callback != null) {
			// The callback must also be a SearchDialogHost, or this cast throws
			// ClassCastException; only its settingFragment is used.
			MeterSettingFragment settingFragment = ((SearchDialogHost) callback).settingFragment;
			MeterSearchFragment dialog = settingFragment.searchDialog;
			if (dialog != null) {
				// Fills the dialog held by the setting fragment, which may be this fragment, now
				// that its adapter exists to be notified.
				dialog.setDevices(settingFragment.scannedDevices);
			}
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 1 is DialogFragment.STYLE_NO_TITLE, paired here with a borderless theme.
		setStyle(1, R.style.Theme_NoBorderDialog);
	}

	/**
	 * DeviceAdapter.
	 */
	public class DeviceAdapter extends BaseAdapter {

		public LayoutInflater inflater = null;

		public DeviceAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Returns 0 until setDevices has run, so the adapter can be attached before any scan
			// results arrive.
			return devices != null ? devices.size() : 0;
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
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_content_search, null);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_title);
				viewHolder.deleteButton = (Button) convertView.findViewById(R.id.btn_del);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.nameView.setText(devices.get(position).getName().toString());
			// A new listener is set on every bind so that a recycled row reports the device for
			// its current position.
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BluetoothDevice device = devices.get(position);
					String address = device.getAddress();
					// Devices with an empty address or "N/A" are ignored and nothing is reported.
					if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
						DeviceFoundListener listener = selectionListener;
						if (listener != null) {
							listener.onDeviceFound(device);
						}
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * ViewHolder.
	 */
	public class ViewHolder {

		public TextView nameView;
		public Button deleteButton;
	}

	/**
	 * search callback.
	 */
	public interface SearchCallback {
	}

	public void setDevices(List<BluetoothDevice> devices) {
		if (this.devices == null) {
			this.devices = new ArrayList<>();
		} else {
			this.devices.clear();
		}
		// The devices are copied into this fragment's own list, so later changes to the caller's
		// list are not reflected until setDevices is called again.
		this.devices.addAll(devices);
		// Before onCreateView the adapter is null, so the list is only stored and the empty check
		// is skipped.
		if (deviceAdapter != null) {
			deviceAdapter.notifyDataSetChanged();
			if (devices.isEmpty()) {
				// An empty scan result closes the choice through the cancel listener, which
				// reports onDeviceFound(null).
				cancelButton.performClick();
			}
		}
	}
}
