/*
 * Checked exception describing a failed license-server request. It records the URI, the payload,
 * the HTTP status and any server error code and message. Its ErrorType depends on which
 * constructor built it.
 */
package com.vector.licensing.client.com.rest;

import com.vector.licensing.client.licenses.repo.VectorLicenseServerResponse;

public class RestClientException extends Exception {

    public enum ErrorType {
        CONNECTION_ERROR, PROCESSING_ERROR, REQUEST_ERROR
    }

    private static final long serialVersionUID = -3553739078562177350L;

    private final ErrorType type;
    private final int httpErrorCode;
    private final String uri;
    private final String payload;
    /**
     * Integer.MIN_VALUE in the two code fields marks that no value was available.
     */
    private final int vectorErrorCode;
    private final String vectorErrorMessage;

    /**
     * Takes the code and message from a parsed server reply, so responsePayload must be non-null.
     * The type is PROCESSING_ERROR.
     */
    public RestClientException(final String requestPath, final String payload, final int statusCode,
        VectorLicenseServerResponse responsePayload) {
        httpErrorCode = statusCode;
        uri = requestPath;
        this.payload = payload;
        vectorErrorCode = responsePayload.getErrorCode();
        vectorErrorMessage = responsePayload.getMessage();
        type = ErrorType.PROCESSING_ERROR;
    }

    /**
     * Used when an HTTP status is known. The server fields stay unset and the type is
     * CONNECTION_ERROR, whatever the cause.
     */
    public RestClientException(final String requestPath, final String payload, final int statusCode,
        final Exception cause) {
        super(cause);
        httpErrorCode = statusCode;
        uri = requestPath;
        this.payload = payload;

        vectorErrorCode = Integer.MIN_VALUE;
        vectorErrorMessage = "";
        type = ErrorType.CONNECTION_ERROR;
    }

    /**
     * Used when no status was received, such as a serialization or I/O failure, and gives
     * REQUEST_ERROR.
     */
    public RestClientException(final String requestPath, final String payload, final Exception cause) {
        super(cause);
        uri = requestPath;
        this.payload = payload;

        httpErrorCode = Integer.MIN_VALUE;
        vectorErrorCode = Integer.MIN_VALUE;
        vectorErrorMessage = "";
        type = ErrorType.REQUEST_ERROR;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public String getUri() {
        return uri;
    }

    public String getPayload() {
        return payload;
    }

    public int getVectorErrorCode() {
        return vectorErrorCode;
    }

    public String getVectorErrorMessage() {
        return vectorErrorMessage;
    }

    public ErrorType getType() {
        return type;
    }

}
