package app.net.soap;

import app.util.BluetoothHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.net.tls.HttpClientFactory;
import app.net.tls.LegacyTlsSocketFactory;
import app.net.tls.XmlToJsonParser;
import com.cyrobex.tdlink.cs.service.TeleHealthService;
import app.upload.model.JsonRecord;
import app.util.ValueHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

//POST a SOAP request, unpack the DataInterchangeResult payload of the response and parse it into a JSONObject.
//Form:
// 1. Request: DataInterchange operation (auth username, password, command type, data)
// 2. Response: JSONObject
public class WebServiceTask extends AsyncTask<String, Integer, String> {

    // Where we POST to.
    public final String url;
    // Which gateway operation we want.
    public final String operation;
    // Which query code this is (Q0002, for example).
    public final String queryCode;
    // The outgoing request body.
    public final String requestBody;
    // What sort of request we're sending.
    public final String requestType;
    // Class that saves context and listener
    public final CallbackHolder callbacks;
    // Where we store the parsed result.
    public Object result;

    public WebServiceTask(Context context, String requestType, String op, String queryCode,
                          String xml, CallbackHolder holder, boolean isQuery, boolean isWriteObject) {
        super();
        //check if url include "/DeliverData" at end, remove first
        String endpointUrl = BluetoothHelper.getPreference(context, "TELEHEALTH_URL", "").toString();
        if (endpointUrl.contains("/DeliverData"))
            endpointUrl = endpointUrl.substring(0, endpointUrl.indexOf("/DeliverData"));
        this.requestType = requestType;
        this.queryCode = queryCode;
        requestBody = xml;
        operation = op;
        url = ValueHelper.concatStrings(endpointUrl, "/WebService/WS_DataInterchangeService.asmx");
        callbacks = holder;
    }

    @Override
    public String doInBackground(String... params) {
        try {
            URL urlObj = new URL(url);
            String protocol = urlObj.getProtocol();

            // Only an "https" scheme, in any case, goes through HttpsURLConnection, and every
            // other scheme goes through the Apache client. Any exception, a malformed URL
            // included, is reported as ERROR_CONNECTION_TIMEOUT.
            if (protocol.toLowerCase(Locale.US).equals("https")) {
                // POST via urlconnection
                return postUrlConnection(true);
            }
            else {
                //POST via the Apache HTTP client
                return postHttpClient();
            }

        } catch (Exception e) {
            Log.e("CallWebService", "doInBackground error: " + e);
            //return result as error connection timeout
            String error = "Error:" + "ERROR_CONNECTION_TIMEOUT";
            result = error;
            return error;
        }
    }

