/*
 * Server response whose JSON "content" field is deserialized into type C and exposed only through
 * a getter.
 */
package com.vector.licensing.client.licenses.repo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VectorLicenseServerContentResponse<C> extends VectorLicenseServerResponse {
	@JsonProperty(value = "content")
	private C content;

	public C getContent() {
		return content;
	}
}
