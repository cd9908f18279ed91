package com.vector.licensing.client.model;

/**
 * Namelist user
 */
public class NameListUser {

    private final String name;

    /**
     * Constructor
     *
     * @param name String containing username
     */
    public NameListUser(final String name) {
        // Stored as given; null is not rejected.
        this.name = name;
    }

    /**
     * Return the name.
     *
     * @return Name
     */
    public String getName() {
        return name;
    }
}
