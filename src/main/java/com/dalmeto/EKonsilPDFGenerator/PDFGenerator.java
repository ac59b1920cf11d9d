/*
 * Validates a clinical XML document and renders it as an A4 PDF with PDFBox. The constructor picks
 * an XSD pair from the root element's namespace, validates the file against it and compiles the
 * same pair into an XMLBeans type system, whose xs:documentation text supplies the printed labels.
 * generate_pdf then draws a header and two column blocks, followed by variant-specific sections.
 * Each section is measured first and drawn second, so a box that would run below the bottom margin
 * moves to a new page. Attachment lists and the referenced PDFs or images are appended last. All
 * drawing goes through the shared document, page and contentStream fields, and every draw method
 * takes a test flag: with test true it only returns the height it would use.
 */
package com.dalmeto.EKonsilPDFGenerator;

import com.google.common.base.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.apache.xmlbeans.SchemaAnnotation;
import org.apache.xmlbeans.SchemaLocalElement;
import org.apache.xmlbeans.SchemaParticle;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.jdom2.Element;
import org.xml.sax.SAXException;

/**
 * Reads the XML through inherited helpers (parseDocument, requireChild, getChild, getChildren,
 * requireChildValue, readChildValue, readChildDateTimeValue). An instance only exists after
 * validation passed, and generate_pdf is the one public step after construction.
 */
public class PDFGenerator extends XMLParser {
	private static final Logger LOG = LogManager.getLogger(PDFGenerator.class);

	private static final String umfrageLink = "https://www.ntgt.de/a/s.aspx?s=437740X91599332X88968";

	private final File xmlFile;
	/**
	 * Parsed once in the constructor; every drawn section is looked up below this element.
	 */
	private final Element rootXML;
	/**
	 * Set from the root namespace. It chooses both the section methods in generate_pdf and which
	 * child groups are treated as attachments.
	 */
	private final Boolean isFA;
	/**
	 * Compiled from the same two XSDs used for validation; read only by the label lookup in
	 * requireXSDAnnotation and findLocalElement.
	 */
	private SchemaTypeSystem xsdSchemaTypeSystem;
	
	private File pdfFile;
	private File errFile;
	/**
	 * Mutable drawing state shared by all draw methods. Whenever a new page starts, page and
	 * contentStream are replaced, and every helper writes into whatever contentStream holds at
	 * that moment.
	 */
	private PDDocument document;
	private PDPage page;
	private PDPageContentStream contentStream;
	
	/**
	 * Layout values in PDF points, all assigned in generate_pdf before the first draw call; the
	 * draw methods read them instead of taking parameters.
	 */
	private PDFont font;
	private PDFont fontBOLD;
	private float fontSize1;
	private float fontSize2;
	private float fontSize3;
	/**
	 * Column edges: labels of the left column start at xMin and their values at x1; labels of the
	 * right column start at x2 and their values at x3; x4 bounds the right value column.
	 */
	private float xMin;
	private float x1;
	private float x2;
	private float x3;
	private float x4;
	private float xMax;
	
	/**
	 * Every failure (unknown namespace, schema compile error, validation errors) is thrown out of
	 * the constructor, so no half-initialised generator is returned.
	 */
	public PDFGenerator(File xmlFile, File pdfFile, File errFile) throws Exception {
		super(null);		
		
		this.xmlFile = xmlFile;
		this.pdfFile = pdfFile;
		
		// namespace ermitteln
		this.rootXML = parseDocument(xmlFile).getRootElement();
		// The common XSD is needed in both cases; only the second schema depends on the namespace.
		URL xsd1 = XMLValidator.class.getResource("/xsd/common/KON_common_v1_0.xsd");			
		URL xsd2 = null;
		// Only the two namespace URIs below are accepted; any other one stops before any schema
		// work is done.
		if (rootXML.getNamespace().getURI().equals("http://www.dalmeto.de/konsil/fa/v1.0")) {
			this.isFA = true;
			xsd2 = XMLValidator.class.getResource("/xsd/KON_fa_v1_0.xsd");			
		} else if (rootXML.getNamespace().getURI().equals("http://www.dalmeto.de/konsil/ha/v1.0")) {
			this.isFA = false;
			xsd2 = XMLValidator.class.getResource("/xsd/KON_ha_v1_0.xsd");			
		} else {
			throw new Exception("Der Namespace ist unbekannt!");
		}
		
		// anhand der xsd vorlagen darf sich das typesystem schema generieren
		this.xsdSchemaTypeSystem = XmlBeans.compileXsd(
				new XmlObject[]{ 
						XmlObject.Factory.parse(xsd1), 
						XmlObject.Factory.parse(xsd2) 
				}, 
				XmlBeans.getBuiltinTypeSystem(),
				null
		);
		
		// validieren
		try (InputStream in1 = xsd1.openStream(); InputStream in2 = xsd2.openStream()) {
			// Both schema sources go into one Schema, so the validator sees the definitions of the
			// common file and the variant file together.
			Source[] source = { new StreamSource(in1), new StreamSource(in2) };
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = sf.newSchema(source);
			Validator validator = schema.newValidator();
			// keine externen DTDs beim Validieren nachladen
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// The handler collects messages instead of stopping at the first one, so a single
			// validation run reports every schema violation.
			XMLErrorHandler errorHandler = new XMLErrorHandler();
			validator.setErrorHandler(errorHandler);
			validator.validate(new StreamSource(xmlFile));
			List<String> errors = errorHandler.getErrorsList();
			if (errors.size() > 0) {
				// Example: the errors "a" and "b" become "* a\n* b", one bullet per line, used for
				// both the log and the exception.
				String joined = "* " + String.join("\n* ", errors);
				LOG.error("XML passt nicht zum Schema: \n" + joined);
				throw new Exception(joined);
			}			
		}
		catch (SAXException e) {
			// wenn schief gegangen, beende!
			LOG.error("XML passt nicht zum Schema: \n" + e.getMessage());
			// SAX failures from schema loading or parsing are rethrown as a plain Exception that
			// carries only the message.
			throw new Exception(e.getMessage());
		}				
	}
	
