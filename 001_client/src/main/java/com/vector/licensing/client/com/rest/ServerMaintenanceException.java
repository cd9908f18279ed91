/*
 * Unchecked exception whose message combines a maintenance subject and text.
 */
package com.vector.licensing.client.com.rest;

import com.vector.licensing.client.Messages;

import org.apache.logging.log4j.util.Strings;

public class ServerMaintenanceException extends RuntimeException {

    public ServerMaintenanceException() {
        this(null, null);
    }

    public ServerMaintenanceException(String subject, String message) {
        super(buildMessage(subject, message));
    }

    /**
     * Null, empty and whitespace-only values count as missing. Subject "Down" with message "Later"
     * gives "Down", a blank line, then "Later". If only one is present it is used alone, and if
     * neither is, a localized default is used.
     */
    private static String buildMessage(String subject, String message) {
        boolean noSubject = Strings.isBlank(subject);
        boolean noMessage = Strings.isBlank(message);
        if (noSubject && noMessage) {
            return Messages.getString("serverMaintenance.unknownDetails");
        } else if (noSubject) {
            return message;
        } else if (noMessage) {
            return subject;
        } else {
            return subject + "\n\n" + message;
        }
    }
}
