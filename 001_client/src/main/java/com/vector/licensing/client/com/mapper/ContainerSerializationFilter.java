/*
 * Builds the whitelist filter that LicensingObjectMapper registers under the id
 * containerSerializationFilter. It lets only the listed property names through when a type
 * carrying that filter id is serialized.
 */
package com.vector.licensing.client.com.mapper;

import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

import java.util.HashSet;
import java.util.Set;

class ContainerSerializationFilter extends SimpleBeanPropertyFilter.FilterExceptFilter {
	private static final long serialVersionUID = -3760377333858705054L;

	private ContainerSerializationFilter(Set<String> propertiesToSerialize) {
		super(propertiesToSerialize);
	}
	
	
	/**
	 * Each call creates a fresh filter with its own set. Any property whose name is not in the set
	 * is dropped from output, even if a mix-in annotates it.
	 */
	public static ContainerSerializationFilter get() {
		Set<String> propertiesToSerialize = new HashSet<>();
		propertiesToSerialize.add("userName");
		propertiesToSerialize.add("deviceName");
		propertiesToSerialize.add("comment");
		propertiesToSerialize.add("buffer");
		propertiesToSerialize.add("serial");
		propertiesToSerialize.add("firmCode");
		propertiesToSerialize.add("isVirtualMachine");
		
		return new ContainerSerializationFilter(propertiesToSerialize);
	}
}
