/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.dalmeto.EKonsilPDFGenerator;

public class NotFoundException extends Exception {

    public NotFoundException(final String message) {
        super(message);
    }
}
