/*
 * Base context for license actions: it holds the licenses an action will work on, in insertion
 * order, and derives ID lists from them. Subclasses add the target containers and action-specific
 * paths or flags.
 */
package com.vector.licensing.client.actions.model;

import com.vector.licensing.client.model.ILicense;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

public class LicenseActionContext {

	/**
	 * getLicenses returns this same list rather than a copy, so anything added through that
	 * collection changes the context too.
	 */
	private final Collection<ILicense> licenses = new ArrayList<>();

	/**
	 * Builds a new list on each call, in license order, so it stays aligned with getLicenseIds.
	 */
	public Collection<Long> getVectorLicenseIds() {
		return getLicenses().stream()
				.map(ILicense::getVectorLicenseId)
				.collect(Collectors.toList());
	}

	public Collection<Long> getLicenseIds() {
		return getLicenses().stream()
				.map(ILicense::getLicenseId)
				.collect(Collectors.toList());
	}

	public Collection<ILicense> getLicenses() {
		return licenses;
	}

	public void addLicense(ILicense license) {
		if (license == null) {
			throw new IllegalArgumentException("License must not be null.");
		}
		licenses.add(license);
	}

	/**
	 * Indicates that no licenses were specified.
	 */
	public boolean noLicensesSpecified() {
		return licenses.isEmpty();
	}
}
