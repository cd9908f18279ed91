/*
 * Supplies the Jackson annotations for BaseContainer, registered in LicensingObjectMapper, so
 * containers bind only through the six fields listed here under camel-case keys; when written, the
 * output is further cut down by the filter with the id containerSerializationFilter.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Getters and setters are hidden, so only annotated fields become properties. Unknown keys are
 * skipped on read, and null fields are left out on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonFilter("containerSerializationFilter")
@JsonInclude(JsonInclude.Include.NON_ABSENT)
abstract class ContainerMixIn {
	@JsonProperty("userName")
	private String userName;
	@JsonProperty("deviceName")
	private String deviceName;
	@JsonProperty("comment")
	private String comment;
	@JsonProperty("buffer")
	private String buffer;
	@JsonProperty("serial")
	private String serial;
	/**
	 * The JSON key firmCode binds to the field firmcode. As a primitive it is always written, 0
	 * included.
	 */
	@JsonProperty("firmCode")
	private int firmcode;
}
