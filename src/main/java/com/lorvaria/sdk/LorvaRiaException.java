/*
 * Unchecked, so it can pass through CompletableFuture stages without throws clauses.
 */
package com.lorvaria.sdk;

/** Error from a LorvaRia request, with the status code and request id when known. */
public final class LorvaRiaException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int statusCode;
    private final String requestId;

    public LorvaRiaException(final String message, final int statusCode, final String requestId) {
        super(message);
        this.statusCode = statusCode;
        this.requestId = requestId;
    }

    public LorvaRiaException(final String message, final Throwable cause) {
        super(message, cause);
        // Wrapped failures carry status 0 and a null request id, which tells them apart from
        // errors built with a status.
        this.statusCode = 0;
        this.requestId = null;
    }

    public int getStatusCode() { return statusCode; }
    public String getRequestId() { return requestId; }
}
