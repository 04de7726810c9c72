package de.selsavel.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.LoggerFactory;

/**
 * 
 * helper to load resources from classpath
 *
 */
public final class ResourceTools {
	
	/**
	 * loads all resources within the class path with the given name.
	 * @param name resource name
	 * @param cl class loader to use, the system class loader if null
	 * @return list of URLs to matching resources
	 */
	public static List<URL> loadResources(String name, ClassLoader cl) {
		List<URL> list = new ArrayList<>();
		try {
			// A null loader falls back to the system class loader, so resources visible only to a
			// context or child loader are not found.
			ClassLoader   cl2 = cl == null ? ClassLoader.getSystemClassLoader() : cl;
			Enumeration<URL> en = cl2.getResources(name);
			while (en.hasMoreElements()) {
				list.add(en.nextElement());
			}
		} catch (IOException e) {
			// On I/O failure the error is logged and the URLs collected so far are returned, so
			// callers get an empty or partial list rather than an exception.
			LoggerFactory.getLogger(ResourceTools.class).error("error loading resources for '{}' from {}", name, cl, e);
		}
		
		return list;
	}
	
	/**
	 * loads a XML input stream and unmarshals it into an object of the given type
	 * @param fis XML input
	 * @param resultClass type of the unmarshalled object
	 * @return unmarshalled XML object (if successful), an empty optional, otherwise
	 */
	@SuppressWarnings("unchecked")
	public static <T> Optional<T> loadXML(InputStream fis, Class<T> resultClass) {
		// Fails fast on a null stream; a null resultClass is not checked here.
		Objects.requireNonNull(fis);
		try {
			JAXBContext jc;
			
			jc = JAXBContext.newInstance(resultClass);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			// external entities are not resolved
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// Turning off external entities keeps the parser from fetching files or URLs named in
			// the input document.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = xif.createXMLStreamReader(fis);
			// The cast is unchecked: if the root element maps to another type, a
			// ClassCastException shows up later at the caller.
			return Optional.of((T) unmarshaller.unmarshal(reader));
			
		} catch (JAXBException | XMLStreamException e) {
			LoggerFactory.getLogger(ResourceTools.class).error("error reading parsing meta data", e);
		}
		
		// Parse and binding errors are logged and collapse into an empty Optional.
		return Optional.empty();
	}

}
