/*
 * Reads a license-server activation response for LicensingObjectMapper. activationCode binds as
 * plain text, while content passes through Base64Deserializer before it is stored. With getters
 * and setters hidden, only these two fields bind.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vector.licensing.client.com.deserializer.Base64Deserializer;

@JsonAutoDetect(getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
class VectorLicenseServerActivationResponseMixIn {
	@JsonProperty("activationCode")
	private String activationCode;	// NOSONAR
	@JsonProperty("content")
	@JsonDeserialize(using = Base64Deserializer.class)
	private String content;
}
