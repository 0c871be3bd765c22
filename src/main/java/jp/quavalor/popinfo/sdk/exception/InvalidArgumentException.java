/*
 * Checked exception for an argument the SDK refuses; unlike SdkException it is not an IOException.
 */
package jp.quavalor.popinfo.sdk.exception;

/** An argument that the SDK cannot use, such as a null URL. */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(final String message) {
        super(message);
    }
}
