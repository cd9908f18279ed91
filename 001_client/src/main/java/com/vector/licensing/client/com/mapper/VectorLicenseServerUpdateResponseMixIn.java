package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vector.licensing.client.com.deserializer.Base64Deserializer;

/**
 * Unknown keys are not ignored here, so an unexpected key in the update response makes reading
 * fail.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
class VectorLicenseServerUpdateResponseMixIn {
	@JsonProperty("activationCode")
	private String activationCode; // NOSONAR
	/**
	 * "content" is read through Base64Deserializer; activationCode is stored unchanged.
	 */
	@JsonProperty("content")
	@JsonDeserialize(using = Base64Deserializer.class)
	private String content;
}
