/*
 * Unit tests of XMLParser's reading helpers on hand-built JDOM elements, pinning down how lenient
 * each one is: which words count as booleans, how numbers are rounded, and which missing values
 * throw XMLImportException and which come back empty.
 */
package com.dalmeto.EKonsilPDFGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.jupiter.api.Test;

class XMLParserTest {
	private final XMLParser parser = new XMLParser();

	@Test
	void readsBooleanWordsAndGivesNullForOthers() {
		Element e = new Element("e");
		// setAttribute returns the element and overwrites attribute a, so one element serves every
		// word; case does not matter, and the word doubles as the failure message.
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
		// 2.5 reads as 3 and an unparsable value as 0; only a missing attribute throws.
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

	@Test
	void findsAChildItCreatedInItsNamespace() {
		XMLParser ha = new XMLParser(Namespace.getNamespace("http://www.dalmeto.de/konsil/ha/v1.0"));
		Element root = new Element("Anfrage", ha.namespace);
		// The second call must return the child the first call added, not append another, as the
		// child count of 1 confirms.
		assertSame(ha.getOrCreateChild(root, "Behandler"), ha.getOrCreateChild(root, "Behandler"));
		assertEquals(1, root.getChildren().size());
	}
}
