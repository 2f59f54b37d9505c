/*
 * Callback interface that hands a single string to onText.
 */
package app.dialogs.patient;

public interface TextCallback {

    void onText(
            String text
    );
}
