/*
 * Collects SAX parse problems as text instead of throwing them. The three callbacks warning, error
 * and fatalError each append the exception's localized message to one list, so a caller can run a
 * parse or validation and then read every message in the order it arrived.
 */
package com.dalmeto.EKonsilPDFGenerator;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLErrorHandler implements ErrorHandler {
    /**
     * Grows for the life of the handler. The getter returns this same list, so callers see any
     * messages added later.
     */
    private List<String> errorsList = new ArrayList<>();

    public List<String> getErrorsList() {
        return errorsList;
    }

    @Override
    public void warning(final SAXParseException exception) throws SAXException {
        this.errorsList.add(prepareExceptionDescription(exception));
    }

    @Override
    public void error(final SAXParseException exception) throws SAXException {
        this.errorsList.add(prepareExceptionDescription(exception));
    }

    @Override
    public void fatalError(final SAXParseException exception) throws SAXException {
        this.errorsList.add(prepareExceptionDescription(exception));
    }

    private String prepareExceptionDescription(final SAXParseException exception) {
        return exception.getLocalizedMessage();
    }

}
