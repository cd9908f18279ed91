/*
 * Maps a repair entry for LicensingObjectMapper. The id binds directly, while the updateFile key
 * is passed through Base64Deserializer and stored in the field repairSequence.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vector.licensing.client.com.deserializer.Base64Deserializer;

/**
 * Getters and setters are ignored, so only these two fields bind.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class RepairEntryMixIn {
	@JsonProperty("id")
	private long id;

	@JsonProperty("updateFile")
	@JsonDeserialize(using = Base64Deserializer.class)
	private String repairSequence;
}