	/**
	 * Builds a new PDDocument on each call, draws everything top-down with a running y, saves the
	 * file and closes the document in the finally block. The order matters: contentStream must be
	 * closed before the attachments, because they open their own streams on new pages.
	 */
	public void generate_pdf() throws Exception {
		document = new PDDocument();
		try {
			page = new PDPage(PDRectangle.A4);
			document.addPage(page);
		
			font = PDType1Font.HELVETICA;
			fontBOLD = PDType1Font.HELVETICA_BOLD;
			fontSize1 = 14.0f;
			fontSize2 = 11.0f;
			fontSize3 = 9.0f;
			// With the A4 crop box (about 595.28 x 841.89 points) this gives xMin 30, xMax 565.28,
			// x1 130, x2 297.64, x3 397.64 and x4 515.28.
			xMin = page.getCropBox().getLowerLeftX() + 30;
			xMax = page.getCropBox().getUpperRightX() - 30;
			x1 = xMin + 100;		
			// x2 is the horizontal midpoint between the margins and marks where the right column
			// starts.
			x2 = xMin + 0.5f * (xMax - xMin);
			x3 = x2 + 100;
			x4 = xMax - 50;

			
			contentStream = new PDPageContentStream(document, page);
			// y counts down from 30 points below the top edge, about 811.89 on A4. Each draw call
			// returns the height it used, and that height is subtracted.
			float y = page.getCropBox().getUpperRightY() - 30;
		
			// drawLine always reports 20 points, whatever the line width.
			y -= drawLine(y, 1, false);

			// header
	        y -= drawTextLine(requireXSDAnnotation(rootXML), fontBOLD, fontSize1, Color.BLACK, xMin, y, false);
		
			// A 3-point rule separates the header title from the Behandler block.
			y -= drawLine(y, 3, false);
		
			// behandler
			Element behandler = requireChild(rootXML, "Behandler");
			// The Behandler and patient blocks are drawn directly, without the fit check done by
			// drawBoxWithNewPage, so they always land on the first page.
			y -= drawBehandler(behandler, y, false);

			y -= drawLine(y, 1, false);
		
			// patientendaten
			Element patientendaten = requireChild(rootXML, "Patientendaten");
			y -= drawPatient(patientendaten, y, false);
		
			// kontaktaufnahme
			Element kontaktaufnahme = requireChild(patientendaten, "Kontaktaufnahme");

			// The method names are resolved by reflection and must match a private method taking
			// (Element, float, boolean), or drawBoxWithNewPage throws NoSuchMethodException.
			if (isFA) {
				y = drawBoxWithNewPage(kontaktaufnahme, y, "drawKontaktaufnahmeFA");
				y = drawBoxWithNewPage(getChild(rootXML, "Beurteilung"), y, "drawBeurteilung");
				y = drawBoxWithNewPage(getChild(rootXML, "Diagnose"), y, "drawDiagnoseFA");
				// drawEmpfehlung returns 0 for a missing element, so drawBoxWithNewPage then
				// returns y unchanged and draws neither rule nor box.
				y = drawBoxWithNewPage(getChild(rootXML, "Empfehlung"), y, "drawEmpfehlung");
			} else {
				y = drawBoxWithNewPage(kontaktaufnahme, y, "drawKontaktaufnahmeHA");
				y = drawBoxWithNewPage(getChild(rootXML, "Intention"), y, "drawIntention");
				y = drawBoxWithNewPage(getChild(rootXML, "Diagnose"), y, "drawDiagnoseHA");
				y = drawBoxWithNewPage(getChild(rootXML, "Fragestellung"), y, "drawFragestellung");
			}

			// schließe contentStream bevor du digitale Anhänge prüfst
			contentStream.close();
		
			// digitale anhänge 
			if (isFA) {
				// Each group starts its own page with a list of file names and then appends the
				// files. drawDokumente returns at once for a missing group or one without Dokument
				// children.
				drawDokumente(getChild(rootXML, "Sonstiges"));
			} else {
				drawDokumente(getChild(rootXML, "Labordaten"));
				drawDokumente(getChild(rootXML, "Vorbefunde"));
				drawDokumente(getChild(rootXML, "Bilder"));
				drawDokumente(getChild(rootXML, "Medikation"));
				drawDokumente(getChild(rootXML, "Allergien"));
				drawDokumente(getChild(rootXML, "Anmerkung"));
			}
		
			LOG.info("schreibe pdf");
			// Saving happens inside the try, so any error while drawing or appending skips the
			// save and goes straight to the cleanup below.
			document.save(pdfFile);
			LOG.info("schreibe pdf fertig");
		} finally {
			// Also after an error: the open content stream and the document are closed.
			if (contentStream != null) contentStream.close();
			// Closing releases the document's resources; the next call to generate_pdf starts with
			// a new PDDocument.
			document.close();
		}
		LOG.info("räume auf");
	}

	/**
	 * Returns the new absolute y, unlike the draw methods it calls, which return heights. The box
	 * is measured with test true, a page break is decided, and then the same method is called
	 * again with test false at the final position.
	 */
	private float drawBoxWithNewPage(Element element, float y, String drawBoxName) 
			throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, IOException {
		// Looked up on every call; the reflective signature fixes the parameter order element, y,
		// test.
		Method method = PDFGenerator.class.getDeclaredMethod(drawBoxName, Element.class, float.class, boolean.class);
		
		// test if element fits on this page
		float yTemp = y;
		
		// The measurement starts below the 20-point separator rule, as the real drawing will.
		yTemp -= drawLine(y, 1, true);
		float dy = (float)method.invoke(this, element, yTemp, true);
		// A zero height means there is nothing to draw: no rule, no page break, y unchanged.
		if (dy == 0) return y;
		
		// For the A4 crop box the lower-left corner is at 0, so ymin is 30.
		float ymin = page.getCropBox().getLowerLeftX() + 30;		
		// Example: yTemp 100 and a measured height of 80 give a bottom at 20, which is below 30,
		// so the box moves to a new page.
		if (yTemp - dy < ymin) {
			// opening new page
			contentStream.close();			
			page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			contentStream = new PDPageContentStream(document, page);
			y = page.getCropBox().getUpperRightY() - 30;
		}
		
		// draw it
		y -= drawLine(y, 1, false);
		// The second invocation draws for real. With the same element and layout it yields the
		// same height as the measurement, and the caller continues below it.
		dy = (float)method.invoke(this, element, y, false);	        		
		return y - dy;
	}
	
