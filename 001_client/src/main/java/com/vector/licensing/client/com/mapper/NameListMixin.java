/*
 * Gives NameList fields capitalized JSON keys for NameListFileMapper. Each element of Users is
 * mapped through NameListUserMixin, and IgnoreCase is a primitive, so it is always written.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vector.licensing.client.model.NameListUser;

import java.util.Collection;

class NameListMixin {
	@JsonProperty("FirmCode")
	private long firmCode;

	@JsonProperty("FormatVersion")
	private long formatVersion;

	@JsonProperty("Mode")
	private String mode;

	@JsonProperty("NameListId")
	private long nameListId;

	@JsonProperty("Users")
	private Collection<NameListUser> users;

	@JsonProperty("IgnoreCase")
	private boolean ignoreCase;
}
