package com.vector.licensing.client.licenses.repo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of every reply from the license server. Filled by Jackson from the JSON fields "success",
 * "errorCode" and "message"; an absent field keeps false, 0 or null.
 */
public class VectorLicenseServerResponse {
	@JsonProperty(value = "success")
	private boolean success;

	@JsonProperty(value = "errorCode")
	private int errorCode;

	@JsonProperty(value = "message")
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
