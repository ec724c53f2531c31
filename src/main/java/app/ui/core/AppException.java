/*
 * Checked exception carrying only a message, passed straight to Exception.
 */
package app.ui.core;

/** A failure of the app's own, with a message that says what went wrong. */
public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}
