package com.cyrobex.tdlink.cs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import app.net.tls.TeleHealthDbHelper;
import com.cyrobex.tdlink.cs.constant.DbConst;
import app.telehealth.upload.ConfigStore;
import app.telehealth.upload.MedicalRecordStore;

import gateway.GatewayStandIn;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test host: Robolectric hands a bound client a null binder unless told which service answers, so the app's
 * own services are created for real and their binders handed to bindService, as Android does. Each test gets a
 * new application whose database the last one closed, so the app's static store singletons start anew too.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void bindRealServices() {
        TeleHealthDbHelper.instance = null;
        MedicalRecordStore.instance = null;
        ConfigStore.sInstance = null;
        bind(MonitorMeterConnectionService.class);
        bind(ImportMeterRecordService.class);
        bind(UploadRecordService.class);
        bind(UploadCuraSoftService.class);
    }

    private static void bind(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /**
     * The item list's Bluetooth monitor threads end only with sIsActive, which no test's screen clears; one left
     * running posts to its handler, and Robolectric runs that message while it sets up the next test, before the
     * application exists. Tests that open the item list end them with the test.
     */
    public static void endMonitorThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ItemListActivity.BluetoothMonitorThread) {
                thread.interrupt();
                thread.join();
            }
        }
    }

    /**
     * The CuraSoft site is HTTPS-only with a host allow-list: its host name maps to 127.0.0.1 in the test JVM's
     * hosts file (-Djdk.net.hosts.file) and the stand-in's certificate is trusted. Returns that host name.
     */
    public static String mapCuraSoftHost(GatewayStandIn gateway) throws IOException {
        String host = new URL(DbConst.TELE_HEALTH_URLS[18]).getHost();
        Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")),
                ("127.0.0.1 localhost\n127.0.0.1 " + host + "\n").getBytes(StandardCharsets.US_ASCII));
        System.setProperty("javax.net.ssl.trustStore", gateway.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return host;
    }

    /**
     * An all_medical_record row as the measure tab saves a manual entry, before its values: every kind's time,
     * device id and type, nurse and patient. Callers add the values they need.
     */
    public static HashMap<String, Object> manualRow(String nurseId, String patientId, long time) {
        HashMap<String, Object> row = new HashMap<>();
        for (String kind : new String[]{"bp", "bg", "ws", "tm", "po", "ketone", "hct", "hb", "chol", "ua"}) {
            row.put(kind + "_datetime", 1700000000000L);
            row.put(kind + "_device_id", "0");
            row.put(kind + "_device_type", "MANUAL");
        }
        for (String kind : new String[]{"bp", "bg", "ws", "tm", "po"}) {
            row.put(kind + "_mtype", 0);
        }
        row.put("m_datetime", time);
        row.put("nurse_id", nurseId);
        row.put("patient_id", patientId);
        row.put("meter_profile_id", 0);
        return row;
    }
}
