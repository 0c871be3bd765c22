/*
 * Base IOException for the SDK's API errors, built either from a message or by wrapping a cause.
 */
package jp.quavalor.popinfo.sdk.exception;

import java.io.IOException;

/** An error of the SDK while talking to its API. */
public class SdkException extends IOException {

    public SdkException(final String message) {
        super(message);
    }

    public SdkException(final Throwable cause) {
        super(cause);
    }
}
