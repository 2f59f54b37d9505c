/*
 * Callbacks for an upload run: start, finish, cancel, an int progress value, and the JsonRecord
 * that succeeded or failed.
 */
package app.upload.listener;

import app.upload.model.JsonRecord;

public interface RecordListener {
    void onUploadStarted();
    void onUploadFinished();
    void onUploadCancelled();
    void onProgressChanged(int progress);
    void onRecordUploaded(JsonRecord record);
    void onRecordFailed(JsonRecord record);
}
