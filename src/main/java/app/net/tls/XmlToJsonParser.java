/*
 * Converts a DOM subtree into nested JSON by recursing through parseNode, pairing CaseData
 * attributes with PAcct fields on the way. The arrayList argument is shared by every recursive
 * call: CaseData elements queue their first attribute value there, and the next PAcct leaf
 * consumes one entry as PID.
 */
package app.net.tls;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlToJsonParser {

    public void parseNode(JSONObject parentJson, Node node, ArrayList arrayList) {
        NodeList nodeList = node.getChildNodes();
        try {
                // With more than one child, whitespace text nodes count too, and every child is
                // parsed into the same object.
                if (nodeList.getLength() > 1) {
                    JSONObject child = new JSONObject();
                    for(int i=0;i<nodeList.getLength();i++){
                        Node  childNode=nodeList.item(i);
                            // Collect the first attribute value of CaseData elements.
                            if(childNode.hasAttributes()){
                                if(childNode.getNodeName().equals("CaseData")) {
                                    arrayList.add(childNode.getAttributes().item(0).getNodeValue());
                                }
                            }
                        parseNode(child, childNode,arrayList);
                        Log.e("1111","parse="+childNode.getNodeName());
                        Log.e("1111","parse="+child.toString());
                        }
                    // Repeated element names are collected into a JSON array.
                    if (parentJson.isNull(node.getNodeName())) {
                        parentJson.put(node.getNodeName(), child);
                    } else {
                        JSONArray jsonArray = parentJson.optJSONArray(node.getNodeName());
                        if (jsonArray == null) {
                            JSONArray array = new JSONArray();
                            JSONObject oldChild = parentJson.getJSONObject(node.getNodeName());
                            array.put(oldChild);
                            jsonArray = array;
                        }
                        jsonArray.put(child);
                        parentJson.put(node.getNodeName(), jsonArray);
                    }
                } else {
                    Node child = nodeList.item(0);
                    if (child != null && child.getNodeType() == Node.ELEMENT_NODE) {
                        JSONObject childJson = new JSONObject();
                         if(child.hasAttributes()){
                            if(child.getNodeName().equals("CaseData")) {
                                arrayList.add(child.getAttributes().item(0).getNodeValue());
                            }
                        }
                        parseNode(childJson, child,arrayList);
                        // Example: <A><B>x</B></A> gives {"A":{"B":"x"}}.
                        parentJson.accumulate(node.getNodeName(), childJson);
                    } else {
                        String name = node.getNodeName();
                        // A text node reached directly has no children, so it is stored as "#text"
                        // with an empty value.
                        String value = child == null?"":child.getNodeValue();
                        // A PAcct leaf takes the pending CaseData value as its PID.
                        if(name.equals("PAcct")){
                            if(arrayList.size()>0){
                                parentJson.put("PID", arrayList.get(0));
                                // Only the oldest queued value is used; clearing discards any
                                // others.
                                arrayList.clear();
                            }

                        }
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            parentJson.accumulate(name, value);
                        } else {
                            parentJson.put(name, value);
                        }
                    }
                }
        } catch (JSONException e) {
            Log.e("XmlToJsonParser", "XML to JSON error: ", e);
        }
    }
}
