package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesKeepTheirTypeInTheAppPreferencesFile() {
        BluetoothHelper.putPreference(context, "MEASURE_BG_TIME", 1700000000000L);
        BluetoothHelper.putPreference(context, "EULA_CONFIRMED", Boolean.TRUE);
        BluetoothHelper.putPreference(context, "RECORD_ORDER_BY", 2);
        BluetoothHelper.putPreference(context, "EAT_TIME", 0.5f);
        BluetoothHelper.putPreference(context, "AUTO_UPLOAD", "0");

        assertEquals(1700000000000L, BluetoothHelper.getPreference(context, "MEASURE_BG_TIME", 0L));
        assertEquals(Boolean.TRUE, BluetoothHelper.getPreference(context, "EULA_CONFIRMED", false));
        assertEquals(2, BluetoothHelper.getPreference(context, "RECORD_ORDER_BY", 0));
        assertEquals(0.5f, BluetoothHelper.getPreference(context, "EAT_TIME", 1f));
        assertEquals("0", BluetoothHelper.getPreference(context, "AUTO_UPLOAD", "1"));
        assertEquals("1", BluetoothHelper.getPreference(context, "DEL_AFTER_IMPORT", "1"));
        // Callers such as ImportProgressFragment read the same file directly.
        assertTrue(context.getSharedPreferences("com.cyrobex.tdlink.cs_preferences", 0).contains("AUTO_UPLOAD"));

        // A setting missing from the database is synced as null, which clears the key.
        BluetoothHelper.putPreference(context, "AUTO_UPLOAD", null);
        assertFalse(BluetoothHelper.hasPreference(context, "AUTO_UPLOAD"));
    }

    @Test
    public void gatewayIdIsCreatedOnceAndKept() {
        String id = BluetoothHelper.readPreference(context, "iFORA_CS_UUID");
        assertEquals(36, id.length());
        assertEquals(id, BluetoothHelper.readPreference(context, "iFORA_CS_UUID"));
    }
}
