package app.util;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.net.tls.ClickListenerWrapper;

import java.util.Set;
import java.util.UUID;

/**
 * The app's one shared utility (the obfuscated a.b.n.c.o and the BluetoothHelper names the code imports):
 * preferences, the Bluetooth adapter and remote device, the network check, the alert dialog, and the meter frames.
 */
public final class BluetoothHelper {

    private BluetoothHelper() {
    }

    // ---- preferences, Bluetooth adapter and device, network, alert dialog ----

    public static final String PREFERENCES_NAME = "com.cyrobex.tdlink.cs_preferences";

    /** Names a supported meter's lower-cased Bluetooth name contains. */
    private static final String[] METER_NAMES = {"diamond", "fora", "uright", "velveria"};

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value is read as the type of the default (Boolean, Integer, Long, Float, else String).
     */
    public static Object getPreference(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        }
        return preferences.getString(key, (String) defaultValue);
    }

    /**
     * The value is stored as its own type (Boolean, Integer, Long, Float, else String); null removes the key.
     */
    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    public static boolean hasPreference(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * Reads an id kept as a String (the gateway id "iFORA_CS_UUID"). Nothing else writes it, so the first
     * read stores a new random UUID and later reads return the same one.
     */
    public static String readPreference(Context context, String key) {
        String value = getPreferences(context).getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            putPreference(context, key, value);
        }
        return value;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static BluetoothDevice getRemoteDevice(String address) {
        return getBluetoothAdapter().getRemoteDevice(address);
    }

    public static Set<BluetoothDevice> getPairedDevices() {
        return getBluetoothAdapter().getBondedDevices();
    }

    /**
     * The name must already be lower-cased (callers do so). Product codes, "test-" and "tng" names are
     * checked by the callers themselves.
     */
    public static boolean isMeterName(String name) {
        for (String meterName : METER_NAMES) {
            if (name.contains(meterName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a titled message with one OK button; listener may be null (OK then only closes the dialog).
     */
    public static void showAlertDialog(Context context, int titleId, String message, boolean cancelable,
                                       DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new ClickListenerWrapper(listener))
                .show();
    }

    public static void showAlertDialog(Context context, int titleId, int messageId, boolean cancelable,
                                       DialogInterface.OnClickListener listener) {
        showAlertDialog(context, titleId, context.getString(messageId), cancelable, listener);
    }

    // ---- meter frames and the meter factory ----

}
