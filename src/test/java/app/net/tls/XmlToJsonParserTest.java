/*
 * Checks that XmlToJsonParser turns a server reply document into nested JSON. Each test builds a
 * DOM from a string, lets parseNode fill a JSONObject under the root element's name, and reads
 * plain fields, nested objects and arrays back out of it.
 */
package app.net.tls;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class XmlToJsonParserTest {

    /**
     * Parses the string with the platform DOM builder and hands parseNode an empty object, the
     * root element and an empty list. It returns only the entry stored under the root's tag, so
     * callers see the root's children directly.
     */
    private static JSONObject parse(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        JSONObject json = new JSONObject();
        new XmlToJsonParser().parseNode(json, root, new ArrayList<>());
        return json.getJSONObject(root.getNodeName());
    }

    @Test
    public void loginReplyGivesCodeMessageAndData() throws Exception {
        JSONObject result = parse("<QueryResult><ReCode>00</ReCode><ReMsg></ReMsg><ReData>"
                + "<AcctType>D</AcctType><AcctGID>G1</AcctGID><AcctPID>N7</AcctPID></ReData></QueryResult>");
        assertEquals("00", result.getString("ReCode"));
        // An empty element still yields its key, with an empty string as the value.
        assertEquals("", result.getString("ReMsg"));
        JSONObject data = result.getJSONObject("ReData");
        assertEquals("D", data.getString("AcctType"));
        assertEquals("G1", data.getString("AcctGID"));
        assertEquals("N7", data.getString("AcctPID"));
    }

    @Test
    public void repeatedCaseDataBecomesAnArrayAndItsAttributeThePid() throws Exception {
        JSONObject data = parse("<QueryResult><ReCode>00</ReCode><ReData>"
                + "<CaseData id=\"P1\"><PAcct>a1</PAcct><PLName>Lee</PLName></CaseData>"
                + "<CaseData id=\"P2\"><PAcct>a2</PAcct><PLName>Wu</PLName></CaseData>"
                + "</ReData></QueryResult>").getJSONObject("ReData");
        // Two sibling CaseData elements collapse into one array in document order. Each element's
        // id attribute comes back under the key PID, beside its child fields.
        assertEquals(2, data.getJSONArray("CaseData").length());
        assertEquals("P1", data.getJSONArray("CaseData").getJSONObject(0).getString("PID"));
        assertEquals("Wu", data.getJSONArray("CaseData").getJSONObject(1).getString("PLName"));
        assertEquals("P2", data.getJSONArray("CaseData").getJSONObject(1).getString("PID"));
    }
}
