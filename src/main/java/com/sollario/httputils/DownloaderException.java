/*
 * Carries a failure kind from ERROR, and the HTTP status alongside the underlying cause.
 */
package com.sollario.httputils;

/**
 * Why a PS_HttpRetrieverV2 request failed, with the HTTP status when there was one.
 */
public class DownloaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ERROR {
        NO_NETWORK,
        EXCEPTION,
        MALFORMED_URL,
        IOEXCEPTION,
        FILE_NOTFOUND,
        REQUEST_BAD_REQUEST,
        REQUEST_TIMEOUT,
        REQUEST_404,
        REQUEST_HTTPCODE
    }

    private ERROR error;
    private int httpCode;

    public DownloaderException(ERROR error, Throwable cause, int httpCode) {
        super(cause);
        this.error = error;
        this.httpCode = httpCode;
    }

    public ERROR getError() {
        return error;
    }

    /**
     * The kind can be changed after construction, and getError returns whatever was set last.
     */
    public void setError(ERROR error) {
        this.error = error;
    }
}
