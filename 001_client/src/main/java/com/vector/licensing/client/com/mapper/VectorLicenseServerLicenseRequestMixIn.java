/*
 * Shapes the JSON body sent to the license server for a license request; only these fields bind,
 * because getters and setters are hidden. The contextFile field goes out under the key buffer
 * through Base64Serializer. NON_ABSENT drops null strings such as an unset comment, while firmCode
 * and isVirtualMachine are primitives and are always sent.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.vector.licensing.client.com.serializer.Base64Serializer;

@JsonAutoDetect(getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
class VectorLicenseServerLicenseRequestMixIn {
	/**
	 * The required flags are only metadata when writing; Jackson does not check them during
	 * serialization.
	 */
	@JsonProperty(value = "userName", required = true)
	private String userName;
	@JsonProperty(value = "deviceName", required = true)
	private String deviceName;
	@JsonProperty(value = "firmCode", required = true)
	private long firmCode;
	@JsonProperty(value = "serial", required = true)
	private String serial;
	@JsonProperty(value = "buffer", required = true)
	@JsonSerialize(using = Base64Serializer.class, as = String.class)
	private String contextFile;
	@JsonProperty(value = "comment", required = false)
	private String comment;
	@JsonProperty(value = "isVirtualMachine", required = true)
	private boolean isVirtualMachine;
}
