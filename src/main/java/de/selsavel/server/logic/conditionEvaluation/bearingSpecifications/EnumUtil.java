package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

import de.selsavel.server.data.types.UTF8Control;

import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class EnumUtil.
 */
public class EnumUtil {

	/** The Constant bearingSpecUtil. */
	public static final EnumUtil bearingSpecUtil = new EnumUtil("bearingSpecifications");
	
	/** The Constant ERROR_MESSAGE. */
	private static final String ERROR_MESSAGE = "Unknown translation for %s";
	
	/** The bundle name. */
	private final String bundleName;
	
	/** The properties. */
	private Properties properties;
	
	/** The logger. */
	protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * Instantiates a new enum util.
	 *
	 * @param bundleName the bundle name
	 */
	public EnumUtil(String bundleName) {
		this.bundleName = bundleName;
	}

	/**
	 * Loads the translations of the bundle once; system properties override bundle values.
	 *
	 * @return true, if successful
	 */
	private synchronized boolean init() {
		// Lazily loads once; synchronized so that concurrent first calls do not build the table
		// twice.
		if (properties != null)
			return true;

		// The table is assigned before loading, so after a MissingResourceException it stays
		// empty, later calls return true, and every lookup falls back to the error text.
		properties = new Properties();

		try {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName, new UTF8Control());

			for (String key : bundle.keySet()) {
				// A system property with the same key overrides the bundle value; only keys
				// present in the bundle are taken.
				properties.put(key, System.getProperty(key, bundle.getString(key)));
			}

			return true;
		} catch (MissingResourceException mre) {
			logger.error("Resource missing: {} {}", bundleName, mre);
			return false;
		}
	}

	/**
	 * Gets the localized message for the ID.
	 *
	 * @param id The id of the enum.
	 * @return the localized message
	 */
	public String getLocalizedMessage(String id) {
		String errorMessage = String.format(ERROR_MESSAGE, id);
		if (!init())
			return errorMessage;

		String translation = properties.getProperty(id);
		// A missing key returns "Unknown translation for <id>" rather than null.
		return Objects.requireNonNullElse(translation, errorMessage);
	}

	/**
	 * Gets the localized message for enum.
	 *
	 * @param val the enum to be translated
	 * @return the localized message
	 */
	public String getLocalizedMessage(Enum<?> val) {
		return getLocalizedMessage(getId(val));
	}

	/**
	 * Gets the id of the enum.
	 *
	 * @param val the enum to determine the id
	 * @return the id
	 */
	public static String getId(Enum<?> val) {
		// A null enum maps to the empty-string id, which then resolves to the error text.
		if (val == null)
			return "";

		// Same ID scheme as the enums' own getID, so both lookup paths hit the same keys.
		return val.getClass().getSimpleName() + "." + val.toString();
	}
}
