/*
 * The contract UploadFragment requires of its activity: exit requests, message shown and service
 * bound.
 */
package app.upload.listener;

public interface UploadHost {
    void onExitRequested();
    void onMessageShown();
    void onServiceBound();
}
