/*
 * Configures one ObjectMapper for the license-server JSON exchange. It registers the container
 * whitelist filter and attaches mix-ins that hold the mapping annotations for licenses,
 * containers, server requests, activation and update responses, and repair entries.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.vector.licensing.client.licenses.repo.RepairEntry;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerActivationResponse;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerLicenseRequest;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerUpdateResponse;
import com.vector.licensing.client.model.impl.BaseContainer;
import com.vector.licensing.client.model.impl.BaseLicense;

public class LicensingObjectMapper extends ObjectMapper {
	private static class LicensingFilterProvider extends SimpleFilterProvider {
		private static final long serialVersionUID = -7014685356082888162L;

		public LicensingFilterProvider() {
			addFilter("containerSerializationFilter", ContainerSerializationFilter.get());
		}
	}

	private static final long serialVersionUID = -3872760776797258023L;
	
	/**
	 * The provider and mix-ins are set in the constructor so they are in place before any read or
	 * write. Jackson caches per-type serializers, so a mix-in added after a type was first used
	 * would not reliably take effect.
	 */
	public LicensingObjectMapper() {
		setFilterProvider(new LicensingFilterProvider());

		addMixIn(BaseLicense.class, LicenseMixIn.class);
		addMixIn(BaseContainer.class, ContainerMixIn.class);
		addMixIn(VectorLicenseServerLicenseRequest.class, VectorLicenseServerLicenseRequestMixIn.class);
		addMixIn(VectorLicenseServerActivationResponse.class, VectorLicenseServerActivationResponseMixIn.class);
		addMixIn(VectorLicenseServerUpdateResponse.class, VectorLicenseServerUpdateResponseMixIn.class);
		addMixIn(RepairEntry.class, RepairEntryMixIn.class);
	}
}
