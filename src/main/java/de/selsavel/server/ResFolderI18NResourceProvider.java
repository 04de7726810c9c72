package de.selsavel.server;

import com.jain.addon.JNINamed;
import com.jain.addon.resource.I18NProvider;

import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.EnumUtil;
import de.selsavel.tools.ResourceTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton implementation of {@link I18NProvider} which reads the UTF-8 encoded
 * <code>messages_&lt;language&gt;.properties</code> files, first from all
 * 'i18n_base' resources and then from the '/i18n' resource, e.g.
 * <ul>
 * <li><code>messages_en.properties</code></li>
 * <li><code>messages_de.properties</code></li>
 * <li>etc.</li>
 * </ul>
 * Without a locale the <code>_en</code> file is used; if no properties are found
 * for a language, the default properties are used.
 * <p />
 * Property names with <code>title</code> extension are used to return titles,
 * property names with <code>message</code> extension are used to return
 * message texts.
 *
 * @see I18NProvider for interface documentation.
 */
public class ResFolderI18NResourceProvider implements I18NProvider {
    private static final Logger logger = LoggerFactory.getLogger(ResFolderI18NResourceProvider.class);

    /** classpath location of the message files loaded last **/
    private static final String PROPERTY_FINAL_LOCATION = "/i18n";

    private static final String PROPERTY_BASE_LOCATION = "i18n_base";

    private static final String DEFAULT_SUFFIX = "_en";

    private static I18NProvider instance;

    /*
     * key is the Locale's language key, value is set of properties for this
     * locale
     */
    private Map<String, Properties> propsForLocale = new HashMap<>();

    public static synchronized I18NProvider instance() {
        if (instance == null) {
            instance = new ResFolderI18NResourceProvider();
        }
        return instance;
    }

    private ResFolderI18NResourceProvider() {
        // load the default properties
        getProperties(null);
    }

    /**
     * Tries the identifier with a .message suffix first; if that yields the identifier unchanged,
     * falls back to the bare key. A translation that equals its own key also triggers the
     * fallback.
     */
    public String getMessage(Locale locale, String identifier, Object... parameters) {
        String value = getText(locale, identifier, ".message", parameters);
        if (identifier.equals(value)) {
            value = getText(locale, identifier, parameters);
        }
        return value;
    }

    public String getProperty(Locale locale, String identifier) {
        return getProperty(locale, identifier, identifier);
    }

    public String getProperty(Locale locale, String identifier, String defaultValue) {
        final Properties properties = getProperties(locale == null ? null : locale.getLanguage());
        if (properties != null) {
            return properties.getProperty(identifier, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public String getText(Locale locale, String identifier, Object... parameters) {
        return getText(locale, identifier, "", parameters);
    }

    /**
     * Returns the concrete Text, mostly used internally
     */
    public String getText(Locale locale, String identifier, String sufix, Object... parameters) {
        // A lone colon would otherwise be split into an empty key list by parseParams.
        if (identifier.equals(":")) return identifier;
        
        Object[] parsedParams;
        try {
            // With no explicit parameters, an identifier like "key:a:b" becomes parameters
            // translated from a and b. "key:" splits into one element, so the array size is 0; a
            // size of -1 from an identifier such as "::" raises NegativeArraySizeException, which
            // is treated as untranslatable.
            parsedParams = parseParams(locale, identifier, parameters);
        } catch (NegativeArraySizeException nase) {
            logger.error("Couldn't find translation for the following string: '" + identifier + "'");
            return identifier;
        }
        // The full identifier, colon parts included, is returned when no property exists.
        final String defaultValue = identifier;

        if (identifier.contains(":")) {
            identifier = identifier.substring(0, identifier.indexOf(":"));
        }

        final String result = getProperty(locale, identifier + sufix, defaultValue);
        try {
            // With a null parameter array MessageFormat leaves placeholders as they are; a
            // malformed pattern yields an empty string instead of an exception.
            return MessageFormat.format(result, parsedParams);
        } catch (Exception ex) {
            return "";
        }

    }

    @Override
    public String getTitle(Locale locale, String identifier, Object... parameters) {
        String value = getText(locale, identifier, ".title", parameters);
        if (identifier.equals(value)) {
            value = getText(locale, identifier, parameters);
        }
        return value;
    }

    /**
     * A null language means the default (_en) properties loaded by the constructor, which also
     * serve as the fallback for any language without properties. Empty results are not cached, so
     * a missing language is re-read from the classpath on every lookup. Access to the map is
     * synchronized.
     */
    private synchronized Properties getProperties(String lang) {
        Properties properties = propsForLocale.get(lang);
        if (properties == null || properties.isEmpty()) {
            properties = reloadProperties(lang);
            if (properties == null || properties.isEmpty()) {
                return propsForLocale.get(null);
            } else {
                propsForLocale.put(lang, properties);
            }
        }
        return properties;
    }

    private static Properties reloadProperties(String language) {
        final Properties properties = new Properties();

        // For language "de" this gives i18n_base/messages_de.properties; for null,
        // i18n_base/messages_en.properties.
        String resName = String.format("%s/messages%s.properties",
                PROPERTY_BASE_LOCATION, language == null ? DEFAULT_SUFFIX : "_" + language);

        List<URL> resources = ResourceTools.loadResources(resName, ResFolderI18NResourceProvider.class.getClassLoader());

        // Every matching base resource on the classpath is loaded in order; later files overwrite
        // earlier keys.
        for (URL baseUrl : resources) {
            try (InputStream baseStream = baseUrl.openStream()) {
                properties.load(new InputStreamReader(baseStream, Charset.forName("UTF-8")));
                baseStream.close();
            } catch (IOException e) {
                logger.error("error loading base resources", e);
            }
        }

        // Loaded after the base files, so its entries override theirs. A missing file is silently
        // skipped.
        String file = PROPERTY_FINAL_LOCATION + "/messages" + (language == null ? DEFAULT_SUFFIX : "_" + language)
                + ".properties";
        try (InputStream stream = ResFolderI18NResourceProvider.class
                .getResourceAsStream((file))) {
            if (stream != null) {
                properties.load(new InputStreamReader(stream, Charset.forName("UTF-8")));
            }
        } catch (IOException e) {
            logger.error("could not log language packages in {}", file);
        }

        return properties;
    }

    private Object[] parseParams(Locale locale, String identifier, Object... parameters) {

        if (parameters != null && parameters.length != 0) {
            final Object[] parsedParams = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Object object = parameters[i];
                if (object instanceof JNINamed) {
                    parsedParams[i] = ((JNINamed) object).getDisplayName();
                } else if (object instanceof String) {
                    // String parameters are treated as keys and translated; an unknown key is
                    // passed through as is.
                    parsedParams[i] = getProperty(locale, (String) object);
                } else if (object instanceof Enum) {
                    parsedParams[i] = getProperty(locale, EnumUtil.getId((Enum<?>) object));                    
                } else {
                    parsedParams[i] = object;
                }
            }
            return parsedParams;
        } else if (identifier.contains(":")) {
            String[] identifiers = identifier.split(":");
            final Object[] parsedParams = new String[identifiers.length - 1];
            for (int i = 1; i < identifiers.length; i++) {
                parsedParams[i - 1] = getProperty(locale, identifiers[i]);
            }
            return parsedParams;
        }
        return null;
    }
}
