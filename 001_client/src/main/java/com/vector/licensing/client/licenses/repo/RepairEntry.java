/*
 * Holder of an id and a repair sequence string; the sequence is written through setFilename and
 * read through getUpdateSequence.
 */
package com.vector.licensing.client.licenses.repo;

public class RepairEntry {
	
	private long id;
	private String repairSequence;
	
	public String getUpdateSequence() {
		return this.repairSequence;
	}
	public void setFilename(final String repairSequence) {
		this.repairSequence = repairSequence;
	}
	
	public long getId() {
		return this.id;
	}
	public void setId(final long id) {
		this.id = id;
	}
}
