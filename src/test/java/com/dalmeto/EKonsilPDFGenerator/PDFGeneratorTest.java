/*
 * End-to-end tests of the PDF generator, mostly run through Main.main, with the XML, attachments
 * and outputs all written into one JUnit temporary folder. A successful run is checked by loading
 * the produced PDF with PDFBox and searching its extracted text. A failure is checked through the
 * error file Main writes or the exception the generator throws. Attachments are created on the
 * fly, so any test that needs them must first call writeAttachments on the XML's folder.
 */
package com.dalmeto.EKonsilPDFGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFGeneratorTest {
	@TempDir
	Path dir;

	private static String resource(String name) throws IOException {
		// A missing resource gives a null stream, so readAllBytes fails with a
		// NullPointerException rather than returning text.
		try (InputStream in = PDFGeneratorTest.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private File write(String name, String content) throws IOException {
		return Files.writeString(dir.resolve(name), content).toFile();
	}

	/** Runs the command-line tool on the document and returns the PDF's pages' text from the given page on. */
	private String render(String xml, int fromPage, int expectedPages) throws IOException {
		// Main writes the error file only when generation throws, so its absence is the success
		// check; the fixed names mean a second render in one test overwrites doc.xml and doc.pdf.
		Main.main(new String[] { write("doc.xml", xml).getPath(), dir.resolve("doc.pdf").toString(), dir.resolve("err.txt").toString() });
		assertFalse(Files.exists(dir.resolve("err.txt")));
		try (PDDocument pdf = PDDocument.load(dir.resolve("doc.pdf").toFile())) {
			assertEquals(expectedPages, pdf.getNumberOfPages());
			PDFTextStripper stripper = new PDFTextStripper();
			// Pages count from 1, so fromPage 1 extracts the whole document and 2 skips the first
			// page.
			stripper.setStartPage(fromPage);
			return stripper.getText(pdf);
		}
	}

	private static void writeAttachments(Path folder) throws IOException {
		try (PDDocument befund = new PDDocument()) {
			PDPage page = new PDPage();
			befund.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(befund, page)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 12);
				cs.newLineAtOffset(50, 700);
				cs.showText("Inhalt des Vorbefunds");
				cs.endText();
			}
			befund.save(folder.resolve("befund.pdf").toFile());
		}
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("foto.png").toFile());
	}

	@Test
	void rendersTheShippedAnswer() throws IOException {
		String text = render(resource("/examples/test_fa.xml"), 1, 1);
		assertTrue(text.contains("eKonsil - Antwort des Facharztes"));
		assertTrue(text.contains("Geburtsdatum"));
		assertTrue(text.contains("männlich"));
		assertTrue(text.contains("31.01.1980"));
		assertTrue(text.contains("L40.0 B, L30.9 V L"));
		assertTrue(text.contains("max.mueller@example.org"));
	}

	@Test
	void rendersARequestWithItsAttachments() throws IOException {
		writeAttachments(dir);
		// request, list of Vorbefunde, the attached PDF's page, list of Bilder, the image
		String text = render(resource("/anfrage_ha.xml"), 1, 5);
		assertTrue(text.contains("eKonsil - Anfrage des Hausarztes"));
		assertTrue(text.contains("15.04.2026"));
		// The whole tail of the text is matched in order, so a reordered section, an extra line or
		// a missing page of the attached PDF fails the test; (?s) lets .* span line breaks.
		assertTrue(text.matches("(?s).*Vorbefunde\\s+Angehangene Dateien:\\s+Laborbefund März\\s+Inhalt des Vorbefunds\\s+Bilder\\s+Angehangene Dateien:\\s+Foto Unterarm\\s*"));
	}

	@Test
	void reportsEverySchemaErrorAndWritesNoPdf() throws IOException {
		// Two separate schema errors, the removed LANR element and the invalid Geschlecht value Q,
		// check that the error file lists each one on its own line starting with an asterisk.
		String bad = resource("/examples/test_fa.xml").replace("<com:LANR>123456601</com:LANR>", "").replace(">M</com:Geschlecht>", ">Q</com:Geschlecht>");
		File err = dir.resolve("err.txt").toFile();
		Main.main(new String[] { write("bad.xml", bad).getPath(), dir.resolve("bad.pdf").toString(), err.getPath() });
		assertFalse(Files.exists(dir.resolve("bad.pdf")));
		String message = Files.readString(err.toPath());
		assertTrue(message.startsWith("* "));
		assertTrue(message.matches("(?s).*\\* [^\\n]*LANR.*"));
		assertTrue(message.matches("(?s).*\\* [^\\n]*'Q'.*"));
	}

	@Test
	void refusesAnUnknownNamespace() throws IOException {
		File xml = write("ns.xml", resource("/examples/test_fa.xml").replace("konsil/fa/v1.0", "konsil/xx/v1.0"));
		// The unknown namespace is refused by the constructor itself, before generate_pdf is ever
		// called.
		Exception e = assertThrows(Exception.class, () -> new PDFGenerator(xml, dir.resolve("ns.pdf").toFile(), null));
		assertEquals("Der Namespace ist unbekannt!", e.getMessage());
	}

	@Test
	void refusesAttachmentsOutsideTheFolderOrMissing() throws Exception {
		writeAttachments(dir);
		Path sub = Files.createDirectory(dir.resolve("sub"));
		writeAttachments(sub);
		// "../befund.pdf" exists, but beside the folder of the XML, not in it
		String[][] cases = { { "../befund.pdf", "außerhalb" }, { "fehlt.pdf", "existiert nicht" } };
		for (String[] c : cases) {
			// The same file is rewritten for each case with only the attachment name swapped, and
			// c[0] is the assertion message, so a failure names its case.
			File xml = write("sub/ha.xml", resource("/anfrage_ha.xml").replace(">befund.pdf<", ">" + c[0] + "<"));
			PDFGenerator gen = new PDFGenerator(xml, sub.resolve("ha.pdf").toFile(), null);
			assertTrue(assertThrows(IOException.class, gen::generate_pdf).getMessage().contains(c[1]), c[0]);
		}
	}

	@Test
	void movesABoxThatDoesNotFitToANewPage() throws IOException {
		String longText = "Ein langer Satz der Beurteilung. ".repeat(80) + "Ende der Beurteilung.";
		// 80 copies of a 33-character sentence plus the final one come to 2,661 characters. Page 2
		// then has to start with the heading, which shows that the whole box moved instead of
		// splitting across the pages.
		String text = render(resource("/examples/test_fa.xml").replaceFirst("<BeurteilungText>[^<]*", "<BeurteilungText>" + longText), 2, 2);
		assertTrue(text.startsWith("Beurteilung\nEin langer Satz"));
		assertTrue(text.contains("Ende der Beurteilung."));
	}

	@Test
	void dropsCharactersTheStandardFontsCannotShow() throws IOException {
		// The test expects only the Ω to vanish, while the hyphen and the rest of the line stay.
		String text = render(resource("/examples/test_fa.xml").replace("Verdacht auf", "Ω-Verdacht auf"), 1, 1);
		assertTrue(text.contains("-Verdacht auf begleitendes Ekzem"));
		assertFalse(text.contains("Ω"));
	}
}
