/*
 * Loads, prints and checks three XML models (build, flash and debug) with JAXB and XSD schemas
 * kept as resources next to RtMetaPlugin. The copy-and-load methods write a bundled default spec
 * to a given path and then unmarshal that copy, so the returned model and the file on disk start
 * out equal. The File and InputStream load and validate overloads all pass through one generic
 * loadModel and one validate routine. The only thing that differs between the three model kinds is
 * the bound class and the resource name.
 */
package org.ixvanix.rt.product.meta.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.ixvanix.rt.product.meta.RtMetaPlugin;
import org.ixvanix.rt.product.meta.model.build.Build;
import org.ixvanix.rt.product.meta.model.debug.Debugs;
import org.ixvanix.rt.product.meta.model.flash.Flash;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holds only static helpers and keeps no state, so calls from different threads share nothing
 * except the class resources they read.
 */
public class MetaModelUtil {

	private MetaModelUtil() {
		
	}
	
	/**
	 * Overwrites destination with the bundled default build spec and returns the Build
	 * unmarshalled from the written file.
	 */
	public static Build copyDefaultBuildModelAndLoad(String destination) throws IOException, JAXBException {
		Build model = null;
		InputStream source = null;
		
		try {
			// A relative name is resolved against RtMetaPlugin's package, so the spec must sit in
			// a resources folder below that package.
			source = RtMetaPlugin.class.getResourceAsStream("resources/buildSpec.xml");
			
			model = copyDefaultModelAndLoad(Build.class, source, destination);
			
		} catch (Exception e) {
			// Rethrowing the caught Exception compiles with only IOException and JAXBException
			// declared, because Java rethrows the precise checked types from the try block.
			throw e;
		} finally {
			if (source != null) {
				// A failure to close is ignored so that it cannot hide the model or the exception
				// from the copy.
				try {source.close();} catch (IOException e) {}
			}
		}
		
		return model;
	}
	
	/**
	 * Works like the build variant, but with flashSpec.xml and the Flash class.
	 */
	public static Flash copyDefaultFlashModelAndLoad(String destination) throws IOException, JAXBException {
		Flash model = null;
		InputStream source = null;

		try {
			source = RtMetaPlugin.class.getResourceAsStream("resources/flashSpec.xml");
			
			model = copyDefaultModelAndLoad(Flash.class, source, destination);
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (source != null) {
				try {source.close();} catch (IOException e) {}
			}
		}
		
		return model;
	}
	
	/**
	 * Works like the build variant, but with debugSpec.xml and the Debugs class.
	 */
	public static Debugs copyDefaultDebugModelAndLoad(String destination) throws IOException, JAXBException {
		Debugs model = null;
		InputStream source = null;

		try {
			source = RtMetaPlugin.class.getResourceAsStream("resources/debugSpec.xml");
			
			model = copyDefaultModelAndLoad(Debugs.class, source, destination);
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (source != null) {
				try {source.close();} catch (IOException e) {}
			}
		}

		return model;
	}

	/**
	 * Copying comes first and the load reads back the written file, so a bad resource fails during
	 * unmarshalling after the destination has already been replaced.
	 */
	private static <T> T copyDefaultModelAndLoad(Class<T> clazz, InputStream source, String destination) throws JAXBException, IOException {
		Path destPath = Paths.get(destination);
		// REPLACE_EXISTING lets repeated calls refresh an existing file; without it a second call
		// to the same path would fail with FileAlreadyExistsException.
		Files.copy(source, destPath, StandardCopyOption.REPLACE_EXISTING);
		
		File destFile = new File(destination);
		
		return loadModel(clazz, destFile);
	}
	
