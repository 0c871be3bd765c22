/*
 * Error answered by the API server: an SdkException, and so an IOException, that carries the
 * server's error code beside its message.
 */
package jp.quavalor.popinfo.sdk.exception;

/** An error answered by the API server, with its error code (e.g. "E22049"). */
public class ApiException extends SdkException {

    private final String errorCode;

    public ApiException(final String errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
