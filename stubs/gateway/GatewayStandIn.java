// Stand-in for the telehealth gateway, a server that can't be had here. A JDK com.sun.net.httpserver server on
// 127.0.0.1 at free ports that answers from its own data file (stubs/gateway/gateway-data.txt) and keeps what it
// receives:
// - SOAP DataInterchange (POST .../WebService/WS_DataInterchangeService.asmx): checks the sValidationSoapHeader
//   credentials, parses iData, answers Q0009 (nurse login) and Q0002 (one patient by PID, or the nurse's group).
// - record upload (POST .../DeliverData/...): key=value lines, AES-128 decrypted when sent encrypted; answers
//   2000 (kept), 2002 (patient not in the group), 2003 (record already held) or a field error code.
// - CuraSoft REST (GET .../auth/v3/app with Basic auth issues a token; GET .../web/v3/rest/Patient lists that
//   token's group), on HTTP and on HTTPS with a certificate made at start by the JDK's keytool.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class GatewayStandIn {

    public static final String DATA_FILE = "stubs/gateway/gateway-data.txt";
    static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    // The HTTPS-only CuraSoft site's host, which tests map to 127.0.0.1; the certificate names it.
    static final String CURASOFT_HOST = "api.partner-f.example";

    final List<String[]> apps = new ArrayList<>();
    final List<String[]> nurses = new ArrayList<>();
    final List<String[]> patients = new ArrayList<>();
    final Set<String> dataTypes = new HashSet<>();
    String apiKey = "";
    byte[] aesKey;

    final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<>());
    final Set<String> recordKeys = Collections.synchronizedSet(new HashSet<>());

    HttpServer http;
    HttpsServer https;
    Path trustStore;

    /** Starts the stand-in with the data file at DATA_FILE (relative to the project directory). */
    public static GatewayStandIn start() throws Exception {
        return start(Paths.get(DATA_FILE));
    }

    public static GatewayStandIn start(Path dataFile) throws Exception {
        GatewayStandIn gateway = new GatewayStandIn();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\|", -1);
            switch (f[0]) {
                case "app": gateway.apps.add(f); break;
                case "apikey": gateway.apiKey = f[1]; break;
                case "aeskey": gateway.aesKey = hex(f[1]); break;
                case "datatypes": Collections.addAll(gateway.dataTypes, f[1].split(",")); break;
                case "nurse": gateway.nurses.add(f); break;
                case "patient": gateway.patients.add(f); break;
                default: throw new IllegalArgumentException("unknown row: " + line);
            }
        }
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        gateway.http = HttpServer.create(loopback, 0);
        gateway.http.createContext("/", gateway::handle);
        gateway.http.start();
        gateway.https = HttpsServer.create(loopback, 0);
        gateway.https.setHttpsConfigurator(new HttpsConfigurator(gateway.makeTls()));
        gateway.https.createContext("/", gateway::handle);
        gateway.https.start();
        return gateway;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** A PKCS12 store (password "stand-in") that holds the certificate the HTTPS side presents. */
    public Path trustStore() {
        return trustStore;
    }

    public byte[] aesKey() {
        return aesKey.clone();
    }

    /** The records the upload endpoint has kept, each as its key=value fields. */
    public List<Map<String, String>> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public static void main(String[] args) throws Exception {
        GatewayStandIn gateway = start(Paths.get(args.length > 0 ? args[0] : DATA_FILE));
        System.out.println("gateway stand-in: http://127.0.0.1:" + gateway.httpPort()
                + " https port " + gateway.httpsPort() + " trust store " + gateway.trustStore());
    }

    // A self-signed key pair made by keytool, and a trust store holding its certificate for the client side.
    SSLContext makeTls() throws Exception {
        Path dir = Files.createTempDirectory("gateway-stand-in");
        File keys = dir.resolve("keys.p12").toFile();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=gateway-stand-in", "-ext", "SAN=dns:gateway-stand-in,dns:" + CURASOFT_HOST, "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", new String(STORE_PASSWORD),
                "-keypass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
        byte[] output = keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + new String(output, StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("gateway", keyStore.getCertificate("gateway"));
        trustStore = dir.resolve("trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore.toFile())) {
            trusted.store(out, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.endsWith("/WebService/WS_DataInterchangeService.asmx") && exchange.getRequestMethod().equals("POST")) {
                soap(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.endsWith("/auth/v3/app") && exchange.getRequestMethod().equals("GET")) {
                curaSoftToken(exchange);
            } else if (path.endsWith("/web/v3/rest/Patient") && exchange.getRequestMethod().equals("GET")) {
                curaSoftPatients(exchange);
            } else if (path.contains("/DeliverData/") && exchange.getRequestMethod().equals("POST")) {
                upload(exchange, body);
            } else {
                reply(exchange, 404, "text/plain", "Not Found\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", (e + "\r\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // ---- SOAP DataInterchange ----

    void soap(HttpExchange exchange, String envelope) throws Exception {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!contentType.startsWith("application/soap+xml")) {
            reply(exchange, 415, "text/plain", "Unsupported Media Type\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        Document soap = parse(envelope, true);
        String result;
        if (!matches(apps, 1, text(soap, "Username"), 2, text(soap, "Password"))) {
            result = queryResult("97", "The gateway does not know this application account.", "");
        } else {
            Document query = parse(text(soap, "iData"), false);
            String command = text(soap, "iCMDType");
            String[] nurse = find(nurses, 1, text(query, "Account"), 2, text(query, "Password"));
            if (!command.equals("Q0009") && !command.equals("Q0002")) {
                result = queryResult("98", "Unknown command " + command + ".", "");
            } else if (nurse == null) {
                result = queryResult("01", "Wrong account or password.", "");
            } else if (command.equals("Q0009")) {
                result = queryResult("00", "", "<AcctType>" + esc(nurse[3]) + "</AcctType><AcctGID>" + esc(nurse[4])
                        + "</AcctGID><AcctPID>" + esc(nurse[5]) + "</AcctPID>");
            } else {
                String pid = text(query, "PID");
                StringBuilder cases = new StringBuilder();
                for (String[] patient : patients) {
                    if (patient[2].equals(nurse[4]) && (pid == null || patient[1].equalsIgnoreCase(pid))) {
                        cases.append("<CaseData><PID>").append(esc(patient[1])).append("</PID><PName>")
                                .append(esc(patient[3] + " " + patient[4])).append("</PName><PLName>")
                                .append(esc(patient[4])).append("</PLName><PSex>").append(esc(patient[5]))
                                .append("</PSex><PBirthday>").append(esc(patient[6]))
                                .append("</PBirthday><PAvatar></PAvatar><status>").append(esc(patient[7]))
                                .append("</status></CaseData>");
                    }
                }
                result = cases.length() == 0 && pid != null
                        ? queryResult("02", "No patient with ID " + pid + " in your group.", "")
                        : queryResult("00", "", cases.toString());
            }
        }
        String response = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                + "<DataInterchangeResponse xmlns=\"http://www.healthgateway.example/\"><DataInterchangeResult>"
                + esc(result) + "</DataInterchangeResult></DataInterchangeResponse></soap12:Body></soap12:Envelope>";
        reply(exchange, 200, "application/soap+xml; charset=utf-8", response.getBytes(StandardCharsets.UTF_8));
    }

    static String queryResult(String code, String message, String data) {
        return "<QueryResult><ReCode>" + code + "</ReCode><ReMsg>" + esc(message) + "</ReMsg>"
                + (data.isEmpty() ? "" : "<ReData>" + data + "</ReData>") + "</QueryResult>";
    }

    static Document parse(String xml, boolean namespaceAware) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    // The text of the first element with this local name, or null when there is none.
    static String text(Document document, String localName) {
        NodeList list = document.getElementsByTagNameNS("*", localName);
        if (list.getLength() == 0) list = document.getElementsByTagName(localName);
        return list.getLength() == 0 ? null : ((Element) list.item(0)).getTextContent();
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String[] find(List<String[]> rows, int i, String a, int j, String b) {
        for (String[] row : rows) {
            if (row[i].equals(a) && row[j].equals(b)) return row;
        }
        return null;
    }

    static boolean matches(List<String[]> rows, int i, String a, int j, String b) {
        return find(rows, i, a, j, b) != null;
    }

    // ---- CuraSoft REST ----

    void curaSoftToken(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String[] nurse = null;
        if (auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
                    .split(":", 2);
            nurse = pair.length == 2 ? find(nurses, 1, pair[0], 2, pair[1]) : null;
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-KEY")) || nurse == null) {
            reply(exchange, 401, "text/plain", "Unauthorized\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, nurse);
        reply(exchange, 200, "text/plain", (token + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    void curaSoftPatients(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String[] nurse = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (nurse == null) {
            reply(exchange, 401, "text/plain", "Unauthorized\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (String[] patient : patients) {
            if (!patient[2].equals(nurse[4])) continue;
            if (json.length() > 1) json.append(',');
            json.append("{\"id\":").append(quote(patient[1])).append(",\"vorname\":").append(quote(patient[3]))
                    .append(",\"name\":").append(quote(patient[4])).append(",\"bday\":").append(quote(patient[6]))
                    .append(",\"status\":").append(quote(patient[7])).append('}');
        }
        reply(exchange, 200, "application/json", json.append("]\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- record upload ----

    static final String[] REQUIRED = { "GatewayType", "GatewayID", "FunctionName", "GroupID", "PatientID",
            "OperatorID", "DeviceID", "DeviceType", "DataType", "Year", "Month", "Day", "Hour", "Minute", "Second",
            "Value1" };

    void upload(HttpExchange exchange, byte[] body) throws IOException {
        boolean encrypted = "aes-128".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("x-encryption"));
        String text = encrypted ? decrypt(body) : new String(body, StandardCharsets.US_ASCII);
        String code = text == null ? "4008" : store(text);
        byte[] answer = (code + "\r\n").getBytes(StandardCharsets.US_ASCII);
        reply(exchange, 200, "text/plain", encrypted ? aes(Cipher.ENCRYPT_MODE, pad(answer)) : answer);
    }

    String store(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) fields.put(line.substring(0, eq), line.substring(eq + 1));
        }
        for (String key : REQUIRED) {
            if (!fields.containsKey(key)) return "4007";
            if (fields.get(key).isEmpty() && !key.equals("GroupID")) return "4006";
        }
        if (!fields.get("FunctionName").equals("AddNewData")) return "4010";
        if (!dataTypes.contains(fields.get("DataType"))) return "4004";
        try {
            LocalDateTime.of(Integer.parseInt(fields.get("Year")), Integer.parseInt(fields.get("Month")),
                    Integer.parseInt(fields.get("Day")), Integer.parseInt(fields.get("Hour")),
                    Integer.parseInt(fields.get("Minute")), Integer.parseInt(fields.get("Second")));
        } catch (RuntimeException e) {
            return "2004";
        }
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().startsWith("Value")) continue;
            try {
                values.append(field.getKey()).append('=')
                        .append(Double.parseDouble(field.getValue().replace(',', '.'))).append(';');
            } catch (NumberFormatException e) {
                return "4005";
            }
        }
        String group = fields.get("GroupID");
        if (group.isEmpty()) {
            for (String[] nurse : nurses) {
                if (nurse[5].equals(fields.get("OperatorID"))) group = nurse[4];
            }
        }
        boolean mapped = false;
        for (String[] patient : patients) {
            mapped |= patient[1].equals(fields.get("PatientID")) && patient[2].equals(group);
        }
        if (!mapped) return "2002";
        String key = fields.get("PatientID") + "|" + fields.get("DataType") + "|" + fields.get("Year") + "-"
                + fields.get("Month") + "-" + fields.get("Day") + " " + fields.get("Hour") + ":"
                + fields.get("Minute") + ":" + fields.get("Second") + "|" + values;
        if (!recordKeys.add(key)) return "2003";
        records.add(fields);
        return "2000";
    }

    // AES/ECB/NoPadding over ASCII zero-padded to 16 bytes, trailing zero bytes dropped (the app's AES128Utils scheme).
    String decrypt(byte[] body) {
        try {
            byte[] plain = aes(Cipher.DECRYPT_MODE, body);
            int end = plain.length;
            while (end > 0 && plain[end - 1] == 0) end--;
            for (int i = 0; i < end; i++) {
                if (plain[i] != '\r' && plain[i] != '\n' && (plain[i] < 0x20 || plain[i] > 0x7e)) return null;
            }
            return new String(plain, 0, end, StandardCharsets.US_ASCII);
        } catch (RuntimeException e) {
            return null;
        }
    }

    byte[] aes(int mode, byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] pad(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes, 0, bytes.length);
        while (out.size() % 16 != 0) out.write(0);
        return out.toByteArray();
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
