package com.vector.licensing.client.com.files;

import com.vector.licensing.client.model.NameList;

/**
 * This class represents a name list file.
 */
public class NameListFile {
    /**
     * The list is created once and never replaced; callers fill it through getNameList.
     */
    private final NameList nameList;

    public NameListFile() {
        this.nameList = new NameList();
    }

    public NameList getNameList() {
        return this.nameList;
    }
}
