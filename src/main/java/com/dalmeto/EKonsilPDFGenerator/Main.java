package com.dalmeto.EKonsilPDFGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Start of the command-line tool: renders one eKonsil XML document as a PDF. If that fails, the
 * message meant for the reader (for example the list of schema errors) goes into the error file.
 */
public class Main {
	private static final Logger LOG = LogManager.getLogger(Main.class);

	public static void main(String[] args) {
		// With fewer than three arguments only the usage line is printed; no PDF and no error file
		// are written.
		if (args.length < 3) {
			System.out.println("Aufruf: Main <xml-datei> <pdf-datei> <fehler-datei>");
			return;
		}
		File xml = new File(args[0]);
		File pdf = new File(args[1]);
		File err = new File(args[2]);

		try {
			PDFGenerator gen = new PDFGenerator(xml, pdf, err);
			gen.generate_pdf();
		} catch (Exception e) {
			LOG.error("Nope", e);
			try {
				// String.valueOf turns a null message into the text "null", so the error file is
				// still written when the exception carries none.
				Files.write(err.toPath(), String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e1) {
				LOG.error("Fehlerdatei konnte nicht geschrieben werden", e1);
			}
		}
	}
}
