/*
 * Maps license JSON onto BaseLicense fields for LicensingObjectMapper. Jackson applies a mix-in's
 * annotations by matching member names, so each field here must have the same name as a field of
 * BaseLicense. The JSON keys differ from the field names in several places, for example
 * licenseQuantity goes to quantity and committer goes to noOfCommitter. Dates, versions and the
 * binding type are turned into typed objects by dedicated deserializers rather than by default
 * conversion.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vector.licensing.client.com.deserializer.ExpirationDateTimeDeserializer;
import com.vector.licensing.client.com.deserializer.LicenseBindingDeserializer;
import com.vector.licensing.client.com.deserializer.VersionDeserializer;
import com.vector.licensing.client.model.LicenseBinding;
import com.vector.licensing.client.model.Version;

import java.time.LocalDateTime;

/**
 * Keys with no matching property are skipped, so extra keys in the JSON do not fail the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
abstract class LicenseMixIn {
	@JsonProperty("vLicenseId")
	long vectorLicenseId;					// NON-NLS
	@JsonProperty("licenseId")
	long licenseId;							// NON-NLS
	@JsonProperty("licenseQuantity")
	long quantity;							// NON-NLS
	@JsonProperty("productCode")
	long productCode;						// NON-NLS
	@JsonProperty("productText")
	String text;							// NON-NLS
	@JsonProperty("productFamily")
	String productFamily;					// NON-NLS
	/**
	 * Both expiration keys are converted by ExpirationDateTimeDeserializer. The accepted text
	 * format is therefore whatever that class parses, not Jackson's default LocalDateTime
	 * handling.
	 */
	@JsonProperty("expirationTime")
	@JsonDeserialize(using = ExpirationDateTimeDeserializer.class)
	LocalDateTime expirationDate;			// NON-NLS
	@JsonProperty("finalExpirationTime")
	@JsonDeserialize(using = ExpirationDateTimeDeserializer.class)
	LocalDateTime finalExpirationDate;		// NON-NLS
	@JsonProperty("minVersion")
	@JsonDeserialize(using = VersionDeserializer.class)
	Version minVersion;						// NON-NLS
	@JsonProperty("maxVersion")
	@JsonDeserialize(using = VersionDeserializer.class)
	Version maxVersion;						// NON-NLS
	/**
	 * This is the only private field in the mix-in. The name must still match BaseLicense, or the
	 * deserializer annotation is not applied.
	 */
	@JsonProperty("bindingType")
	@JsonDeserialize(using = LicenseBindingDeserializer.class)
	private LicenseBinding licenseBinding;					// NON-NLS
	@JsonProperty("reactivationPeriod")
	int reactivationPeriod;					// NON-NLS
	@JsonProperty("containerId")
	String containerId;						// NON-NLS
	@JsonProperty("userName")
	String userName;						// NON-NLS
	@JsonProperty("deviceName")
	String deviceName;						// NON-NLS
	@JsonProperty("oldProductCode")
	String oldProductCode;					// NON-NLS
	/**
	 * Despite its id-like name, replacesLicenseId is a boolean flag in both the JSON and the
	 * field.
	 */
	@JsonProperty("replacesLicenseId")
	boolean replacesLicenseId;				// NON-NLS
	@JsonProperty("licenseTypeName")
	String licenseType;						// NON-NLS
	@JsonProperty("licenseModelName")
	String licenseModel;					// NON-NLS
	/**
	 * Jackson only sets keys that are present. A primitive flag or count whose key is missing
	 * keeps whatever value BaseLicense gave it.
	 */
	@JsonProperty("activatable")
	boolean activatable;					// NON-NLS
	@JsonProperty("eula")
	boolean eula;							// NON-NLS
	@JsonProperty("migration")
	boolean migration;						// NON-NLS
	@JsonProperty("perpetual")
	boolean perpetual;						// NON-NLS
	@JsonProperty("reactivateable")
	boolean reactivateable;					// NON-NLS
	@JsonProperty("activatableInVM")
	boolean activatableInVM;				// NON-NLS
	@JsonProperty("activatableOnDongle")
	boolean activatableOnDongle;			// NON-NLS
	@JsonProperty("activatableOnPC")
	boolean activatableOnPC;				// NON-NLS
	@JsonProperty("activatableOnVNI")
	boolean activatableOnVNI;				// NON-NLS
	@JsonProperty("committer")
	long noOfCommitter;						// NON-NLS
	@JsonProperty("scope")
	String scope;							// NON-NLS
}
