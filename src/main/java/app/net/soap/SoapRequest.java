/*
 * Builds a SOAP 1.2 request envelope for the DataInterchange operation, with the username and
 * password in a header and the command and data in the body. The constructor stores the values,
 * and buildEnvelope escapes each one and fills the template's six placeholders in order.
 */
package app.net.soap;

public class SoapRequest {
    public String username;
    public String password;
    public String command;
    public String data;
    public boolean isQuery;
    public boolean isAddNew;

    public SoapRequest(String username, String password, String command, String data, boolean isQuery, boolean isAddNew) {
        this.username = username;
        this.password = password;
        this.command = command;
        this.data = data;
        this.isQuery = isQuery;
        this.isAddNew = isAddNew;
    }

    //create request xml string base on previous inputs
    public String buildEnvelope() {

        //form text buffer for content
        StringBuilder tempBuffer = new StringBuilder();
        tempBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        tempBuffer.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n");
        tempBuffer.append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n");
        tempBuffer.append("<soap12:Header>\n");
        // The placeholders here and below are filled by position: header namespace, username,
        // password, body namespace, command, data.
        tempBuffer.append("<sValidationSoapHeader xmlns=\"%s\">\n");
        tempBuffer.append("<Username>%s</Username>\n");
        tempBuffer.append("<Password>%s</Password>\n");
        tempBuffer.append("</sValidationSoapHeader>\n");
        tempBuffer.append("</soap12:Header>\n");
        tempBuffer.append("<soap12:Body>\n");
        tempBuffer.append("<DataInterchange xmlns=\"%s\">\n");
        tempBuffer.append("<iCMDType>%s</iCMDType>\n");
        // The data sits in a CDATA section, so only its end marker needs handling, not markup
        // characters.
        tempBuffer.append("<iData><![CDATA[%s]]></iData>\n");
        tempBuffer.append("</DataInterchange>\n");
        tempBuffer.append("</soap12:Body>\n");
        tempBuffer.append("</soap12:Envelope>");

        String xmlData = "http://www.healthgateway.example/";
        String xmlNameSpace = "http://www.healthgateway.example/";

        // escape the inserted values so they cannot alter the envelope
        String safeUsername = escapeXml(username);
        String safePassword = escapeXml(password);
        String safeCommand = escapeXml(command);
        String safeData = escapeCData(data);

        // The values are passed as format arguments, so a percent sign inside them is copied as it
        // is and not read as a format marker.
        String content = String.format(tempBuffer.toString(), xmlData, safeUsername, safePassword, xmlNameSpace, safeCommand, safeData);

        if (isQuery) {
            content = String.format(tempBuffer.toString(), xmlData, safeUsername, safePassword, xmlNameSpace, safeCommand, safeData);
        } else if (isAddNew) {
            content = String.format(tempBuffer.toString(), xmlData, safeUsername, safePassword, xmlNameSpace, safeCommand, safeData);
        }

        return content;
    }

    // Escapes text for use as XML element content
    private static String escapeXml(String text) {
        // A null value is returned as null, which String.format then writes as the text null.
        if (text == null) return null;
        // The ampersand is replaced first, because replacing it later would turn &lt; into
        // &amp;lt;. For example, a<b becomes a&lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Splits any CDATA end marker so the text stays inside the CDATA section
    private static String escapeCData(String text) {
        if (text == null) return null;
        // For example, x]]>y becomes x]]]]><![CDATA[>y: the section closes after ]] and a new one
        // opens before >, so the parser still reads x]]>y.
        return text.replace("]]>", "]]]]><![CDATA[>");
    }
}
