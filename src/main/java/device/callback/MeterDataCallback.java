/*
 * Meter event listener: progress percent, raw bytes, three integers, a single result value and an
 * error state.
 */
package device.callback;

public interface MeterDataCallback {
    void onProgress(final int percent);
    void onData(final byte[] data);

    void onTriple(final int firstParam ,final int secondParam ,final int thirdParam);

    void onResult(final int value);

    void onError(final int state);
}
