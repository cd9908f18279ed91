/*
 * Maps a name list user's name field to the JSON key Name.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NameListUserMixin {
	@JsonProperty("Name")
	private String name;
}
