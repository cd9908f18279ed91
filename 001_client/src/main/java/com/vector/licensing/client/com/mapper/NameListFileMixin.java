package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vector.licensing.client.model.NameList;

/**
 * The name list is written under the key "NameList", in the capitalized style of NameListMixin.
 */
class NameListFileMixin {
	@JsonProperty("NameList")
	private NameList nameList;
}
