package com.vector.licensing.client.model;

import com.vector.licensing.client.Constants;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Name list of users for a {@link ILicense}
 */
public class NameList {

    private final long firmCode = Constants.FIRMCODE;
    private final long formatVersion = 1;
    private final String mode = "User";
    /**
     * Stays 0 until setNameListId is called.
     */
    private long nameListId;
    /**
     * The list is mutable and getUsers returns it as is, so users are added through that getter.
     */
    private final Collection<NameListUser> users = new ArrayList<>();
    /**
     * Defaults to true.
     */
    private boolean ignoreCase = true;

    /**
     * Set the name list id
     *
     * @param nameListId ID of this namelist
     */
    public void setNameListId(final long nameListId) {
        this.nameListId = nameListId;
    }

    /**
     * Return the namelist id
     *
     * @return Namelist id
     */
    public long getNameListId() {
        return nameListId;
    }

    /**
     * Return the users on the list
     *
     * @return Users on the list
     */
    public Collection<NameListUser> getUsers() {
        return users;
    }

    /**
     * Is the case sensitivity ignored?
     *
     * @return True if case sensitivity is ignored
     */
    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    /**
     * Set the case sensitivity.
     *
     * @param ignoreCase True if case sensitivity should be ignored
     */
    public void setIgnoreCase(final boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }
}
