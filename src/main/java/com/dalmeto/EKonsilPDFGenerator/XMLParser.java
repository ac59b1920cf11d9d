/*
 * Base helper for reading JDOM documents. It parses XML from a URL, stream or file with a builder
 * that turns off external entities and external DTD loading. It then offers read and require
 * helpers that look up children and attributes in the parser's current namespace. The read
 * variants answer absence with null, zero, false or an empty string, while the require variants
 * throw XMLImportException naming the element involved. The namespace and date format are mutable
 * instance state. A subclass sets the format through setDateFormat before it reads any date
 * attributes.
 */
package com.dalmeto.EKonsilPDFGenerator;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class XMLParser {
    final private static Logger LOG = LogManager.getLogger(XMLParser.class);
    /**
     * Used by every helper that takes no Namespace argument. Changing it affects all later lookups
     * on this instance.
     */
    protected Namespace namespace;

    /**
     * No constructor sets this, so it stays null until setDateFormat is called.
     * readDateTimeAttribute and readDateAttribute depend on it.
     */
    private DateTimeFormatter dateFormat;

    public XMLParser() {
        // NO_NAMESPACE makes the default lookups match only elements that have no namespace.
        this(Namespace.NO_NAMESPACE);
    }

    public XMLParser(final Namespace namespace) {
        this.namespace = namespace;
    }

    /**
     * Returns this, so the call can be chained with other setters.
     */
    public XMLParser setNamespace(final Namespace namespace) {
        this.namespace = namespace;
        return this;
    }

    /**
     * Compiles a Joda pattern such as "yyyyMMdd" and stores the resulting formatter.
     */
    protected XMLParser setDateFormat(final String pattern) {
        return setDateFormat(DateTimeFormat.forPattern(pattern));
    }

    protected XMLParser setDateFormat(final DateTimeFormatter dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    // Builder that does not resolve external entities or DTDs
    private static SAXBuilder createBuilder() {
        // A fresh builder for each parse, so no builder state carries over between calls.
        final SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This Xerces feature keeps a DOCTYPE from fetching its DTD even though the builder does
        // not validate.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Callers get either a document or an unchecked XMLImportException, never null. The log line
     * names the URL path before the exception is rethrown.
     */
    protected Document parseDocument(final URL resourceLocation) {
        final SAXBuilder builder = createBuilder();
        try {
            return builder.build(resourceLocation);
        } catch (final JDOMException e) {
            XMLParser.LOG.error("Error parsing XML of File {}",
                    resourceLocation.getPath());
            throw new XMLImportException(e);
        } catch (final IOException e) {
            XMLParser.LOG.error("Error reading File {}", resourceLocation.getPath());
            throw new XMLImportException(e);
        }
    }

    /**
     * Same contract as the URL variant, but there is no location to log, so the messages are
     * generic.
     */
    protected Document parseDocument(final InputStream inputStream) {
        final SAXBuilder builder = createBuilder();
        try {
            return builder.build(inputStream);
        } catch (final JDOMException e) {
            XMLParser.LOG.error("Error parsing XML-Stream.");
            throw new XMLImportException(e);
        } catch (final IOException e) {
            XMLParser.LOG.error("Error reading XML-Stream.");
            throw new XMLImportException(e);
        }
    }

    /**
     * Unlike the other two overloads, this one logs a parse or read failure and returns null, so
     * callers must null-check the result.
     */
    protected Document parseDocument(final File resourceLocation) {
        final SAXBuilder builder = createBuilder();
        Document document = null;
        try {
            document = builder.build(resourceLocation);
        } catch (final JDOMException e) {
            XMLParser.LOG.error("Error parsing XML of File {}", resourceLocation);
        } catch (final IOException e) {
            XMLParser.LOG.error("Error reading File {}", resourceLocation);
        }
        return document;
    }

    /**
     * Only a missing attribute throws; an empty value is returned as it is. The attribute is
     * looked up by its plain name, and the message adds the parser's namespace URI for context.
     */
    protected String requireAttribute(final Element element, final String attributeName) {
        final String result = element.getAttributeValue(attributeName);
        if (result == null) {
            throw new XMLImportException("Element " + element.getName() + " does not have the required attribute " + attributeName + " for namespace " + this.namespace.getURI());
        }
        return result;
    }

    /**
     * A missing or empty value gives null. Any other value is parsed with the stored formatter,
     * and a value that does not match the pattern makes Joda throw IllegalArgumentException.
     */
    protected DateTime readDateTimeAttribute(final Element element, final String attributeName) {
        final String value = element.getAttributeValue(attributeName);
        if ((value == null) || value.isEmpty()) {
            return null;
        } else {
            return DateTime.parse(value, this.dateFormat);
        }
    }

    /**
     * Applies the same null and empty rules as readDateTimeAttribute, then converts the result to
     * java.util.Date.
     */
    protected Date readDateAttribute(final Element element, final String attributeName) {
        final DateTime value = readDateTimeAttribute(element, attributeName);
        return value == null ? null : value.toDate();
    }

    /**
     * Throws both when the attribute is missing and when its value is not a recognised token. For
     * example, "yes" maps to null and so throws.
     */
    protected boolean requireBooleanAttribute(final Element element, final String attributeName) {
        final Boolean result = readBooleanAttributeOrNull(element, attributeName);
        if (result == null) {
            throw new XMLImportException("Attribute '" + attributeName + "' of Element '" + element.getName() + "' can not be interpreted as boolean.");
        }
        return result;
    }

    /**
     * "1", or true, t or j in any case, gives TRUE. "0", or false, f or n in any case, gives
     * FALSE. The digits must match exactly, so "J" gives TRUE but "2" or "yes" gives null, the
     * same as a missing or empty value.
     */
    protected Boolean readBooleanAttributeOrNull(final Element element, final String attributeName) {
        final String value = element.getAttributeValue(attributeName);
        if ((value == null) || value.isEmpty()) {
            return null;
        } else if ("1".equals(value) || "true".equalsIgnoreCase(value)
                || "t".equalsIgnoreCase(value) || "j".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        } else if ("0".equals(value) || "false".equalsIgnoreCase(value)
                || "f".equalsIgnoreCase(value) || "n".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Lenient form: a missing, empty or unrecognised value all read as false.
     */
    protected boolean readBooleanAttribute(final Element element, final String attributeName) {
        final Boolean result = readBooleanAttributeOrNull(element, attributeName);
        return result != null ? result.booleanValue() : false;
    }

    /**
     * A missing or empty value gives 0, not null. A non-integer such as "1.5" makes
     * Integer.parseInt throw NumberFormatException.
     */
    protected Integer readIntegerAttribute(final Element element, final String attributeName) {
        final String value = element.getAttributeValue(attributeName);
        if ((value == null) || value.isEmpty()) {
            return 0;
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * Same rules as readIntegerAttribute: missing or empty gives 0F, and unparsable text throws
     * NumberFormatException.
     */
    protected Float readFloatAttribute(final Element element, final String attributeName) {
        final String value = element.getAttributeValue(attributeName);
        if ((value == null) || value.isEmpty()) {
            return 0F;
        } else {
            return Float.parseFloat(value);
        }
    }


    /**
     * Only a missing attribute throws. Other values go through two parse attempts. For example,
     * "3.6" fails Integer.valueOf, parses as the float 3.6, and Math.round gives 4.
     */
    protected Integer requireIntegerAttribute(final Element element, final String attributeName) {
        final String value = element.getAttributeValue(attributeName);
        if (value == null) {
            throw new XMLImportException("Element " + element.getName() + " does not have the required attribute " + attributeName + " for namespace " + this.namespace.getURI());
        }
        // This 0 is returned when both parses fail, as for "abc" or an empty string, with both
        // failures logged.
        Integer result = 0;
        try {
            result = Integer.valueOf(value);
        } catch (final NumberFormatException e) {
            XMLParser.LOG.error("Illegal Integer-Value: {}", value);
            try {
                result = Math.round(Float.valueOf(value));
            } catch (final NumberFormatException f) {
                XMLParser.LOG.error("Illegal Numeric-Value: {}", value);
            }
        }
        return result;
    }

    /**
     * No float fallback here, so "3.6" or "" makes Long.valueOf throw NumberFormatException.
     */
    protected Long requireLongAttribute(final Element element, final String attributeName) {
        final String value = element.getAttributeValue(attributeName);
        if (value == null) {
            throw new XMLImportException("Element " + element.getName() + " does not have the required attribute " + attributeName + " for namespace " + this.namespace.getURI());
        }
        return Long.valueOf(value);
    }

    /**
     * Turns an empty result into an exception, so a caller that gets a list back can rely on it
     * having at least one element.
     */
    protected List<Element> requireChildren(final Element parentElement, final String childElementName, final Namespace namespace) {
        final List<Element> result = getChildren(parentElement, childElementName, namespace);
        if ((result == null) || result.isEmpty()) {
            throw new XMLImportException("Element '" + parentElement.getName() + "' does not have any children '" + childElementName + "' for namespace '" + namespace.getURI() + "'");
        }
        return result;
    }

    protected List<Element> requireChildren(final Element parentElement, final String childElementName) {
        return requireChildren(parentElement, childElementName, this.namespace);
    }

    /**
     * Never returns null; if no child matches, the result is an empty list.
     */
    protected List<Element> getChildren(final Element parentElement, final String childElementName, final Namespace namespace) {
        List<Element> result = parentElement.getChildren(childElementName, namespace);
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    protected List<Element> getChildren(final Element parentElement, final String childElementName) {
        return getChildren(parentElement, childElementName, this.namespace);
    }

    /**
     * The only lookup here that accepts a null parent. It returns null if the parent or child is
     * absent. Otherwise getTextNormalize trims the text and collapses inner whitespace, so "  a
     * b " becomes "a b".
     */
    protected String getChildContent(final Element parentElement, final String childElementName) {
        if (parentElement != null) {
            final Element child = parentElement.getChild(childElementName, this.namespace);
            if (child != null) {
                return child.getTextNormalize();
            }
        }
        return null;
    }

    /**
     * Throws instead of returning null. The message names the namespace that was searched.
     */
    protected Element requireChild(final Element parentElement, final String childElementName, final Namespace namespace) {
        final Element result = parentElement.getChild(childElementName, namespace);
        if (result == null) {
            throw new XMLImportException("Element '" + parentElement.getName() + "' does not have a child '" + childElementName + "' for namespace '" + namespace.getURI() + "'");
        }
        return result;
    }

    /**
     * Removes only the first child with that name in the parser's namespace, and reports whether
     * one was removed.
     */
    protected boolean removeChild(final Element parentElement, final String childElementName) {
        return parentElement.removeChild(childElementName, this.namespace);
    }

    protected Element requireChild(final Element parentElement, final String childElementName) {
        return requireChild(parentElement, childElementName, this.namespace);
    }

    /**
     * Returns null if there is no such child, unlike requireChild.
     */
    protected Element getChild(final Element parentElement, final String childElementName, final Namespace namespace) {
        return parentElement.getChild(childElementName, namespace);
    }

    protected Element getChild(final Element parentElement, final String childElementName) {
        return parentElement.getChild(childElementName, this.namespace);
    }

    /**
     * If no such child exists, a new empty one is appended to the end of the parent's content and
     * returned.
     */
    protected Element getOrCreateChild(final Element parentElement, final String childElementName) {
        Element e = parentElement.getChild(childElementName, this.namespace);
        if (e == null) {
            // The new child gets the parser's namespace, so a later call finds it again.
            e = new Element(childElementName, this.namespace);
            parentElement.addContent(e);
        }
        return e;
    }

    protected String readChildAttribute(final Element parentElement, final String childElementName, final String attributeName) {
        return readChildAttribute(parentElement, childElementName, attributeName, this.namespace);
    }

    /**
     * Returns null both when the child is missing and when the attribute is missing, so the caller
     * cannot tell the two cases apart.
     */
    protected String readChildAttribute(final Element parentElement, final String childElementName, final String attributeName, final Namespace namespace) {
        final Element element = parentElement.getChild(childElementName, namespace);
        if (element != null) {
            return element.getAttributeValue(attributeName);
        } else {
            return null;
        }
    }

    /**
     * Throws in either null case from readChildAttribute, which is why the message mentions both
     * the child and the attribute.
     */
    protected String requireChildAttribute(final Element parentElement, final String childElementName, final String attributeName) {
        final String result = readChildAttribute(parentElement, childElementName, attributeName);
        if (result == null) {
            throw new XMLImportException("Element '" + parentElement.getName() + "' does not have a child '" + childElementName + "' with attribute '" + attributeName + "'.");
        }
        return result;
    }

    protected String readChildValue(final Element parentElement, final String childElementName) {
        return readChildValue(parentElement, childElementName, this.namespace);
    }

    /**
     * getText returns the raw text without trimming, unlike getChildContent. An empty child gives
     * "", not null.
     */
    protected String readChildValue(final Element parentElement, final String childElementName, final Namespace namespace) {
        final Element element = parentElement.getChild(childElementName, namespace);
        if (element != null) {
            return element.getText();
        } else {
            return null;
        }
    }

    protected String requireChildValue(final Element parentElement, final String childElementName) {
        return requireChildValue(parentElement, childElementName, this.namespace);
    }

    /**
     * Only a missing child throws; an empty child passes through as "".
     */
    protected String requireChildValue(final Element parentElement, final String childElementName, final Namespace namespace) {
        final String result = readChildValue(parentElement, childElementName, namespace);
        if (result == null) {
            throw new XMLImportException("Element '" + parentElement.getName() + "' does not have a child '" + childElementName + "' with a legal value.");
        }
        return result;
    }

    /**
     * Rewrites a child's date text from one Joda pattern to another. For example, formatIn
     * "yyyyMMdd" with formatOut "dd.MM.yyyy" turns an eight-digit day into the dotted form. A
     * missing or empty value, or an empty formatIn, gives "". A value that does not match formatIn
     * throws IllegalArgumentException.
     */
    protected String readChildDateTimeValue(final Element parentElement, final String childElementName, final String formatIn, final String formatOut) {
        final String value = readChildValue(parentElement, childElementName, this.namespace);
        if (!Strings.isNullOrEmpty(value) && !Strings.isNullOrEmpty(formatIn)) {
            final DateTime dt = DateTime.parse(value, DateTimeFormat.forPattern(formatIn));
            return dt.toString(formatOut);
        }
        return "";
    }

}
