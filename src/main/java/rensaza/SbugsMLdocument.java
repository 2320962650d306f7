package rensaza;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *
 * Parse XML document into structures for import or selection of data sets
 *
 */
public class SbugsMLdocument {
	 /**
	  * Reset at the start of every call. It is true only when the local-schema path below must
	  * run.
	  */
	 static boolean PARSE_EXECTION_THROWN=false;

	    /**
	     * Parse xml document getting all its data. The validating parse is time limited; on timeout or
	     * parse error the file is validated against a local xsd file and parsed without validation.
	     * @param xmlFile
	     * @return Document for parsing (obtain sourceTableNames to find out what the file contains), e.g.
	     * 'doc.getRootElement().getAttributeValue("sourceTableNames")'
	     *
	     * @throws JDOMException on error JDOM parsing document
	     * @throws IOException on error accessing file by JDOM
	     * @throws org.xml.sax.SAXException ov error parsing the file
	     **/
	     static Document getXmlDocument(final File xmlFile) throws JDOMException, IOException, org.xml.sax.SAXException{
	    	 // Schema check.
	    	 SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", true);
	    	    // The validating builder checks the document against XML Schema, while external
	    	    // entities stay off for both builders.
	    	    builder.setFeature("http://apache.org/xml/features/validation/schema", true);
	    	    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        Document xmlDocument=null;
	        PARSE_EXECTION_THROWN=false;
	        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	        try {
				Future<Document> handler = executor.submit(
				    new Callable() {
				        @Override
				        public Document call() throws JDOMException, IOException {
				            return builder.build(xmlFile);
				        }
				    }
				);
				System.out.println("Waiting for site xml validator request ...");
				// The validating parse gets ten seconds. A timeout sends the file down the
				// local-schema path below.
				xmlDocument = handler.get(10, TimeUnit.SECONDS);// wait for ten seconds
			} catch (TimeoutException | InterruptedException | ExecutionException e) {
				System.out.println("Validation timed out - using local xsd file.");
				PARSE_EXECTION_THROWN=true;
			}catch(Exception ex){
				if(ex instanceof JDOMParseException){
					System.out.println("JDOM parseException. Using local xsd file because of..." + ex.getMessage());
					PARSE_EXECTION_THROWN=true;
				}
			} finally {
				executor.shutdownNow();
			}

	        if (PARSE_EXECTION_THROWN) {// xsd validate
				// obtain a JAXP SchemaFactory
				System.out.println("Attempting validation");
				String schemaLang = "http://www.w3.org/2001/XMLSchema";
				SchemaFactory factory = SchemaFactory.newInstance(schemaLang);
				String dir = System.getProperty("user.dir");
				File root;
				// This walks up to the filesystem root of the working directory.
				for (root = new File(dir); root.getParentFile() != null; root = root.getParentFile()) {
				}
				System.out.println("Creating validation schema...");
				boolean hasValidator=false;
				try {
					File xsdFile = null;
					String[] XSD={"SBugsML2-1.xsd", "SBugsML2-0.xsd"};// newest first
					// The working directory is tried first, then <filesystem root>/sbugs/xml, with
					// the newest schema first. The loop stops at the first file that exists; if
					// none exists, the last candidate is used.
					for (byte i=0;i<XSD.length && (xsdFile==null || !xsdFile.exists());i++) {
						xsdFile = new File(dir + File.separator + XSD[i]);
						if (!xsdFile.exists()) {
							xsdFile = new File(root.getAbsoluteFile() + File.separator + "sbugs" + File.separator + "xml" + File.separator + XSD[i]);
						}
					}
					Schema schema = factory.newSchema(new StreamSource(xsdFile));
					System.out.println("Creating validator with " + xsdFile.getPath());
					Validator validator = schema.newValidator();
					hasValidator = true;// from now on
					System.out.println("Validating...");
					validator.validate(new StreamSource(xmlFile));
					System.out.println("XML Validation successful");
				} catch (org.xml.sax.SAXParseException pex) {
					System.out.println("Validation error: " + pex.getMessage());
					// Errors that occur before a validator exists, such as an unreadable schema,
					// are tolerated. Errors in the document itself are rethrown.
					if (hasValidator) {
						throw pex;
					} else {
						System.out.println("Proceeding without validation...");
					}
				}
	             // Parse without validation
				SAXBuilder fallbackBuilder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", false);
				fallbackBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fallbackBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlDocument = fallbackBuilder.build(xmlFile);
			}
	        return xmlDocument;
	    }

}
