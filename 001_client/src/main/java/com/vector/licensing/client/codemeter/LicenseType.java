package com.vector.licensing.client.codemeter;

import com.vector.licensing.client.Messages;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * Class for mapping LicenseTypes of license entries to enum.
 * </p>
 *
 */
enum LicenseType {
    /**
     * Unknown LicenseType.
     */
    UNKNOWN(0),
    /**
     * Device bound.
     */
    DEVICE('0'),
    /**
     * Named user.
     */
    NAMED_USER_DEVICE('1'),
    /**
     * Floating.
     */
    FLOATING('2'),
    /**
     * Named user network.
     */
    NAMED_USER_NETWORK('4'),
    /**
     * CI Team.
     */
    CI_TEAM('6'),
    /**
     * CI Agent.
     */
    CI_AGENT_COUNT('7'),
    /**
     * Test Bench.
     */
    TEST_BENCH('8');

    /**
     * Ids are char codes, e.g. DEVICE is 48; the codes of '3' and '5' are unmapped and resolve to
     * UNKNOWN.
     */
    private final static Map<Integer, LicenseType> TYPE_MAP = Arrays.stream(values())
            .collect(Collectors.toMap(LicenseType::getId, Function.identity()));

    private final int id;

    LicenseType(final int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Find a LicenseType by its Id.
     *
     * @param id Id of the model.
     * @return The LicenseType object or UNKNOWN if LicenseType is unknown.
     */
    public static LicenseType fromId(final int id) {
        // Never returns null; unmapped codes give UNKNOWN.
        return TYPE_MAP.getOrDefault(id, UNKNOWN);
    }

    @Override
    public String toString() {
        // Message key is "licenseType." plus the constant name.
        return Messages.getString("licenseType." + name());
    }
}
