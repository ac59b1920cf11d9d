/*
 * Checks an XML file against bundled XSD schemas and gives a yes or no answer. The public overload
 * opens three schema resources from the classpath and hands them to the package-level overload.
 * That overload compiles the schemas into one Schema and validates the file with external DTD
 * access disabled. Any SAXException from compiling or validating is printed and becomes false,
 * while IO failures reach the caller.
 */
package com.dalmeto.EKonsilPDFGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class XMLValidator
{
	private final static Logger LOG = LogManager.getLogger(XMLValidator.class);
	
	/**
	 * The common schema is passed first, ahead of the two that follow. The try-with-resources
	 * block keeps all three streams open until validation returns, then closes them.
	 */
	public static boolean validateAgainstXSDs(final File xml) throws IOException {
		final URL xsd1 = XMLValidator.class.getResource("/xsd/KON_fa_v1_0.xsd");
		final URL xsd2 = XMLValidator.class.getResource("/xsd/KON_ha_v1_0.xsd");
		final URL xsd3 = XMLValidator.class.getResource("/xsd/common/KON_common_v1_0.xsd");
		try (InputStream in1 = xsd1.openStream(); InputStream in2 = xsd2.openStream(); InputStream in3 = xsd3.openStream()) {
			return validateAgainstXSDs(xml, new Source[] { new StreamSource(in3), new StreamSource(in2), new StreamSource(in1) });
		}
	}

	/**
	 * Returns true only when both newSchema and validate finish without a SAXException. A broken
	 * schema therefore yields false, the same as an invalid document.
	 */
	static boolean validateAgainstXSDs(final File xml, final Source[] xsds) throws IOException {
		try {
			final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			final Schema schema = factory.newSchema(xsds);
			final Validator validator = schema.newValidator();
			// the validated document may not load external DTDs
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.validate(new StreamSource(xml));
		} catch (final SAXException e) {
			System.out.println("Exception: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Manual entry point that validates a bundled example file from the classpath. The boolean
	 * result is discarded, so only the log lines and any printed exception show the outcome.
	 */
	public static void main(final String[] args) {
		XMLValidator.LOG.info("los gehts");
		final URL xml = XMLValidator.class.getResource("/examples/test_fa.xml");
		try {
			XMLValidator.validateAgainstXSDs(new File(xml.getFile()));
		} catch (final IOException e) {
			e.printStackTrace();
		}
		XMLValidator.LOG.info("fertig");
	}
}
