package com.vector.licensing.client.codemeter;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Types of license entries in CodeMeter.
 *
 */
enum LicenseEntryType {

    /**
     * COLI: Code/License Identification Number: Internal license number of a firm item that
     * unambiguously identifies a particular FIools programming of this firm item.
     */
    COLI(0xFFFF8000),

    /**
     * PIO-Mask: Bit mask which indicates which PIO contents is set up (valid PIOs are set as bit in
     * the bit mask, PIOs that are not set up have a zero in the respective bit position of the bit
     * mask).
     */
    PIO_MASK(0xFFFFFFFF),

    /**
     * ProductCode: Product identification number for firm software products.
     */
    PRODUCT_CODE(0x1),

    /**
     * FeatureMap: Permitted Features
     */
    FEATURE_MAP(0x2),

    /**
     * ExpirationTime: Expiration Time of a License
     */
    EXPIRATION_TIME(0x4),

    /**
     * ActivationTime: Delay the validity period of a license.
     */
    ACTIVATION_TIME(0x8),

    /**
     * UnitCounter: Usage Quota (permitted transactions per longkey)
     */
    UNIT_COUNTER(0x10),

    /**
     * ProtectedData: Protected firm item-specific data
     */
    PROTECTED_DATA(0x20),

    /**
     * ExtendedProtectedData: Protected firm item-specific data
     */
    EXTENDED_PROTECTED_DATA(0x40),

    /**
     * HiddenData: Hidden (by using a checksum) firm item-specific data
     */
    HIDDEN_DATA(0x80),

    /**
     * SecretData: Protected firm item-specific data
     */
    SECRET_DATA(0x100),

    /**
     * UserData: Plaintext user data
     */
    USER_DATA(0x200),

    /**
     * Text: UTF-8 string, termenated by 0 (Byte).
     */
    TEXT(0x400),

    /**
     * UsagePeriod: After first use the system time is added to the specified validity period.
     */
    USAGE_PERIOD(0x800),

    /**
     * LicenseQuantity: Tool / Concurrent user numbers
     */
    LICENSE_QUANTITY(0x1000),

    /**
     * BorrowClient: Borrow period (client)
     */
    BORROW_CLIENT(0x2000),

    /**
     * BorrowServer: Borrow period (server)
     */
    BORROW_SERVER(0x4000);

    /**
     * Collectors.toMap throws on a duplicate key, so every id must be unique or class
     * initialisation fails.
     */
    private final static Map<Long, LicenseEntryType> TYPE_MAP = Arrays.stream(values())
        .collect(Collectors.toMap(LicenseEntryType::getId, Function.identity()));

    private final long id;

    /**
     * Ids are int literals widened to long, so a literal with the top bit set sign-extends: COLI
     * is stored as -32768 and PIO_MASK as -1, not as 0xFFFF8000L or 0xFFFFFFFFL. The remaining
     * constants are single bits from 0x1 to 0x4000.
     */
    LicenseEntryType(final long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Find a LFDTYP by its Id.
     *
     * @param id Id of the type.
     * @return The LFDTYP object or null if LFDTYP is unknown.
     */
    public static LicenseEntryType fromId(final long id) {
        // Unknown ids give null, so callers must check the result.
        return TYPE_MAP.get(id);
    }
}
