package com.vector.licensing.client.licenses.repo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.vector.licensing.client.com.files.VectorContextFile;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents a view for multiple offline activation/deactivation/reactivation/update request that the vlicense server will receive.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "VectorContextFiles")
public class VectorLicenseServerOfflineRequest{
	
	/**
	 * List of context files, written as unwrapped elements.
	 */
	@JacksonXmlProperty(localName = "VectorContextFile")
	@JacksonXmlElementWrapper(useWrapping = false)
	private Collection<VectorContextFile> contextFiles = null;
	
	/**
	 * @return the context files
	 */
	public Collection<VectorContextFile> getContextFiles() {
		// Null until a collection is set or a file is added, so callers must handle null.
		return contextFiles;
	}

	/**
	 * @param contextFiles the context files to set
	 */
	public void setContextFiles(final Collection<VectorContextFile> contextFiles) {
		// Keeps the given collection itself. Later calls to addContextFile add to the caller's
		// collection, and fail if that collection is unmodifiable.
		this.contextFiles = contextFiles;
	}

	/**
	 * Adds a context file to the list, creating the list if needed.
	 * @param contextFile the context file to add
	 */
	public void addContextFile(final VectorContextFile contextFile) {
		if (this.contextFiles == null) {
			// The list is created only on the first add, so the field stays null until then.
			this.contextFiles = new ArrayList<>();
		}
		// Duplicates and null entries are not checked here.
		this.contextFiles.add(contextFile);
	}
	
}
