package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.telehealth.upload.MedicalRecordStore;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.constant.DbConst;
import gateway.GatewayStandIn;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

// Issue 10, CuraSoft: ItemListActivity.bindUploadService(api) binds UploadCuraSoftService, which fetches the token and
// then the nurse group's patient list from the stand-in's HTTPS side and stores them. The JVM maps the site's allowed
// host name to 127.0.0.1 through the file named by -Djdk.net.hosts.file, and trusts the stand-in's certificate.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CuraSoftFetchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayStandIn.start();
        String host = new URL(DbConst.TELE_HEALTH_URLS[18]).getHost();
        Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")),
                ("127.0.0.1 localhost\n127.0.0.1 " + host + "\n").getBytes(StandardCharsets.US_ASCII));
        System.setProperty("javax.net.ssl.trustStore", gateway.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        BluetoothHelper.putPreference(app, "TELEHEALTH_URL", "https://" + host + ":" + gateway.httpsPort());
        // Past the EULA and login gates with the preferences the app writes on success (a fresh process)
        BluetoothHelper.putPreference(app, "EULA_CONFIRMED", true);
        BluetoothHelper.putPreference(app, "LOGIN_STATUS", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TeleHealthDbHelper.instance = null;
        ConfigStore.sInstance = null;
        MedicalRecordStore.instance = null;
        UploadRecordService.serviceBound = false;
        AppHost.bindRealServices();
    }

    @After
    public void tearDown() {
        gateway.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    // Android makes the service anew for each bind after the last unbind and hands onBind the bind's intent
    private void fetch(ItemListActivity main, String api) throws Exception {
        Intent intent = new Intent(main, UploadCuraSoftService.class).putExtra("CuraSoft_API_NAME", api);
        UploadCuraSoftService service = Robolectric.buildService(UploadCuraSoftService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, UploadCuraSoftService.class), service.onBind(intent));
        main.bindUploadService(api);
        shadowOf(Looper.getMainLooper()).idle();
        service.uploadThread2.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tokenThenPatientListOfTheNurseGroup() throws Exception {
        BluetoothHelper.putPreference(app, "USER_ACCOUNT", "nurse.cho");
        BluetoothHelper.putPreference(app, "USER_PASSWORD", "cho-pass-3");
        ItemListActivity main = Robolectric.buildActivity(ItemListActivity.class).setup().get();

        fetch(main, "/auth/v3/app");
        String token = BluetoothHelper.readPreference(app, "CURASOFT_TOKEN");
        assertTrue(token.length() > 0);
        fetch(main, "/web/v3/rest/Patient");

        JSONArray patients = new JSONArray(BluetoothHelper.readPreference(app, "CURASOFT_PATIENTS"));
        assertEquals(2, patients.length());
        assertEquals("P2001", patients.getJSONObject(0).getString("id"));
        assertEquals("Eva", patients.getJSONObject(1).getString("vorname"));
        assertEquals(false, UploadRecordService.serviceBound);
    }
}
