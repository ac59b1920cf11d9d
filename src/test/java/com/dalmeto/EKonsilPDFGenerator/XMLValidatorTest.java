/*
 * Checks that validateAgainstXSDs reports validity as a boolean instead of throwing: the shipped
 * example passes, and the same document fails once its birth date reads 31.01.1980 instead of the
 * compact 19800131.
 */
package com.dalmeto.EKonsilPDFGenerator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLValidatorTest {
	@Test
	void acceptsTheExampleAndRefusesABrokenDocument(@TempDir Path dir) throws Exception {
		File example = new File(XMLValidator.class.getResource("/examples/test_fa.xml").toURI());
		assertTrue(XMLValidator.validateAgainstXSDs(example));

		Path broken = dir.resolve("broken.xml");
		Files.writeString(broken, Files.readString(example.toPath()).replace("<com:Geburtsdatum>19800131", "<com:Geburtsdatum>31.01.1980"));
		assertFalse(XMLValidator.validateAgainstXSDs(broken.toFile()));
	}
}
