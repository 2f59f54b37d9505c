package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.db.dao.MedicalRecordDao;
import app.db.dao.SystemUrlDao;
import app.net.tls.TeleHealthDbHelper;
import app.util.BluetoothHelper;
import gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadRecordServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;
    private String url;
    private SQLiteDatabase db;
    private MedicalRecordDao dao;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayStandIn.start();
        TeleHealthDbHelper.instance = null;
        db = TeleHealthDbHelper.getInstance(context).getWritableDatabase();
        dao = new MedicalRecordDao(db);
        url = "http://127.0.0.1:" + gateway.httpPort() + "/DeliverData/GatewayAPI.aspx";
        BluetoothHelper.putPreference(context, "TELEHEALTH_URL", url);
    }

    @After
    public void tearDown() {
        gateway.stop();
        TeleHealthDbHelper.instance.close();
    }

    // A row as the measure tab saves it, with one measurement kind filled in
    private long saveRecord(String patientId, String kind, double value) {
        HashMap<String, Object> row = new HashMap<>();
        for (String k : new String[]{"bp", "bg", "ws", "tm", "po", "ketone", "hct", "hb", "chol", "ua"}) {
            row.put(k + "_datetime", 1700000000000L);
            row.put(k + "_device_id", "0");
            row.put(k + "_device_type", "MANUAL");
        }
        for (String k : new String[]{"bp", "bg", "ws", "tm", "po"}) {
            row.put(k + "_mtype", 0);
        }
        row.put("m_datetime", 1700000000000L);
        row.put("nurse_id", "N1001");
        row.put("patient_id", patientId);
        row.put("height", 0.0);
        row.put("resp_rate", 0);
        row.put(kind + "_value_1", value);
        row.put("meter_profile_id", 0);
        return dao.insert(row);
    }

    // What UploadFragment does once bound: start the upload; then the thread ends and the UI handler takes its messages
    private List<String> upload() throws Exception {
        List<String> actions = new ArrayList<>();
        UploadRecordService service = Robolectric.setupService(UploadRecordService.class);
        service.startUpload();
        service.uploadThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private int status(long id) {
        Cursor cursor = db.rawQuery("SELECT rec_status FROM all_medical_record WHERE _id = ?",
                new String[]{String.valueOf(id)});
        int status = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return status;
    }

    @Test
    public void pendingRecordsUploadAndAreMarkedUploaded() throws Exception {
        long bp = saveRecord("P1001", "bp", 121);
        long bg = saveRecord("P1002", "bg", 104);

        assertTrue(upload().contains("com.cyrobex.tdlink.cs.UPLOAD_DONE"));

        List<Map<String, String>> held = gateway.records();
        assertEquals(2, held.size());
        assertEquals("P1001", held.get(0).get("PatientID"));
        assertEquals("2", held.get(0).get("DataType"));
        assertEquals("121.0", held.get(0).get("Value1"));
        assertEquals("P1002", held.get(1).get("PatientID"));
        assertEquals("1", held.get(1).get("DataType"));
        assertEquals(1, status(bp));
        assertEquals(1, status(bg));
        assertEquals(context.getString(R.string.upload_message_upload_successful), UploadRecordService.lastMessage);
    }

    @Test
    public void deleteAfterUploadRemovesTheUploadedRows() throws Exception {
        BluetoothHelper.putPreference(context, "DEL_AFTER_UPLOAD", "0");
        long bp = saveRecord("P1001", "bp", 130);
        long bg = saveRecord("P1002", "bg", 98);

        upload();

        assertEquals(2, gateway.records().size());
        assertEquals(-1, status(bp));
        assertEquals(-1, status(bg));
    }

    @Test
    public void patientOutsideTheGroupStaysPendingWithTheGroupError() throws Exception {
        long id = saveRecord("P2001", "bp", 125);

        assertTrue(upload().contains("com.cyrobex.tdlink.cs.UPLOAD_EXCEPTION"));

        assertEquals(0, gateway.records().size());
        assertEquals(0, status(id));
        assertEquals(context.getString(R.string.group_id_error), UploadRecordService.lastMessage);
    }

    @Test
    public void noGatewayUrlEndsInTheParameterError() throws Exception {
        BluetoothHelper.putPreference(context, "TELEHEALTH_URL", "");
        long id = saveRecord("P1001", "bp", 121);

        assertTrue(upload().contains("com.cyrobex.tdlink.cs.UPLOAD_PARAMS_ERROR"));

        assertEquals(0, status(id));
        assertEquals(context.getString(R.string.upload_message_url_error), UploadRecordService.lastMessage);
    }

    @Test
    public void siteWithEncryptionSendsItsRecordsUnderTheSiteKey() throws Exception {
        HashMap<String, Object> site = new HashMap<>();
        site.put("site_name", "stand-in");
        site.put("url", url);
        site.put("encryption", 1);
        site.put("encryption_key", gateway.aesKey());
        SystemUrlDao sites = new SystemUrlDao(db);
        sites.insert(site);
        long id = saveRecord("P1001", "bg", 110);

        upload();

        assertEquals("110.0", gateway.records().get(0).get("Value1"));
        assertEquals(1, status(id));

        // Under another key the gateway can't read what is sent
        site.put("encryption_key", new byte[16]);
        HashMap<String, String> where = new HashMap<>();
        where.put("site_name", "stand-in");
        sites.update(site, where);
        saveRecord("P1001", "bg", 120);
        upload();
        assertEquals(1, gateway.records().size());
    }
}
