package com.vector.licensing.client.licenses.repo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a response message from the vector license server in the case of an errored state.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VectorLicenseServerUnavailableResponse {
	/**
	 * Unknown JSON fields are ignored. Each of these three fields stays null when the server omits
	 * it.
	 */
	@JsonProperty
	private String error;
	@JsonProperty
	private String subject;
	@JsonProperty
	private String message;
	
	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}
	
	public String getError() {
		return error;
	}
}
