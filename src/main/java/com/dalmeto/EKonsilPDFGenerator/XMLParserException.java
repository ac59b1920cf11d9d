/*
 * Checked exception built from either a wrapped exception or a message text.
 */
package com.dalmeto.EKonsilPDFGenerator;

public class XMLParserException extends Exception {

    public XMLParserException(Exception e) {
        super(e);
    }

    public XMLParserException(String s) {
        super(s);
    }
}
