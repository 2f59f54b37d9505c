/*
 * Each test calls send, which builds a QueryData XML body, wraps it with
 * SoapRequest.buildEnvelope, and runs a WebServiceTask to the end against a gateway started by
 * GatewayStandIn on a local port written into TELEHEALTH_URL. The main looper is then idled so the
 * listener runs. The listener leaves a label naming the callback that ran in callback and the
 * parsed JsonRecord in reply. Assertions read the status code from reply.title, the gateway
 * message from reply.text and the returned fields from reply.json.
 */
package app.net.soap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import app.upload.listener.RecordListener;
import app.upload.model.JsonRecord;
import app.util.BluetoothHelper;
import gateway.GatewayStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Nurse login (Q0009) and patient lookup (Q0002) through SoapRequest and WebServiceTask against the gateway stand-in.
@RunWith(RobolectricTestRunner.class)
public class WebServiceTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;
    private String callback;
    private JsonRecord reply;

    @Before
    public void startGateway() throws Exception {
        gateway = GatewayStandIn.start();
        BluetoothHelper.putPreference(context, "TELEHEALTH_URL",
                "http://127.0.0.1:" + gateway.httpPort() + "/DeliverData/GatewayAPI.aspx");
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    // Sends the query as LoginDialogFragment / DetailMeasureFragment build it and waits for the listener call.
    private void send(String code, String account, String password, String qCase) throws Exception {
        // Account and password are HTML-escaped before they go into the XML. A null qCase leaves
        // out the QCase element, while an empty string sends an empty one; the patient-list test
        // uses this to ask for the whole group.
        String data = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><QueryData><Account>%s</Account>"
                + "<Password>%s</Password>%s</QueryData>", TextUtils.htmlEncode(account), TextUtils.htmlEncode(password),
                qCase == null ? "" : "<QCase>" + qCase + "</QCase>");
        String body = new SoapRequest("example_account", "PLACEHOLDER_PASSWORD_DEFAULT", code, data, false, false)
                .buildEnvelope();
        WebServiceTask task = new WebServiceTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange", code, body,
                new CallbackHolder(context, listener), false, false);
        // execute runs the request in the background, and get blocks until it has finished.
        task.execute();
        task.get();
        // Results reach the listener through the main looper. Until it is idled, callback and
        // reply still hold their earlier values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each method writes a fixed label to callback, so a test can see which of the six methods ran
     * last; the two record methods also keep the JsonRecord.
     */
    private final RecordListener listener = new RecordListener() {
        public void onUploadStarted() { callback = "unknown error"; }
        public void onUploadFinished() { callback = "connection timeout"; }
        public void onUploadCancelled() { callback = "xml parse error"; }
        public void onProgressChanged(int code) { callback = "response code " + code; }
        public void onRecordUploaded(JsonRecord record) { callback = "Q0009"; reply = record; }
        public void onRecordFailed(JsonRecord record) { callback = "Q0002"; reply = record; }
    };

    @Test
    public void loginWithGoodAccountGivesGroupAndNurseId() throws Exception {
        send("Q0009", "nurse.ana", "ana-pass-1", null);
        // A successful login arrives through onRecordUploaded with title "00", and json carries
        // the account type, group id and nurse id.
        assertEquals("Q0009", callback);
        assertEquals("00", reply.title);
        assertEquals("D", reply.json.getString("AcctType"));
        assertEquals("G100", reply.json.getString("AcctGID"));
        assertEquals("N1001", reply.json.getString("AcctPID"));
    }

    @Test
    public void loginWithWrongPasswordGivesTheGatewayMessage() throws Exception {
        send("Q0009", "nurse.ana", "wrong", null);
        // A rejected login still produces a record, with title "01" and the gateway's message in
        // text.
        assertEquals("01", reply.title);
        assertEquals("Wrong account or password.", reply.text);
    }

    @Test
    public void lookupOfAnExistingPatientGivesItsDetails() throws Exception {
        send("Q0002", "nurse.ana", "ana-pass-1", "<AvatarFlag>T</AvatarFlag><PID>P1002</PID>");
        // The lookup result arrives through onRecordFailed, whose label is "Q0002".
        assertEquals("Q0002", callback);
        JSONObject patient = reply.json.getJSONObject("CaseData");
        assertEquals("P1002", patient.getString("PID"));
        assertEquals("Bruno Costa", patient.getString("PName"));
        assertEquals("0", patient.getString("PSex"));
        assertEquals("", patient.getString("PAvatar"));
    }

    @Test
    public void lookupOfAnUnknownPatientOrOneOfAnotherGroupGivesTheMessage() throws Exception {
        send("Q0002", "nurse.ana", "ana-pass-1", "<AvatarFlag>T</AvatarFlag><PID>P9999</PID>");
        assertEquals("02", reply.title);
        assertEquals("No patient with ID P9999 in your group.", reply.text);
        // P2001 exists but belongs to the other nurse's group, and it is refused with the same
        // code "02".
        send("Q0002", "nurse.ana", "ana-pass-1", "<AvatarFlag>T</AvatarFlag><PID>P2001</PID>");
        assertEquals("02", reply.title);
    }

    @Test
    public void patientListHoldsTheNurseGroupOnly() throws Exception {
        // An empty QCase asks for the whole list, which comes back as an array in CaseData.
        send("Q0002", "nurse.cho", "cho-pass-3", "");
        assertEquals("00", reply.title);
        JSONArray patients = reply.json.getJSONArray("CaseData");
        assertEquals(2, patients.length());
        assertEquals("P2001", patients.getJSONObject(0).getString("PID"));
        assertEquals("P2002", patients.getJSONObject(1).getString("PID"));
    }

    @Test
    public void noGatewayReportsAConnectionTimeout() throws Exception {
        // With the gateway stopped the request cannot connect. The test expects onUploadFinished,
        // whose label is "connection timeout".
        gateway.stop();
        send("Q0009", "nurse.ana", "ana-pass-1", null);
        assertEquals("connection timeout", callback);
    }
}