    /**
     * Two columns under a bold heading: treating-doctor fields on the left (labels at xMin, values
     * at x1) and Betriebsstaette fields on the right (labels at x2, values at x3). Each row moves
     * down by the taller of label and value plus 4 points. The result is the height of the taller
     * column, measured from y.
     */
    private float drawBehandler(Element behandler, float y, boolean test) throws IOException {
    	// inhalte ermitteln
        Element bs = requireChild(behandler, "Betriebsstaette");
        Element adresse = requireChild(bs, "Adresse");
        Element kommunikationsdaten = getChild(bs, "Kommunikationsdaten");
        
		// columns
		float yM = y;
		// The heading uses 14 + 6 = 20 points, and both columns start below it.
		yM -= drawTextLine(getXSDAnnotationOrName(behandler), fontBOLD, fontSize1, Color.BLACK, xMin, y, test) + 6.0f;
		float yL = yM;
		float dy = 4.0f;
		// Width of the left value column: 297.64 - 130 - 5 = 162.64 points on A4. Longer values
		// wrap onto further lines.
		float w = x2 - x1 - 5;

		Element title = getChild(behandler, "Titel");
        if (title != null) {
    		float dy1 = drawTextLine(getXSDAnnotationOrName(title), font, fontSize3, Color.GRAY, xMin, yL, test);
    		// drawTextLine returns its font size (9 for labels) and drawTextBlock returns lines
    		// times font size (11 per line). A one-line value therefore advances the row by 11 + 4
    		// = 15, and an empty value by 9 + 4 = 13.
    		float dy2 = drawTextBlock(title.getText(), font, fontSize2, Color.BLACK, x1, yL, w, test);
            yL -= Math.max(dy1, dy2) + dy;
        }        

        Element vorname = requireChild(behandler, "Vorname");
		float dy1 = drawTextLine(getXSDAnnotationOrName(vorname), font, fontSize3, Color.GRAY, xMin, yL, test);
		float dy2 = drawTextBlock(vorname.getText(), font, fontSize2, Color.BLACK, x1, yL, w, test);
        yL -= Math.max(dy1, dy2) + dy;

        Element nachname = requireChild(behandler, "Nachname");
		dy1 = drawTextLine(getXSDAnnotationOrName(nachname), font, fontSize3, Color.GRAY, xMin, yL, test);
		dy2 = drawTextBlock(nachname.getText(), font, fontSize2, Color.BLACK, x1, yL, w, test);
        yL -= Math.max(dy1, dy2) + dy;

        Element lanr = requireChild(behandler, "LANR");
		dy1 = drawTextLine(getXSDAnnotationOrName(lanr), font, fontSize3, Color.GRAY, xMin, yL, test);
		dy2 = drawTextBlock(lanr.getText(), font, fontSize2, Color.BLACK, x1, yL, w, test);
        yL -= Math.max(dy1, dy2) + dy;

        // bs
        
		float yR = yM;
		// Width of the right value column: 515.28 - 397.64 - 5 = 112.64 points.
		w = x4 - x3 - 5;

        Element name = requireChild(bs, "Name");
		dy1 = drawTextLine(getXSDAnnotationOrName(name), font, fontSize3, Color.GRAY, x2, yR, test);
		dy2 = drawTextBlock(name.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
		yR -= Math.max(dy1, dy2) + dy;

        Element bsnr = requireChild(bs, "BSNR");
		dy1 = drawTextLine(getXSDAnnotationOrName(bsnr), font, fontSize3, Color.GRAY, x2, yR, test);
		dy2 = drawTextBlock(bsnr.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
        yR -= Math.max(dy1, dy2) + dy;

        Element strasse = requireChild(adresse, "Strasse");
        Element hausnummer = getChild(adresse, "Hausnummer");
		dy1 = drawTextLine(getXSDAnnotationOrName(strasse), font, fontSize3, Color.GRAY, x2, yR, test);
		String str = strasse.getText();
		// The house number is optional and is joined to the street with one space inside the same
		// value block.
		if (hausnummer != null) str += " " + hausnummer.getText();
		dy2 = drawTextBlock(str, font, fontSize2, Color.BLACK, x3, yR, w, test);
        yR -= Math.max(dy1, dy2) + dy;

        Element plz = requireChild(adresse, "Postleitzahl");
		dy1 = drawTextLine(getXSDAnnotationOrName(plz), font, fontSize3, Color.GRAY, x2, yR, test);
		dy2 = drawTextBlock(plz.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
        yR -= Math.max(dy1, dy2) + dy;

        Element ort = requireChild(adresse, "Ort");
		dy1 = drawTextLine(getXSDAnnotationOrName(ort), font, fontSize3, Color.GRAY, x2, yR, test);
		dy2 = drawTextBlock(ort.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
        yR -= Math.max(dy1, dy2) + dy;
        
        // Kommunikationsdaten is optional, and within it Telefonnummer and EMail are each
        // optional; missing ones take no row.
        if (kommunikationsdaten != null) {
            Element tel = getChild(kommunikationsdaten, "Telefonnummer");
            if (tel != null) {
        		dy1 = drawTextLine(getXSDAnnotationOrName(tel), font, fontSize3, Color.GRAY, x2, yR, test);
        		dy2 = drawTextBlock(tel.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
                yR -= Math.max(dy1, dy2) + dy;
            }
            
            Element email = getChild(kommunikationsdaten, "EMail");
            if (email != null) {
        		dy1 = drawTextLine(getXSDAnnotationOrName(email), font, fontSize3, Color.GRAY, x2, yR, test);
        		dy2 = drawTextBlock(email.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
                yR -= Math.max(dy1, dy2) + dy;
            }
        }
        
		// The heading is included in both y - yL and y - yR, because both columns start at yM.
		return Math.max(y - yL, y - yR) ;
    }
    
    /**
     * Same two-column layout as drawBehandler, with 6-point row gaps. Patient, insurance and birth
     * data are on the left, address and contact data on the right. 20 extra points are added below
     * the block.
     */
    private float drawPatient(Element patientendaten, float y, boolean test) throws IOException {
    	// inhalte ermitteln
        Element patient = requireChild(patientendaten, "Patient");
        Element adresse = requireChild(patientendaten, "Adresse");
        Element kommunikationsdaten = getChild(patientendaten, "Kommunikationsdaten");
        Element versicherung = requireChild(patientendaten, "Versicherung");
        
		// columns
		float yM = y;
		yM -= drawTextLine(getXSDAnnotationOrName(patientendaten), fontBOLD, fontSize1, Color.BLACK, xMin, y, test) + 6.0f;
		float yL = yM;
		float dy = 6.0f;
		float w = x2 - x1 - 5;

		// links
		Element title = getChild(patient, "Titel");
        if (title != null) {
    		float dy1 = drawTextLine(getXSDAnnotationOrName(title), font, fontSize3, Color.GRAY, xMin, yL, test);
    		float dy2 = drawTextBlock(title.getText(), font, fontSize2, Color.BLACK, x1, yL, w, test);
            yL -= Math.max(dy1, dy2) + dy;
        }        

        Element vorname = getChild(patient, "Vorname");
		float dy1 = drawTextLine(getXSDAnnotationOrName(vorname), font, fontSize3, Color.GRAY, xMin, yL, test);
		float dy2 = drawTextBlock(vorname.getText(), font, fontSize2, Color.BLACK, x1, yL, w, test);
        yL -= Math.max(dy1, dy2) + dy;

        Element nachname = getChild(patient, "Nachname");
		dy1 = drawTextLine(getXSDAnnotationOrName(nachname), font, fontSize3, Color.GRAY, xMin, yL, test);
		dy2 = drawTextBlock(nachname.getText(), font, fontSize2, Color.BLACK, x1, yL, w, test);
        yL -= Math.max(dy1, dy2) + dy;

		Element geschlecht = getChild(patient, "Geschlecht");
        dy1 = drawTextLine(getXSDAnnotationOrName(geschlecht), font, fontSize3, Color.GRAY, xMin, yL, test);
        // Gender codes are compared ignoring case and drawn as German words; a code outside W, M,
        // X, D and U draws no value text.
        if (geschlecht.getText().equalsIgnoreCase("W")) {
            dy2 = drawTextLine("weiblich", font, fontSize2, Color.BLACK, x1, yL, test);
        }
        else if (geschlecht.getText().equalsIgnoreCase("M")) {
            dy2 = drawTextLine("männlich", font, fontSize2, Color.BLACK, x1, yL, test);
        }		
        else if (geschlecht.getText().equalsIgnoreCase("X")) {
            dy2 = drawTextLine("unbestimmt", font, fontSize2, Color.BLACK, x1, yL, test);
        }
        else if (geschlecht.getText().equalsIgnoreCase("D")) {
            dy2 = drawTextLine("divers", font, fontSize2, Color.BLACK, x1, yL, test);
        }
        else if (geschlecht.getText().equalsIgnoreCase("U")) {
            dy2 = drawTextLine("unbekannt", font, fontSize2, Color.BLACK, x1, yL, test);
        }        
        yL -= Math.max(dy1, dy2) + dy;

        Element geburtsdatum = getChild(patient, "Geburtsdatum");
		dy1 = drawTextLine(getXSDAnnotationOrName(geburtsdatum), font, fontSize3, Color.GRAY, xMin, yL, test);
		String gebISO = geburtsdatum.getText();
        // Expects at least eight characters in the form yyyyMMdd. For example "19800315" becomes
        // "15.03.1980"; an empty value prints nothing, and a shorter non-empty value makes
        // substring throw.
        String geb = Strings.isNullOrEmpty(gebISO) ? "" : gebISO.substring(6, 8) + "." + gebISO.substring(4, 6) + "." + gebISO.substring(0, 4);
		dy2 = drawTextLine(geb, font, fontSize2, Color.BLACK, x1, yL, test);
        yL -= Math.max(dy1, dy2) + dy;

        Element versichertennummer = getChild(versicherung, "Versichertennummer");
		dy1 = drawTextLine(getXSDAnnotationOrName(versichertennummer), font, fontSize3, Color.GRAY, xMin, yL, test);
		// The insurance values use drawTextLine, so they are neither wrapped nor width-limited;
		// each row is 11 + 6 = 17 points.
		dy2 = drawTextLine(versichertennummer.getText(), font, fontSize2, Color.BLACK, x1, yL, test);
        yL -= Math.max(dy1, dy2) + dy;
        
        Element versicherungsname = getChild(versicherung, "Versicherungsname");
		dy1 = drawTextLine(getXSDAnnotationOrName(versicherungsname), font, fontSize3, Color.GRAY, xMin, yL, test);
		dy2 = drawTextLine(versicherungsname.getText(), font, fontSize2, Color.BLACK, x1, yL, test);
        yL -= Math.max(dy1, dy2) + dy;

        Element kostentraegernummer = getChild(versicherung, "Kostentraegernummer");
		dy1 = drawTextLine(getXSDAnnotationOrName(kostentraegernummer), font, fontSize3, Color.GRAY, xMin, yL, test);
		dy2 = drawTextLine(kostentraegernummer.getText(), font, fontSize2, Color.BLACK, x1, yL, test);
        yL -= Math.max(dy1, dy2) + dy;
        
        Element versicherungsart = requireChild(versicherung, "Versicherungsart");
		dy1 = drawTextLine(getXSDAnnotationOrName(versicherungsart), font, fontSize3, Color.GRAY, xMin, yL, test);
		// Only the codes "1", "3" and "5" are matched, exactly, and each is printed with its code
		// in front.
		if (versicherungsart.getText().equals("1")) {
			dy2 = drawTextLine("1 = Mitglied ", font, fontSize2, Color.BLACK, x1, yL, test);			
		}
		else if (versicherungsart.getText().equals("3")) {
			dy2 = drawTextLine("3 = Familie ", font, fontSize2, Color.BLACK, x1, yL, test);			
		}
		else if (versicherungsart.getText().equals("5")) {
			dy2 = drawTextLine("5 = Rentner ", font, fontSize2, Color.BLACK, x1, yL, test);			
		}
        yL -= Math.max(dy1, dy2) + dy;
        
        Element versichertBis = getChild(versicherung, "VersichertBis");
        if (versichertBis != null) {
    		dy1 = drawTextLine(getXSDAnnotationOrName(versichertBis), font, fontSize3, Color.GRAY, xMin, yL, test);
    		String dateIso = versichertBis.getText();
    		// Same yyyyMMdd to dd.MM.yyyy conversion as the birth date, only done when
    		// VersichertBis is present.
    		String date = Strings.isNullOrEmpty(dateIso) ? "" : dateIso.substring(6, 8) + "." + dateIso.substring(4, 6) + "." + dateIso.substring(0, 4);
    		dy2 = drawTextLine(date, font, fontSize2, Color.BLACK, x1, yL, test);
            yL -= Math.max(dy1, dy2) + dy;
        }        
				
		// rechts
		float yR = yM;
		w = x4 - x3 - 5;

        Element strasse = requireChild(adresse, "Strasse");
        Element hausnummer = getChild(adresse, "Hausnummer");
		dy1 = drawTextLine(getXSDAnnotationOrName(strasse), font, fontSize3, Color.GRAY, x2, yR, test);
		String str = strasse.getText();
		if (hausnummer != null) str += " " + hausnummer.getText();
		dy2 = drawTextBlock(str, font, fontSize2, Color.BLACK, x3, yR, w, test);
        yR -= Math.max(dy1, dy2) + dy;
        
        Element plz = getChild(adresse, "Postleitzahl");
		dy1 = drawTextLine(getXSDAnnotationOrName(plz), font, fontSize3, Color.GRAY, x2, yR, test);
		dy2 = drawTextBlock(plz.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
        yR -= Math.max(dy1, dy2) + dy;

        Element ort = getChild(adresse, "Ort");
		dy1 = drawTextLine(getXSDAnnotationOrName(ort), font, fontSize3, Color.GRAY, x2, yR, test);
		dy2 = drawTextBlock(ort.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
        yR -= Math.max(dy1, dy2) + dy;
        
        if (kommunikationsdaten != null) {
            Element tel = getChild(kommunikationsdaten, "Telefonnummer");
            if (tel != null) {
        		dy1 = drawTextLine(getXSDAnnotationOrName(tel), font, fontSize3, Color.GRAY, x2, yR, test);
        		dy2 = drawTextBlock(tel.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
                yR -= Math.max(dy1, dy2) + dy;
            }
            
            Element email = getChild(kommunikationsdaten, "EMail");
            if (email != null) {
        		dy1 = drawTextLine(getXSDAnnotationOrName(email), font, fontSize3, Color.GRAY, x2, yR, test);
        		dy2 = drawTextBlock(email.getText(), font, fontSize2, Color.BLACK, x3, yR, w, test);
                yR -= Math.max(dy1, dy2) + dy;
            }
        }
        
		// The block height plus 20 points of spacing below it.
		return Math.max(y - yL, y - yR) + 20;
    }
    
	/**
	 * Measured or drawn through drawBoxWithNewPage. Labels sit on their own line above the value,
	 * 15 points (11 + 4) higher, and the heading takes 11 + 6 = 17 points.
	 */
	private float drawKontaktaufnahmeHA(Element kontaktaufnahme, float y, boolean test) throws IOException {
		// columns
		float yM = y;
		drawTextLine(getXSDAnnotationOrName(kontaktaufnahme), fontBOLD, fontSize2, Color.BLACK, xMin, y, test);
		yM -= fontSize2 + 6.0f;
		float yL = yM;
		float dy = fontSize2 + 4.0f;
		
		// links
        Element zeitfenster = getChild(kontaktaufnahme, "Zeitfenster");
		drawTextLine(getXSDAnnotationOrName(zeitfenster), font, fontSize3, Color.GRAY, xMin, yL, test);
		yL -= dy;
		// Zeitfenster wraps across the whole left half, x2 - xMin = 267.64 points on A4.
		yL -= drawTextBlock(zeitfenster.getText(), font, fontSize2, Color.BLACK, xMin, yL, x2 - xMin, test);
		
		// rechts
		float yR = yM;

        Element bemerkung = getChild(kontaktaufnahme, "Bemerkung");
        // Bemerkung is optional; without it the right column has height zero and the left column
        // decides the result.
        if (bemerkung != null) {
    		drawTextLine(getXSDAnnotationOrName(bemerkung), font, fontSize3, Color.GRAY, x2, yR, test);
    		yR -= dy;
    		yR -= drawTextBlock(bemerkung.getText(), font, fontSize2, Color.BLACK, x2, yR, xMax - x2, test);
        }

		// Adds 10 points of spacing below the taller column.
		return Math.max(y - yL, y - yR) + 10;
	}	
	
	/**
	 * An optional full-width Therapieempfehlung comes first; Dringlichkeit (left) and Termin
	 * (right) follow below it, both starting at the same y.
	 */
	private float drawIntention(Element intention, float y, boolean test) throws IOException {
		// columns
		float yM = y;
		drawTextLine(getXSDAnnotationOrName(intention), fontBOLD, fontSize2, Color.BLACK, xMin, yM, test);
		yM -= fontSize2 + 6.0f;
		float dy = fontSize2 + 4.0f;
		
		// mitte
        Element therapieempfehlung = getChild(intention, "Therapieempfehlung");
        if (therapieempfehlung != null) {
    		drawTextLine(getXSDAnnotationOrName(therapieempfehlung), font, fontSize3, Color.GRAY, xMin, yM, test);
    		yM -= dy;
    		yM -= drawTextBlock(therapieempfehlung.getText(), font, fontSize2, Color.BLACK, xMin, yM, xMax - xMin, test);		
    		// One extra 15-point gap separates the recommendation text from the two columns below.
    		yM -= dy;
        }        

		// links
		float yL = yM;		

        Element dringlichkeit = getChild(intention, "Dringlichkeit");
        if (dringlichkeit != null) {
    		drawTextLine(getXSDAnnotationOrName(dringlichkeit), font, fontSize3, Color.GRAY, xMin, yL, test);
    		yL -= dy;
    		// Dringlichkeit is drawn as a single unwrapped line.
    		drawTextLine(dringlichkeit.getText(), font, fontSize2, Color.BLACK, xMin, yL, test);
    		yL -= dy;
        }        
		
		// rechts
        float yR = yM;        

        Element termin = getChild(intention, "Termin");
        if (termin != null) {
    		drawTextLine(getXSDAnnotationOrName(termin), font, fontSize3, Color.GRAY, x2, yR, test);
    		yR -= dy;
    		// Asks the inherited helper to read Termin with the input pattern
    		// yyyy-MM-dd'T'HH:mm:ss and to format it as dd.MM.yyyy.
    		String terminText = readChildDateTimeValue(intention, "Termin", "yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy");
    		drawTextLine(terminText, font, fontSize2, Color.BLACK, x2, yR, test);
    		yR -= dy;
        }
		
		return Math.max(y - yL, y - yR) + 10;
	}
	
	/**
	 * Height = 17 for the heading + 11 per wrapped line of DiagnoseText + 10. For example, three
	 * lines give 17 + 33 + 10 = 60.
	 */
	private float drawDiagnoseHA(Element diagnose, float y, boolean test) throws IOException {
		float yM = y;
		
		drawTextLine(getXSDAnnotationOrName(diagnose), fontBOLD, fontSize2, Color.BLACK, xMin, yM, test);
		yM -= fontSize2 + 6.0f;
		yM -= drawTextBlock(requireChildValue(diagnose, "DiagnoseText"), font, fontSize2, Color.BLACK, xMin, yM, xMax - xMin, test);		
		
		return y - yM + 10;
	}
	
	/**
	 * Same layout as drawDiagnoseHA, using FragestellungText as the full-width body.
	 */
	private float drawFragestellung(Element fragestellung, float y, boolean test) throws IOException {
		float yM = y;
		
		drawTextLine(getXSDAnnotationOrName(fragestellung), fontBOLD, fontSize2, Color.BLACK, xMin, yM, test);
		yM -= fontSize2 + 6.0f;
		yM -= drawTextBlock(requireChildValue(fragestellung, "FragestellungText"), font, fontSize2, Color.BLACK, xMin, yM, xMax - xMin, test);
		
		return y - yM + 10;
	}	
	
	/**
	 * Starts a new page that lists each Dokument's AnzeigeName, then appends every referenced file
	 * after it as its own page or pages. Attachments thus always follow the list in document
	 * order.
	 */
	private void drawDokumente(Element element) throws IOException {
		if (element == null) return;
		
		List<Element> dokumente = getChildren(element, "Dokument");
		if (dokumente.size() == 0) return;		

		// open new page
		page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		contentStream = new PDPageContentStream(document, page);
		float y = page.getCropBox().getUpperRightY() - 30;
		
		y -= drawLine(y, 1, false);

		// titel
		drawTextLine(getXSDAnnotationOrName(element), fontBOLD, fontSize1, Color.BLACK, xMin, y, false);
		// Every row on this page, even those in 9- or 11-point type, advances by fontSize1 + 6 =
		// 20 points.
		y -= fontSize1 + 6.0f;
		drawTextLine("Angehangene Dateien:", fontBOLD, fontSize3, Color.GRAY, xMin, y, false);
		y -= fontSize1 + 6.0f;

		// text
		for (Element dok : dokumente) {
			// Display names are drawn unwrapped, one per row, with no page-break check.
			drawTextLine(requireChildValue(dok, "AnzeigeName"), font, fontSize2, Color.BLACK, xMin, y, false);
			y -= fontSize1 + 6.0f;
		}
		
		// close content_stream before drawing pdfs with same content_stream
		contentStream.close();
		
		// The listing stream is already closed at this point, because drawFileAsNewPage adds pages
		// with their own streams. DateiName and typ are required for each Dokument.
		for (Element dok : dokumente) {
			drawFileAsNewPage(requireChildValue(dok, "DateiName"), requireChildValue(dok, "typ"));
		}
	}
	
	/**
	 * Kontaktiert is on the left and an optional KontaktiertDatum on the right. An optional
	 * full-width Sonstiges follows below whichever column ends lower.
	 */
	private float drawKontaktaufnahmeFA(Element kontaktaufnahme, float y, boolean test) throws IOException {
		// columns
		float yM = y;
		drawTextLine(getXSDAnnotationOrName(kontaktaufnahme), fontBOLD, fontSize2, Color.BLACK, xMin, y, test);
		yM -= fontSize2 + 6.0f;
		float yL = yM;
		float dy = fontSize2 + 4.0f;
		
		// links
        Element kontaktiert = getChild(kontaktaufnahme, "Kontaktiert");
		drawTextLine(getXSDAnnotationOrName(kontaktiert), font, fontSize3, Color.GRAY, xMin, yL, test);
		yL -= dy;
		// Only "true"/"1" print "ja" and only "false"/"0" print "nein"; any other value leaves the
		// left column without a value line.
		if (kontaktiert.getText().equals("true") || kontaktiert.getText().equals("1")) {
			yL -= drawTextBlock("ja", font, fontSize2, Color.BLACK, xMin, yL, x2 - xMin, test);
		}
		else if (kontaktiert.getText().equals("false") || kontaktiert.getText().equals("0")) {
			yL -= drawTextBlock("nein", font, fontSize2, Color.BLACK, xMin, yL, x2 - xMin, test);
		}
		
		// rechts
		float yR = yM;
        Element datum = getChild(kontaktaufnahme, "KontaktiertDatum");
        if (datum != null) {
    		drawTextLine(getXSDAnnotationOrName(datum), font, fontSize3, Color.GRAY, x2, yR, test);
    		yR -= dy;
    		String terminText = readChildDateTimeValue(kontaktaufnahme, "KontaktiertDatum", "yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy");
    		yR -= drawTextBlock(terminText, font, fontSize2, Color.BLACK, x2, yR, xMax - x2, test);
        }
			
        // unten
		yM = Math.min(yL, yR) - dy;
        Element sonstiges = getChild(kontaktaufnahme, "Sonstiges");
        if (sonstiges != null) {
    		drawTextLine(getXSDAnnotationOrName(sonstiges), font, fontSize3, Color.GRAY, xMin, yM, test);
    		yM -= dy;
    		yM -= drawTextBlock(sonstiges.getText(), font, fontSize2, Color.BLACK, xMin, yM, xMax - xMin, test);
        }

		return y - yM + 10;
	}	
	
	/**
	 * Heading plus the full-width BeurteilungText, followed by 20 points of spacing instead of the
	 * 10 used by most other boxes.
	 */
	private float drawBeurteilung(Element beurteilung, float y, boolean test) throws IOException {
		float yM = y;
		
		drawTextLine(getXSDAnnotationOrName(beurteilung), fontBOLD, fontSize2, Color.BLACK, xMin, yM, test);
		yM -= fontSize2 + 6.0f;
		yM -= drawTextBlock(requireChildValue(beurteilung, "BeurteilungText"), font, fontSize2, Color.BLACK, xMin, yM, xMax - xMin, test);
		
		return y - yM + 20;
	}	
	
	/**
	 * Builds one comma-separated line of ICD entries followed by an optional free text, each under
	 * a gray label. Returns 0-based heights like the other box methods, plus 2 points.
	 */
	private float drawDiagnoseFA(Element diagnose, float y, boolean test) throws IOException {
		float yM = y;
		
		drawTextLine(getXSDAnnotationOrName(diagnose), fontBOLD, fontSize2, Color.BLACK, xMin, yM, test);
		yM -= fontSize2 + 6.0f;

        List<String> icdStrings = new ArrayList<>();
		Element icdDiagnosen = getChild(diagnose, "ICDDiagnosen");
		if (icdDiagnosen != null) {
			List<Element> icdDiagnose = getChildren(icdDiagnosen, "ICDDiagnose");
			for (Element icdDiag : icdDiagnose) {
				String icdString = requireChildValue(icdDiag, "ICDCode");
				String ds = readChildValue(icdDiag, "Diagnosesicherheit");
				// A Diagnosesicherheit of "G" or an empty one is left out. For example, code "X"
				// with "V" and Seitenlokalisation "R" gives "X V R", and with "G" gives "X R".
				if (!Strings.isNullOrEmpty(ds) && !ds.equals("G")) {
					icdString += " " + ds; 
				}
				String sl = readChildValue(icdDiag, "Seitenlokalisation");
				if (!Strings.isNullOrEmpty(sl)) {
					icdString += " " + sl;
				}
				icdStrings.add(icdString);
			}
		}
 		// When ICDDiagnosen is missing or has no entries, the joined string is empty and the label
 		// block is skipped.
 		String str = String.join(", ", icdStrings);
        if (!Strings.isNullOrEmpty(str)) {
    		drawTextLine(getXSDAnnotationOrName(icdDiagnosen), font, fontSize3, Color.GRAY, xMin, yM, test);
    		// The label row here advances by fontSize1 + 4 = 18 points, and 17 more follow each
    		// text block.
    		yM -= fontSize1 + 4.0f;
    		yM -= drawTextBlock(str, font, fontSize2, Color.BLACK, xMin, yM, xMax - xMin, test);
    		yM -= fontSize2 + 6.0f;
        }
		
		Element freitext = getChild(diagnose, "Freitext");
		if (freitext != null) {
			drawTextLine(getXSDAnnotationOrName(freitext), font, fontSize3, Color.GRAY, xMin, yM, test);
			yM -= fontSize1 + 4.0f;
			yM -= drawTextBlock(freitext.getText(), font, fontSize2, Color.BLACK, xMin, yM, xMax - xMin, test);
			yM -= fontSize2 + 6.0f;
		}
		
		return y - yM + 2;
	}
	
	private float drawEmpfehlung(Element empfehlung, float y, boolean test) throws IOException {
		// A missing Empfehlung reports zero height, which makes drawBoxWithNewPage skip the box
		// entirely.
		if (empfehlung == null) return 0;
		
		float yM = y;
		
		drawTextLine(getXSDAnnotationOrName(empfehlung), fontBOLD, fontSize2, Color.BLACK, xMin, yM, test);
		yM -= fontSize2 + 6.0f;
		yM -= drawTextBlock(requireChildValue(empfehlung, "EmpfehlungText"), font, fontSize2, Color.BLACK, xMin, yM, xMax - xMin, test);
		
		return y - yM + 10;
	}
	
	private void drawUmfrage() throws IOException {
		// open new page
		page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		contentStream = new PDPageContentStream(document, page);
		float y = page.getCropBox().getUpperRightY() - 60;
		
		// always centered		
		addCenteredText("Bitte denken Sie daran, die Umfrage auszufüllen!", fontBOLD, fontSize1, Color.black, 0, y, false);
		
		URL url = Main.class.getResource("/assets/barcode.png");			
		BufferedImage bim = ImageIO.read(url);
		PDImageXObject pdImage = LosslessFactory.createFromImage(document, bim);
		
		float x = 0.5f * (page.getCropBox().getUpperRightX() - page.getCropBox().getLowerLeftX()) - 0.5f * pdImage.getWidth();
		y -= 200;
		contentStream.drawImage(pdImage, x, y);
		
		y -= 50;

		addCenteredText(umfrageLink, font, fontSize1, Color.black, 0, y, false);
		contentStream.close();
		y -= fontSize1 + 6.0f;		
	}

	/**
	 * Strokes a full-width rule from xMin to xMax only when not testing. Always returns 20, which
	 * includes the space below the rule.
	 */
	private float drawLine(float y, float w, boolean test) throws IOException {
		if (!test) {
			contentStream.moveTo(xMin, y);
			contentStream.lineTo(xMax, y);
			contentStream.setLineWidth(w);
			contentStream.setNonStrokingColor(Color.BLACK);
			contentStream.stroke();					
		}
		
		return 20;
	}
	
    /**
     * Draws one unwrapped line with its baseline at (x, y) after pacify has removed characters the
     * font cannot encode. Returns the font size as the line height.
     */
    private float drawTextLine(String text, PDFont font, float fs, Color color, float x, float y, boolean test) throws IOException {
    	if (!test) {
            contentStream.beginText();
            // beginText resets the text matrix, so this offset is an absolute page position.
            contentStream.newLineAtOffset(x, y);
            contentStream.setFont(font, fs);
            contentStream.setNonStrokingColor(color);
            contentStream.showText(pacify(text));
            contentStream.endText();    		
    	}
        return fs;
    }
    
    private float addCenteredText(String text, PDFont font, float fs, Color color, float x, float y, boolean test) throws IOException {
    	if (!test) {
    		contentStream.setFont(font, fs);
    		contentStream.beginText();
    		contentStream.setNonStrokingColor(color);
    		
    		boolean pageIsLandscape = isLandscape(page);
    		Point2D.Float pageCenter = getCenter(page);
    		float stringWidth = getStringWidth(text, font, fs);
    		if (pageIsLandscape) {
    			float textX = (pageCenter.x - stringWidth / 2) + x;
    			float textY = pageCenter.y - y;
    			contentStream.setTextMatrix(Matrix.getRotateInstance(Math.PI / 2, y, textX));
    		}
    		else {
    			float textX = (pageCenter.x - stringWidth / 2) + x;
    			float textY = pageCenter.y + y;
    			contentStream.setTextMatrix(Matrix.getTranslateInstance(textX, y));
    		}
    		contentStream.showText(text);
    		contentStream.endText();    		
    	}
    	return fs;
    }    
    
    /**
     * Returns true if the page is rotated by 90 or 270 degrees. Other rotations than multiples of 90 degrees
     * are logged and treated as portrait.
     * 
     * @return True if page's rotation is landscape.
     */
    private boolean isLandscape(PDPage page) {
        int rotation = page.getRotation();
        boolean isLandscape = false;

        switch (rotation) {
            case 90:
            case 270:
                isLandscape = true;
                break;
            case 0:
            case 360:
            case 180:
                isLandscape = false;
                break;
            default:
                LOG.warn("Can only handle pages that are rotated in 90 degree steps. This page is rotated {} degrees. Will treat the page"
                        + " as in portrait format", rotation);
                isLandscape = false;
                break;
        }

        return isLandscape;
    }

    /**
     * Get the center of the page (independent of current rotation).
     * 
     * @return Center of the page.
     */
    private Point2D.Float getCenter(PDPage page) {
        PDRectangle pageSize = page.getMediaBox();

        boolean rotated = isLandscape(page);

        float pageWidth = rotated ? pageSize.getHeight() : pageSize.getWidth();
        float pageHeight = rotated ? pageSize.getWidth() : pageSize.getHeight();

        return new Point2D.Float(pageWidth / 2F, pageHeight / 2F);
    }    
    
    private float getStringWidth(String text, PDFont font, float fontSize) throws IOException {
        return font.getStringWidth(text) * fontSize / 1000;
    }   
    
	/**
	 * Greedy word wrap: the prefix is grown space by space while it still fits width w, and when
	 * the next word would overflow, the text up to the last fitting space becomes a line. A single
	 * word wider than w still becomes its own line. Returns lines times font size; empty text
	 * gives 0.
	 */
	private float drawTextBlock(String text, PDFont font, float fs, Color color, float x, float y, float w, boolean test) throws IOException {
		text = pacify(text);       

		// split text into lines
		List<String> lines = new ArrayList<>();
		int lastSpace = -1;
		while (text.length() > 0) {
			// lastSpace marks the end of the longest prefix known to fit, and spaceIndex the end
			// of the candidate that is one word longer.
			int spaceIndex = text.indexOf(' ', lastSpace + 1);
			if (spaceIndex < 0) spaceIndex = text.length();
			String subString = text.substring(0, spaceIndex);
			// Type 1 font widths are in thousandths of the font size, so the width in points is fs
			// * width / 1000.
			float size = fs * font.getStringWidth(subString) / 1000;
			if (size > w) {
				if (lastSpace < 0) {
					lastSpace = spaceIndex;
				}
				// Example with a width that fits "aa bb" but not "aa bb cc": the prefixes "aa" and
				// "aa bb" fit, "aa bb cc" does not, so "aa bb" is emitted and "cc" becomes the
				// next line. The result is 2 lines, or 22 points at size 11.
				subString = text.substring(0, lastSpace);
				lines.add(subString);
				// trim drops the leading space left at lastSpace, so the next line starts with a
				// word.
				text = text.substring(lastSpace).trim();
				lastSpace = -1;
			} else if (spaceIndex == text.length()) {
				lines.add(text);
				text = "";
			} else {
				lastSpace = spaceIndex;
			}			
		}

		if (!test) {
			// bleistift an den anfang
			contentStream.beginText();
			contentStream.setFont(font, fs);
			// The start is one line above y because every line first moves down by fs; the first
			// baseline thus lands at y, and the lines below are exactly fs apart.
			contentStream.newLineAtOffset(x, y + fs);
			contentStream.setNonStrokingColor(color);
			
			// text schreiben
			for (String line : lines) {
				contentStream.newLineAtOffset(0, -fs);
				contentStream.showText(pacify(line));		
			}
			contentStream.showText(text);
			contentStream.endText();
		}

		// höhe des textblocks
		return lines.size()*fs;
	}
    
	/**
	 * Resolves the attachment name against the XML file's directory and refuses anything outside
	 * it. A "pdf" is appended page by page; any other non-empty type is embedded as an image
	 * scaled onto a new A4 page with 40-point margins. A null or empty type adds nothing.
	 */
	private void drawFileAsNewPage(String filename, String typ) throws IOException {
		// datei existent prüfen
		File file = new File(xmlFile.getParentFile(), filename);
		// Both paths are made canonical before comparing, so names with ".." or links that lead
		// out of the XML directory are rejected.
		if (!isInsideDirectory(xmlFile.getAbsoluteFile().getParentFile(), file)) {
			throw new IOException("referenzierte Datei '" + filename + "' liegt außerhalb des Verzeichnisses der XML-Datei");
		}
		if (!file.exists()) throw new IOException("referenzierte Datei '" + file + "' existiert nicht");

		// content_stream can not be used here, because this would result in two content_stream interspersed with each other
		
		LOG.info("add {}", typ);			
		
		if ("pdf".equals(typ)) {
			// The source pages are deep-cloned into this document so they stay valid after the
			// source document is closed below.
			PDDocument source = PDDocument.load(file);
			PDFCloneUtility cloner = new PDFCloneUtility(document);
			for (PDPage originalPage : source.getPages()) {
				COSDictionary pageDictionary = (COSDictionary) cloner.cloneForNewDocument(originalPage);
				PDPage page = new PDPage(pageDictionary);
				document.addPage(page);
			}
			source.close();
			
		} else if (!Strings.isNullOrEmpty(typ)) {
			// Create a new page
			this.page = new PDPage(PDRectangle.A4); // with A4 page
			document.addPage(this.page);
			
			float margin = 40;
			// Usable area on A4: 595.28 - 80 by 841.89 - 80, which the Dimension below truncates
			// to 515 x 761.
			float pageWidth = this.page.getMediaBox().getWidth() - 2 * margin;
			float pageHeight = this.page.getMediaBox().getHeight() - 2 * margin;
			PDImageXObject pdImage = null;
			
			// Type names are compared case-sensitively. gif, bmp and png are decoded by ImageIO
			// and stored losslessly; jpg and jpeg are embedded from the file stream as JPEG;
			// anything else goes to PDImageXObject.createFromFile.
			if ("gif".equals(typ) || "bmp".equals(typ) || "png".equals(typ)) {
				BufferedImage bim = ImageIO.read(file);
				pdImage = LosslessFactory.createFromImage(document, bim);
			} else if ("jpg".equals(typ) || "jpeg".equals(typ)) {
				try (FileInputStream fis = new FileInputStream(file)) {
					pdImage = JPEGFactory.createFromStream(document, fis);
				}
			} else if (!Strings.isNullOrEmpty(typ)) {
				pdImage = PDImageXObject.createFromFile(file.getAbsolutePath(), document);
			} 
			
			if (pdImage != null) {
				Dimension pageSize = new Dimension((int) pageWidth, (int) pageHeight);
				Dimension imageSize = new Dimension(pdImage.getWidth(), pdImage.getHeight());
				Dimension scaledDim = getScaledDimension(imageSize, pageSize);
				
				float startX = this.page.getMediaBox().getLowerLeftX() + margin;
				// The image is aligned to the top margin: its lower edge lies its scaled height
				// below the top edge minus 40.
				float startY = this.page.getMediaBox().getUpperRightY() - margin - scaledDim.height;				
				
				// A separate stream is used for this page; the contentStream field is left
				// untouched.
				PDPageContentStream contents = new PDPageContentStream(document, this.page);
				contents.drawImage(pdImage, startX, startY, scaledDim.width, scaledDim.height);
				contents.close();				
			}
		}
		
		LOG.info("add {} fertsch", typ);			
	}
    
	/**
	 * Path.startsWith compares whole name elements, so a directory whose name only begins with the
	 * base name is not inside it. The base directory itself is rejected by the equals check.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		Path base = baseDir.getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		return target.startsWith(base) && !target.equals(base);
	}
    
    /**
     * Shrinks an image to fit the boundary while keeping its aspect ratio, and never enlarges it.
     * Integer division truncates: 2000x1000 into 515x761 gives 515x257, and 600x1600 gives
     * 515x1373 after the first step, then 285x761 after the second.
     */
    private static Dimension getScaledDimension(Dimension imgSize, Dimension boundary){
    	int originalWidth = imgSize.width;
    	int originalHeight = imgSize.height;
    	int boundWidth = boundary.width;
    	int boundHeight = boundary.height;
    	int newWidth = originalWidth;
    	int newHeight = originalHeight;

    	// first check if we need to scale width
    	if (originalWidth > boundWidth) {
    		//scale width to fit
    		newWidth = boundWidth;
    		//scale height to maintain aspect ratio
    		newHeight = (newWidth * originalHeight) / originalWidth;
    	}

    	// then check if we need to scale even with the new height
    	if (newHeight > boundHeight) {
    		//scale height to fit instead
    		newHeight = boundHeight;
    		//scale width to maintain aspect ratio
    		newWidth = (newHeight * originalWidth) / originalHeight;       
    	}

    	return new Dimension(newWidth, newHeight);
    }

	private void appendEachPage(PDDocument newDoc, PDDocument oldDoc, int pageIdx, PDFRenderer pdfRenderer) throws IOException {
		PDPage page = oldDoc.getPage(pageIdx);

		//Original page size
		Float pw = page.getMediaBox().getWidth();
		Float ph = page.getMediaBox().getHeight();
		final Dimension pageSize = new Dimension(pw.intValue(), ph.intValue());
		System.out.println("Original Page size: " + pageSize);

		//Image rendered with Dimension size
		BufferedImage image = pdfRenderer.renderImageWithDPI(pageIdx, 300, ImageType.RGB);
		final Dimension imgSize = new Dimension(image.getWidth(), image.getHeight());
		System.out.println("Rendered image size: " + imgSize);

		//If required resize the buffered image based on width
		Dimension scaled = getScaledDimension(imgSize, pageSize);
		BufferedImage resizedImg = image;
		if(imgSize.width == pageSize.width && imgSize.height == pageSize.height) {
			System.out.print("No need to resize image. Continue.");
		} else {
			System.out.println("Resizing rendered image page to " + scaled);
			resizedImg = resizeWithoutScaledInstance(image, scaled.width, scaled.height);
		}

		//Finally create a new page for original content and add the resized image
		PDRectangle rec = new PDRectangle(scaled.width, scaled.height);
		PDPage newPage = new PDPage(rec);
		newDoc.addPage(newPage);
		PDImageXObject pdImage = LosslessFactory.createFromImage(newDoc, resizedImg);
		PDPageContentStream contents = new PDPageContentStream(newDoc, newPage);
		contents.drawImage(pdImage, 0, 0); 
		contents.close();
	}

	private static BufferedImage resizeWithoutScaledInstance(BufferedImage img, int newW, int newH) { 
		final BufferedImage dimg = new BufferedImage(newW, newH, img.getType());
		final Graphics2D g2d = dimg.createGraphics();
		g2d.setComposite(AlphaComposite.Src);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY); 
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
		g2d.drawImage(img, 0, 0, newW, newH, null); 
		g2d.dispose(); 
		return dimg;  
	}
		
	/**
	 * Null or empty input gives "". Otherwise newlines and tabs are removed and every character
	 * outside WinAnsiEncoding is dropped, so showText with the standard Helvetica fonts gets only
	 * encodable characters.
	 */
	private String pacify(String text) {
		if (Strings.isNullOrEmpty(text)) return "";
		
		// manchmal steigen reihen ein ..
		text = text.replace("\n", "").replaceAll("\t", "");
		StringBuilder b = new StringBuilder();
		
		// bereinige text
        for (int i = 0; i < text.length(); i++) {
            if (WinAnsiEncoding.INSTANCE.contains(text.charAt(i)))
            {
            	b.append(text.charAt(i));
            } 
        }
        
        return b.toString();
    }
    
    /**
     * Label lookup: a global element with the same namespace and local name is tried first, then
     * the element's declaration inside its parent's content model. Returns the text of the first
     * user-information (xs:documentation) entry. Throws NotFoundException when no declaration
     * matches and Exception when the annotation or its documentation is missing.
     */
    private String requireXSDAnnotation(Element element) throws Exception {
    	QName qname = new QName(element.getNamespaceURI(), element.getName());
    	
    	SchemaLocalElement el = xsdSchemaTypeSystem.findElement(qname);
    	if (el == null) {
    		el = findLocalElement(element, qname);
    	}
    	if (el == null) throw new NotFoundException("keine SchemaGlobalElement");
    	
    	SchemaAnnotation an = el.getAnnotation();
    	if (an == null) throw new Exception("keine annotation");
    	
    	XmlObject[] userInfos = an.getUserInformation();
    	if (userInfos == null || userInfos.length == 0) throw new Exception("keine annotation");

    	XmlObject userInfo = userInfos[0];
        // Reads the node value of the first child of the documentation node, which is its leading
        // text.
        return userInfo.getDomNode().getFirstChild().getNodeValue();
    }
    
    /**
     * Looks for a schema type named like the parent element, first in the parent's namespace and
     * then in the child's, and searches that type's content model for the child's name.
     */
    private SchemaLocalElement findLocalElement(Element element, QName qname) throws Exception {
    	Element parent = element.getParentElement();
    	QName parentQName = new QName(parent.getNamespaceURI(), parent.getName());
    	SchemaType parentType = xsdSchemaTypeSystem.findType(parentQName);
    	if (parentType == null)	{
        	parentQName = new QName(element.getNamespaceURI(), parent.getName());
        	parentType = xsdSchemaTypeSystem.findType(parentQName);
    	}    		
    	
    	SchemaParticle p = parentType.getContentModel();
    	return crawlSchemaParticle(p, qname);
    }
    
    /**
     * Depth-first search through ALL, CHOICE and SEQUENCE groups in declaration order; the first
     * ELEMENT particle with a matching QName is returned, and null means no match. Any other
     * particle kind, such as a wildcard, throws.
     */
    private SchemaLocalElement crawlSchemaParticle(SchemaParticle p, QName qname) throws Exception {
    	SchemaLocalElement ret = null;
    	
    	switch (p.getParticleType()) {    	
    	case SchemaParticle.ALL:
    	case SchemaParticle.CHOICE:
    	case SchemaParticle.SEQUENCE:
    		SchemaParticle[] children = p.getParticleChildren();
    		for (int i = 0; i < children.length; i++) {
    			ret = crawlSchemaParticle(children[i], qname);
    			if (ret != null) return ret;
    		}
    		break;
    	
    	case SchemaParticle.ELEMENT:
			SchemaLocalElement e = (SchemaLocalElement)p;
			if (e.getName().equals(qname))
				ret = e;
			break;
			
		default:
			throw new Exception("crawl type nicht abgefangen.");
    	}
    	
    	return ret;
    }
   
    /**
     * Any failure of the lookup, including runtime exceptions from the schema walk, falls back to
     * the element's local name; an element without documentation is therefore labelled e.g.
     * "Titel".
     */
    private String getXSDAnnotationOrName(Element element) {
        try {
        	return requireXSDAnnotation(element);        	
        }
        catch (NotFoundException e) {
            return element.getName();        	
        }
        catch (Exception e)  {
            return element.getName();        	
        }
    }
	
	/**
	 * Generates a PDF from the bundled test_fa.xml into a fixed output path and opens it with the
	 * desktop's default viewer when the platform supports it. On any error the exception is logged
	 * and the viewer is not opened.
	 */
	public static void main( String[] args )
	{	
		URL url = Main.class.getResource("/examples/test_fa.xml");
		
		// URL.getFile yields a usable file path only when the resource is a plain file on disk,
		// not an entry inside an archive.
		File xml = new File(url.getFile());
		File pdf = new File("/tmp/eKonsil/out.pdf");
		File err = new File("/tmp/eKonsil/err.txt");
		
		try {
			PDFGenerator gen = new PDFGenerator(xml, pdf, err);
			gen.generate_pdf();
		} catch (Exception e) {
			LOG.error("Nope", e);
			return;
		}
		
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().open(pdf);
			} catch (IOException e) {
				LOG.error("Nope", e);
			}
		}
	}	
}
