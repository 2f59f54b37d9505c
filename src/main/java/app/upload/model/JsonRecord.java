/*
 * A plain record pairing a title and text with a JSONObject body.
 */
package app.upload.model;

import org.json.JSONObject;

public class JsonRecord {
    public String title;
    public String text;
    public JSONObject json;
}
