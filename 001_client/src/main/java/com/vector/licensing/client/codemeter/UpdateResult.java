/*
 * Immutable success flag plus an error-code list; both factories set the flag and start the list
 * empty.
 */
package com.vector.licensing.client.codemeter;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the result of a codemeter activation or deactivation.
 *
 */
public class UpdateResult {

    private final boolean success;
    private final List<Integer> errors;

    private UpdateResult(boolean success) {
        this.success = success;
        this.errors = new ArrayList<>();
    }

    public static UpdateResult success() {
        return new UpdateResult(true);
    }

    public static UpdateResult error() {
        return new UpdateResult(false);

    }

    public boolean isSuccess() {
        return this.success;
    }

    /**
     * Returns the live list, so callers can add error codes to a result after it is created.
     */
    public List<Integer> getErrors() {
        return this.errors;
    }
}
