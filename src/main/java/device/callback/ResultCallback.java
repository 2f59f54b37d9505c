/*
 * One-method listener; an implementation must accept a null measurement as well as a parsed one.
 */
package device.callback;

import app.measure.model.ExtendedMeasurement;

/**
 * Receives a reading that a meter pushes on its own. MeasureResultCommand calls it with null for an
 * empty frame and with the parsed result.
 */
public interface ResultCallback {
    void onResult(final ExtendedMeasurement measurement);
}
