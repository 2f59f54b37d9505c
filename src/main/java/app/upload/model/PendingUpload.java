/*
 * A pending item with a title, text, byte data and an enabled switch; the getters return the
 * fields directly, including the same array.
 */
package app.upload.model;

public class PendingUpload {
    public String title;
    public boolean enabled;
    public String text;
    public byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
