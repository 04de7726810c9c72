package de.selsavel.server.data.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource bundle control that reads {@code .properties} bundles as UTF-8 instead of
 * ISO-8859-1, so translations may hold umlauts directly. Class-based bundles load as usual.
 */
public class UTF8Control extends ResourceBundle.Control {

	private static final String PROPERTIES_FORMAT = "java.properties";

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// Only the properties format is read as UTF-8; "java.class" and any other format use the
		// default loading.
		if (!PROPERTIES_FORMAT.equals(format)) {
			return super.newBundle(baseName, locale, format, loader, reload);
		}
		// For base name "messages" and locale de_DE this gives "messages_de_DE.properties".
		final String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		final InputStream stream = openStream(loader, resourceName, reload);
		// Returning null tells ResourceBundle to try the next candidate locale.
		if (stream == null) {
			return null;
		}
		// The bundle is fully read in its constructor, so closing the reader and the stream
		// afterwards is fine.
		try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}

	/**
	 * Opens the resource, bypassing the URL cache when the bundle is reloaded; null if it does not
	 * exist.
	 */
	private static InputStream openStream(ClassLoader loader, String resourceName, boolean reload) throws IOException {
		if (!reload) {
			return loader.getResourceAsStream(resourceName);
		}
		final URL url = loader.getResource(resourceName);
		if (url == null) {
			return null;
		}
		final URLConnection connection = url.openConnection();
		connection.setUseCaches(false);
		return connection.getInputStream();
	}
}
