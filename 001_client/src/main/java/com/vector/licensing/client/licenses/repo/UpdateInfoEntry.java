/*
 * Pairs an id with an update sequence string, which setFilename stores and getUpdateSequence
 * returns.
 */
package com.vector.licensing.client.licenses.repo;

public class UpdateInfoEntry {

	private long id;
	private String updateSequence;
	
	public String getUpdateSequence() {
		return this.updateSequence;
	}
	public void setFilename(final String updateSequence) {
		this.updateSequence = updateSequence;
	}
	
	public long getId() {
		return this.id;
	}
	public void setId(final long id) {
		this.id = id;
	}
}
