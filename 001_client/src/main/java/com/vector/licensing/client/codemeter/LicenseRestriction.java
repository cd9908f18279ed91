package com.vector.licensing.client.codemeter;

import com.vector.licensing.client.Messages;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * <p>
 * Class for mapping LicenseRestrictions of license entries to enum.
 * </p>
 *
 */
enum LicenseRestriction {
    /**
     * Unknown license restriction.
     */
    UNKNOWN(0),
    /**
     * Perpetual license.
     */
    PERPETUAL('0'),
    /**
     * Subscription type of license.
     */
    SUBSCRIPTION('1'),
    /**
     * Evaluation license.
     */
    EVALUATION('2'),
    /**
     * Academic license.
     */
    ACADEMIC('3'),
    /**
     * Training license.
     */
    TRAINING('4'),
    /**
     * Complimentary Replacement.
     */
    COMPLIMENTARY_REPLACEMENT('5'),
    /**
     * ELA Process Evaluation.
     */
    ELA_PROCESS_EVALUATION('6'),
    /**
     * Development Reference.
     */
    DEVELOPMENT_REFERENCE('7'),
    /**
     * Starter Bundle.
     */
    STARTER_BUNDLE('8');

    /**
     * Keys are the int codes of the char literals, so fromId expects the character code ('0' is
     * 48), not the digit value. A duplicate id would fail class initialisation.
     */
    private final static Map<Integer, LicenseRestriction> MODEL_MAP = Arrays.stream(values())
            .collect(Collectors.toMap(LicenseRestriction::getId, Function.identity()));

    private final int id;

    /**
     * Char arguments widen to their code points: PERPETUAL is 48 and STARTER_BUNDLE is 56, while
     * UNKNOWN is a plain 0.
     */
    LicenseRestriction(final int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Find a LicenseRestriction by its Id.
     *
     * @param id Id of the model.
     * @return The LicenseRestriction object or UNKNOWN if LicenseRestriction is unknown.
     */
    public static LicenseRestriction fromId(final int id) {
        // Never returns null; any unmapped code, including 0, gives UNKNOWN.
        return MODEL_MAP.getOrDefault(id, UNKNOWN);
    }

    @Override
    public String toString() {
        // Display text comes from key "licenseRestriction." plus the constant name, so renaming a
        // constant needs a matching message key.
        return Messages.getString("licenseRestriction." + name());
    }
}
