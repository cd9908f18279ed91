/*
 * A separate JsonMapper for name list files. It writes indented JSON and maps NameListFile,
 * NameList and NameListUser through their mix-ins, using the capitalized keys those files carry.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.vector.licensing.client.com.files.NameListFile;
import com.vector.licensing.client.model.NameList;
import com.vector.licensing.client.model.NameListUser;

public class NameListFileMapper extends JsonMapper {
	public NameListFileMapper() {
		enable(SerializationFeature.INDENT_OUTPUT);
		
		addMixIn(NameListFile.class, NameListFileMixin.class);
		addMixIn(NameList.class, NameListMixin.class);
		addMixIn(NameListUser.class, NameListUserMixin.class);
	}
}
