/*
 * Supplies the BluetoothConnection for an upload and is told when the upload pauses, resumes or
 * attaches.
 */
package app.upload.listener;

import app.bluetooth.connection.BluetoothConnection;

public interface UploadCallback {
    BluetoothConnection getConnection();
    void onUploadPaused();
    void onUploadResumed();
    void onUploadAttached();
}