	/**
	 * A new JAXBContext is built on every call and holds only clazz, so the root element must map
	 * to that one class.
	 */
	private static <T> T loadModel(Class<T> clazz, File modelXmlFile) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(clazz);
		// The cast is unchecked, so a mismatched result only fails later, when the caller uses it
		// as T.
		return (T) context.createUnmarshaller().unmarshal(modelXmlFile);
	}

	/**
	 * The stream is read but never closed here; the caller that opened it must close it.
	 */
	private static <T> T loadModel(Class<T> clazz, InputStream modelXmlFileStream) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(clazz);
		return (T) context.createUnmarshaller().unmarshal(modelXmlFileStream);
	}

	/**
	 * Marshals the model to indented UTF-8 XML in memory and returns the text, for example to log
	 * a model.
	 */
	private static <T> String showModel(Class<T> clazz, T model) throws JAXBException {
		String result = "";
		StringWriter writer = new StringWriter();
		
		JAXBContext context = JAXBContext.newInstance(clazz);
		Marshaller marshaller = context.createMarshaller();     
		
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(model, writer);
		
		// The text is taken before close, but a StringWriter keeps its buffer either way.
		result = writer.toString();

		if (writer != null) {
			try {writer.close();} catch (IOException e) {}
		}
		
		return result;
	}

	public static Build loadBuildModel(File buildXmlFile) throws JAXBException {
		return loadModel(Build.class, buildXmlFile);
	}
	
	/**
	 * Unlike the copy methods, this parses the stream straight into a Build and writes nothing to
	 * disk.
	 */
	public static Build loadBuildModel(InputStream buildXmlFileStream) throws JAXBException {
		return loadModel(Build.class, buildXmlFileStream);
	}
	
	public static String showBuildModel(Build buildModel) throws JAXBException {
		return showModel(Build.class, buildModel);
	}

	public static Flash loadFlashModel(File flashXmlFile) throws JAXBException {
		return loadModel(Flash.class, flashXmlFile);
	}

	public static Flash loadFlashModel(InputStream flashXmlFileStream) throws JAXBException {
		return loadModel(Flash.class, flashXmlFileStream);
	}

	public static String showFlashModel(Flash flashModel) throws JAXBException {
		return showModel(Flash.class, flashModel);
	}
	
	public static Debugs loadDebugModel(File debugXmlFile) throws JAXBException {
		return loadModel(Debugs.class, debugXmlFile);
	}

	public static Debugs loadDebugModel(InputStream debugXmlFileStream) throws JAXBException {
		return loadModel(Debugs.class, debugXmlFileStream);
	}

	public static String showDebugModel(Debugs debugModel) throws JAXBException {
		return showModel(Debugs.class, debugModel);
	}
	
	/**
	 * Tells validateFile which schema to check a file against.
	 */
	public enum MODEL_TYPE {
		BUILD,
		FLASH,
		DEBUG
	}
	
	/**
	 * Both streams must be non-null; a missing schema resource arrives here as null and is
	 * reported as FileNotFoundException rather than failing later.
	 */
	private static void validate(InputStream xmlFileStream, InputStream xsdFileStream) throws ParserConfigurationException, SAXException, IOException, FileNotFoundException {
		if (xmlFileStream == null)
			throw new FileNotFoundException("XML file stream is null");

		if (xsdFileStream == null)
			throw new FileNotFoundException("XSD file stream is null");
		
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations so external entities are never resolved
		builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder parser = builderFactory.newDocumentBuilder();

		// The XML is parsed into a DOM first, so malformed input or a DOCTYPE throws SAXException
		// before any schema is compiled.
		Document document = parser.parse(xmlFileStream);

		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		
		Source schemaFile = new StreamSource(xsdFileStream);

		// The schema is compiled again on every call; nothing is cached between validations.
		Schema schema = factory.newSchema(schemaFile);

		Validator validator = schema.newValidator();
		
		try {
			// A document that breaks the schema ends here with SAXException, which is passed on
			// unchanged; returning normally means the XML is valid.
			validator.validate(new DOMSource(document));
		} catch (SAXException e) {
			throw e;
		}
	}
	
	/**
	 * Opens the file, sends its stream to the matching type-specific check and always closes the
	 * stream afterwards.
	 */
	private static void validateFile(File xmlFile, MODEL_TYPE type) throws ParserConfigurationException, SAXException, IOException, FileNotFoundException {
		if (xmlFile == null)
			throw new FileNotFoundException("XML file is null");
		
		// This runs before the try block, so a missing file throws FileNotFoundException and
		// leaves nothing open to close.
		FileInputStream xmlFileStream = new FileInputStream(xmlFile);

		try {
			// A null type makes the switch throw NullPointerException, because Java cannot switch
			// on a null enum.
			switch (type) {
			case BUILD:
				validateBuildFile(xmlFileStream);
				break;
			case FLASH:
				validateFlashFile(xmlFileStream);
				break;
			case DEBUG:
				validateDebugFile(xmlFileStream);
				break;
			}
		} catch (SAXException e) {
			throw e;
		} finally {
			if (xmlFileStream != null) {
				try {xmlFileStream.close();} catch (IOException e) {}
			}
		}
	}
	
	public static void validateBuildFile(File xmlFile) throws ParserConfigurationException, SAXException, IOException, FileNotFoundException {
		validateFile(xmlFile, MODEL_TYPE.BUILD);
	}
	
	public static void validateFlashFile(File xmlFile) throws ParserConfigurationException, SAXException, IOException, FileNotFoundException {
		validateFile(xmlFile, MODEL_TYPE.FLASH);
	}
	
	public static void validateDebugFile(File xmlFile) throws ParserConfigurationException, SAXException, IOException, FileNotFoundException {
		validateFile(xmlFile, MODEL_TYPE.DEBUG);
	}

	/**
	 * Checks the stream against buildSpec.xsd and closes only the schema stream that it opened
	 * itself.
	 */
	public static void validateBuildFile(InputStream xmlFileStream) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		InputStream xsdFileStream = null;

		try {
			xsdFileStream = RtMetaPlugin.class.getResourceAsStream("resources/buildSpec.xsd");
			
			validate(xmlFileStream, xsdFileStream);
		} catch (Exception e) {
			throw e;
		} finally {
			if (xsdFileStream != null) {
				try {xsdFileStream.close();} catch (IOException e) {}
			}
		}
	}

	/**
	 * Same as the build check, but against flashSpec.xsd.
	 */
	public static void validateFlashFile(InputStream xmlFileStream) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		InputStream xsdFileStream = null;

		try {
			xsdFileStream = RtMetaPlugin.class.getResourceAsStream("resources/flashSpec.xsd");
			
			validate(xmlFileStream, xsdFileStream);
		} catch (Exception e) {
			throw e; 
		} finally {
			if (xsdFileStream != null) {
				try {xsdFileStream.close();} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Same as the build check, but against debugSpec.xsd.
	 */
	public static void validateDebugFile(InputStream xmlFileStream) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		InputStream xsdFileStream = null;

		try {
			xsdFileStream = RtMetaPlugin.class.getResourceAsStream("resources/debugSpec.xsd");
			
			validate(xmlFileStream, xsdFileStream);
		} catch (Exception e) {
			throw e;
		} finally {
			if (xsdFileStream != null) {
				try {xsdFileStream.close();} catch (IOException e) {}
			}
		}
	}
}