    /**
     * Reads the result field rather than str, since result holds the parsed JSONObject while str
     * is only its string form. Errors come as "Error:<KIND>[:<detail>]" and go to the matching
     * listener method.
     */
    @Override
    public void onPostExecute(String str) {
        if (callbacks != null) {
            String requestCode = requestType;
            String queryCodeValue = queryCode;
            Object tempResult = result;

            //check xml return result from server, if include error
            boolean handled = false;
            // Only String results can start with "Error:", because a JSONObject's string form
            // begins with "{".
            if (tempResult != null && tempResult.toString().startsWith("Error:")) {
                String error = tempResult.toString();
                if (error.startsWith("Error:")) {
                    // For example, "Error:ERROR_RESPONSE_CODE:500" splits into ["Error",
                    // "ERROR_RESPONSE_CODE", "500"]. If the third part is not an integer, the
                    // default listener method is called instead.
                    String[] errorArray = error.split(":");
                    switch(errorArray[1]){
                        case "ERROR_RESPONSE_CODE":
                            try {
                                callbacks.listener.onProgressChanged(Integer.parseInt(errorArray[2]));
                            } catch (NumberFormatException e) {
                                callbacks.listener.onUploadStarted();
                            }
                            break;
                        case "ERROR_CONNECTION_TIMEOUT":
                            callbacks.listener.onUploadFinished();
                            break;
                        case "ERROR_XML_PARSE":
                            callbacks.listener.onUploadCancelled();
                            break;
                        default:
                            callbacks.listener.onUploadStarted();
                    }

                    handled = true;
                }
            }

            if(!handled) {
                //only data interchange requests deliver a result
                if (requestCode.equals("ID_DATA_INTER_CHANGE") && callbacks.listener != null) {
                    //get data
                    JSONObject json = (JSONObject) tempResult;

                    //analyze json data
                    JsonRecord jsonRecord = new JsonRecord();
                    try {
                        JSONObject jsonObjectResult = new JSONObject();
                        // A query code that starts with neither "Q" nor "A" leaves the empty
                        // object, so the record keeps its defaults. On a JSONException, fields
                        // filled so far are kept and the record is still delivered.
                        if (queryCodeValue.startsWith("Q"))
                            jsonObjectResult = json.getJSONObject("QueryResult");
                        else if (queryCodeValue.startsWith("A"))
                            jsonObjectResult = json.getJSONObject("AddNewResult");
                        if (jsonObjectResult.has("ReCode")) {
                            jsonRecord.title = jsonObjectResult.getString("ReCode");
                        }
                        if (jsonObjectResult.has("ReMsg")) {
                            jsonRecord.text = jsonObjectResult.getString("ReMsg");
                        }
                        if (jsonObjectResult.has("ReData")) {
                            jsonRecord.json = jsonObjectResult.getJSONObject("ReData");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //check query code
                    switch (queryCodeValue) {
                        case "Q0002":
                            callbacks.listener.onRecordFailed(jsonRecord);
                            break;
                        case "Q0009":
                            callbacks.listener.onRecordUploaded(jsonRecord);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // no progress is reported
    }

    /**
     * The operation goes in the query string and requestBody is the entity. Returns the JSON
     * string or an "Error:" string, and result is set to match.
     */
    public String postHttpClient() throws IOException {
        BasicHttpParams httpParameters = new BasicHttpParams();

        // The connection must open within 30 s, and each read may wait up to 10 s.
        int timeoutConnection = 30000;
        int timeoutSocket = 10000;

        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpPost httppost = new HttpPost(url + "?op=" + operation);
        AbstractHttpEntity se = new ByteArrayEntity(requestBody.getBytes());
        se.setContentType("application/soap+xml; charset=utf-8");
        httppost.setEntity(se);

        org.apache.http.client.HttpClient client = HttpClientFactory.createClient(httpParameters);

        HttpResponse httpResponse;

        //do a post execute and receive response
        try {
            httpResponse = client.execute(httppost);
        } catch (Exception e) {
            Log.e("CallWebService", "doInBackgroundByHttp error connection timeout: " + e);
            //return result as error connection timeout
            String error = "Error:" + "ERROR_CONNECTION_TIMEOUT";
            result = error;

            return error;
        }


        //Analyze response content
        //Empty response content return Error Code, check content first
        String content = "";
        try {
            // Only a body that declares 1 to 4 bytes is read here, as short status text for
            // parseResponse. An unknown length (-1) or a longer body leaves content empty.
            httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
            if (httpResponse.getEntity().getContentLength() > 0
                    && httpResponse.getEntity().getContentLength() <= 4) {
                BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());
                ByteArrayBuffer baf = new ByteArrayBuffer(4);
                int current = 0;
                while ((current = bis.read()) != -1) { // Use -1 to compare
                    baf.append((byte)current);
                }

                /* Convert to String and use it here. */
                content = new String(baf.toByteArray());
            }
        } catch (Exception e) {
            Log.e("CallWebService", "doInBackgroundByHttp error connection timeout: " + e);
            //return result as error connection timeout
            String error = "Error:" + "ERROR_CONNECTION_TIMEOUT";
            result = error;

            return error;
        }

        String resultData = EntityUtils.toString(httpResponse.getEntity());

        //analyze result
        int site = httpResponse.getStatusLine().getStatusCode();
        return parseResponse(site, content, resultData);
    }

    public String postUrlConnection(boolean allowDowngrade)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        URL httpUrl = new URL(url + "?op=" + operation);
        SSLSocketFactory sslSocketFactory = new LegacyTlsSocketFactory();
        // This replaces the process-wide default for every HttpsURLConnection opened afterwards,
        // not just this one. The host verifier is set on this connection alone, below.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

        HttpURLConnection httpConnection = null;
        // When true, this connection alone gets a TLSv1.2 context with default key and trust
        // managers, replacing LegacyTlsSocketFactory.
        if (allowDowngrade) {
            //use a TLSv1.2 context for this connection
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, new SecureRandom());
            httpConnection = ((HttpsURLConnection) httpUrl.openConnection());
            ((HttpsURLConnection) httpConnection).setSSLSocketFactory(sslContext.getSocketFactory());
        } else {
            httpConnection = ((HttpsURLConnection) httpUrl.openConnection());
        }
        ((HttpsURLConnection) httpConnection).setHostnameVerifier(new TrustedHostVerifier(this));
        // Allow Inputs & Outputs
        httpConnection.setDoInput(true);
        httpConnection.setDoOutput(true);
        httpConnection.setUseCaches(false);
        // Enable POST method
        // Content-Type: application/soap+xml (SOAP 1.2)
        httpConnection.setRequestProperty("Connection", "Keep-Alive");
        httpConnection.setRequestProperty("Cache-Control", "no-cache");
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        // The connection must open within 30 s, and each read may wait up to 5 s.
        httpConnection.setConnectTimeout(30000);
        httpConnection.setReadTimeout(5000);

        //Write to output stream
        DataOutputStream requestWriter = new DataOutputStream(httpConnection.getOutputStream());
        requestWriter.write(requestBody.getBytes(StandardCharsets.UTF_8));
        requestWriter.flush();
        requestWriter.close();

        //Read response string
        InputStream inputStream = new BufferedInputStream(httpConnection.getInputStream());
        BufferedReader responseReader =
                new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8.name()));
        StringBuilder responseBuilder = new StringBuilder();
        // Lines are joined with the platform separator, with none after the last line, so a
        // one-line body "OK" stays "OK".
        String inputString = System.getProperty("line.separator");
        String line;
        while ((line = responseReader.readLine()) != null) {
            responseBuilder.append(line);
            responseBuilder.append(inputString);
        }
        responseReader.close();
        if (responseBuilder.length() > 0)
            responseBuilder.setLength(responseBuilder.length() - inputString.length());
        String content = responseBuilder.toString();
        inputStream.close();
        // For a status of 400 or above, getInputStream has already thrown an IOException, which
        // doInBackground reports as ERROR_CONNECTION_TIMEOUT.
        int site = httpConnection.getResponseCode();
        httpConnection.disconnect();

        //Analyze response content
        //Empty response content return Error Code, check content first
        String checkContent;
        // Applies the same 1-to-4 character rule as the HTTP path; the full text is still passed
        // on for parsing.
        if (content.length() > 0 && content.length() <= 4)
            checkContent = content;
        else
            checkContent = "";
        return parseResponse(site, checkContent, content);
    }

    /**
     * Success is decided by isUploadSuccess from the status and the short body. The response is
     * parsed twice: the text of the first DataInterchangeResult element is itself an XML document,
     * which is parsed again and converted to JSON.
     */
    public final String parseResponse(int site, String checkContent, String response) {
        String resultData;
        //analyze result
        if (TeleHealthService.isUploadSuccessful(site, checkContent)) {
            try {
                //analyze data
                //use DocumentBuilder get XML element
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPE declarations where the parser supports it, to keep out external entities
                try {
                    // This is set before newDocumentBuilder, so it covers both parses below.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                InputSource inputSource = new InputSource();
                Document document;
                inputSource.setCharacterStream(new StringReader(response));
                document = documentBuilder.parse(inputSource);

                //get interest data
                org.w3c.dom.Node node = document.getElementsByTagName("DataInterchangeResult").item(0);
                // If the element is missing or empty, node or its child is null; the resulting
                // NullPointerException is caught below as ERROR_XML_PARSE.
                String jsonString = node.getChildNodes().item(0).getNodeValue();
                // The same InputSource is reused; only its character stream is replaced.
                inputSource.setCharacterStream(new StringReader(jsonString));
                document = documentBuilder.parse(inputSource);
                Element elem = document.getDocumentElement();
                //parse xml into json
                ArrayList<Element> elemList = new ArrayList<>();
                XmlToJsonParser xmlToJSONParser = new XmlToJsonParser();
                JSONObject jsonObj = new JSONObject();
                elemList = new ArrayList<Element>();
                xmlToJSONParser.parseNode(jsonObj, elem, elemList);
                result = jsonObj;
                resultData = result.toString();

                Log.e("1111", "resultData=" + resultData);
            } catch (Exception e) {
                String error = "Error:" + "ERROR_XML_PARSE";
                Log.e("CallWebService", "postDoInBackground error xml parse: " + e);
                result = error;
                return error;
            }
        } else {
            String error;
            // Short body text takes precedence over the status code as the detail; an empty body
            // gives, for example, "Error:ERROR_RESPONSE_CODE:500".
            if (checkContent.length() > 0)
                error = "Error:ERROR_RESPONSE_CODE:" + checkContent;
            else
                error = "Error:ERROR_RESPONSE_CODE:" + site;
            result = error;
            return error;
        }

        return resultData;
    }
}
