/*
 * Drives TelehealthRequester's token request against GatewayStandIn and checks how refusals
 * surface. sendRequest ends in an ErrorCodeException carrying the HTTP status, or -1 when the
 * address gives no answer. Before each test a gateway is started, its host name mapped and the
 * TELEHEALTH_URL preference written. After each test the gateway is stopped and the process-wide
 * trust store settings are removed. Replies that do arrive are collected through a main-looper
 * handler.
 */
package app.telehealth.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.exception.ErrorCodeException;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.AppHost;
import gateway.GatewayStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

// CuraSoft token refusal through TelehealthRequester against the stand-in's HTTPS side (the fetch through the screens
// is NurseLoginTest). The JVM maps the site's allowed host name to 127.0.0.1 through the file named by
// -Djdk.net.hosts.file, and trusts the stand-in's certificate through javax.net.ssl.trustStore.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TelehealthRequesterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();
    /**
     * Keeps only message 12's response text; any other message kind reaching this handler is
     * ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 12) replies.add(message.getData().getString("CURASOFT_RESPONSE_CONTENT"));
        }
    };
    private GatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        // mapCuraSoftHost has to run before the URL is built, because it rewrites the hosts file
        // and sets the trust store the HTTPS call depends on.
        gateway = GatewayStandIn.start();
        String host = AppHost.mapCuraSoftHost(gateway);
        BluetoothHelper.putPreference(context, "TELEHEALTH_URL", "https://" + host + ":" + gateway.httpsPort());
    }

    @After
    public void stopGateway() {
        gateway.stop();
        // The trust store properties are JVM-wide, so clearing them keeps the stopped gateway's
        // store from reaching later tests.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    /**
     * Sends one request with the current TELEHEALTH_URL, then idles the main looper so the handler
     * has run before the last reply is read. If no reply arrived, replies.get throws
     * IndexOutOfBoundsException. A refusal surfaces as an ErrorCodeException thrown out of this
     * method before any reply is read.
     */
    private String request(String path) {
        TelehealthRequester requester = new TelehealthRequester();
        requester.path = path;
        HashMap<String, Object> params = new HashMap<>();
        params.put("TELEHEALTH_URL", BluetoothHelper.getPreference(context, "TELEHEALTH_URL", ""));
        requester.sendRequest(params, handler, context);
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheGatewayLine() {
        BluetoothHelper.putPreference(context, "USER_ACCOUNT", "nurse.cho");
        BluetoothHelper.putPreference(context, "USER_PASSWORD", "wrong");
        try {
            request("/auth/v3/app");
            // Reaching this line means no exception was thrown, which fails the test.
            fail();
        } catch (ErrorCodeException e) {
            assertEquals(401, e.errorCode);
            assertEquals("Unauthorized(401)", e.getMessage());
        }
        // a plain http address gets no answer on this path, and is refused the same way
        BluetoothHelper.putPreference(context, "TELEHEALTH_URL", "http://127.0.0.1:" + gateway.httpPort());
        try {
            request("/auth/v3/app");
            fail();
        } catch (ErrorCodeException e) {
            // With no HTTP response there is no status to report, so the code is -1.
            assertEquals(-1, e.errorCode);
        }
    }
}
