package com.dalmeto.EKonsilPDFGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class XMLParserTest {
	private final XMLParser parser = new XMLParser();

	@Test
	void readsBooleanWordsAndGivesNullForOthers() {
		Element e = new Element("e");
		for (String yes : new String[] { "1", "TRUE", "t", "J" }) {
			assertEquals(Boolean.TRUE, parser.readBooleanAttributeOrNull(e.setAttribute("a", yes), "a"), yes);
		}
		for (String no : new String[] { "0", "False", "f", "n" }) {
			assertEquals(Boolean.FALSE, parser.readBooleanAttributeOrNull(e.setAttribute("a", no), "a"), no);
		}
		assertNull(parser.readBooleanAttributeOrNull(e.setAttribute("a", "yes"), "a"));
	}

	@Test
	void roundsDecimalIntegersAndFailsOnlyWhenMissing() {
		Element e = new Element("e");
		assertEquals(3, parser.requireIntegerAttribute(e.setAttribute("a", "2.5"), "a"));
		assertEquals(0, parser.requireIntegerAttribute(e.setAttribute("a", "x"), "a"));
		assertThrows(XMLImportException.class, () -> parser.requireIntegerAttribute(e, "b"));
	}

	@Test
	void requiresChildrenButReadsAMissingDateAsEmpty() {
		Element e = new Element("e");
		assertThrows(XMLImportException.class, () -> parser.requireChildren(e, "kind"));
		assertEquals("", parser.readChildDateTimeValue(e, "Termin", "yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy"));
	}
}
