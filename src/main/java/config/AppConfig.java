package config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key/value configuration of the application. A named configuration reads the properties file
 * {@code /<name>.properties} from the classpath; the default configuration ({@link #get()}) reads
 * {@code /app.properties}. A missing file gives an empty configuration.
 * <p>
 * A value is looked up in this order: values put with {@link #set(String, String)} (memory only),
 * then JVM system properties of the same key, then the properties file.
 */
public class AppConfig {

	private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);

	/**
	 * Name of the default configuration, read from {@code /app.properties}.
	 */
	private static final String DEFAULT_NAME = "app";

	private static AppConfig instance;

	private final String name;
	private final Properties fileProperties = new Properties();
	/**
	 * Concurrent map so that set and get may run on different threads without locking. It takes no
	 * null values, which is why set removes the key on null.
	 */
	private final Map<String, String> overrides = new ConcurrentHashMap<>();

	/**
	 * Loads the configuration {@code /<name>.properties} from the classpath.
	 */
	public AppConfig(String name) {
		// A null name fails here, before any resource is looked up.
		this.name = Objects.requireNonNull(name);
		final String resource = getResourceName(name);
		try (InputStream istr = AppConfig.class.getResourceAsStream(resource)) {
			if (istr != null) {
				fileProperties.load(istr);
				logger.debug("configuration {} loaded from {}", name, resource);
			} else {
				logger.info("no configuration file {} found, using system properties only", resource);
			}
		} catch (IOException | IllegalArgumentException e) {
			// A read error or a malformed escape is only logged. The configuration then keeps
			// whatever entries were loaded before it, possibly none.
			logger.error("could not read configuration file {}", resource, e);
		}
	}

	/**
	 * @return the default configuration, created on first use
	 */
	public static synchronized AppConfig get() {
		// The synchronized method makes concurrent first calls share one instance.
		if (instance == null) {
			instance = new AppConfig(DEFAULT_NAME);
		}
		return instance;
	}

	/**
	 * Drops the default configuration with all values set in memory; the next {@link #get()} reads
	 * the file again.
	 */
	public static synchronized void reset() {
		// Instances handed out before keep their own values; only later get() calls see a fresh
		// one.
		instance = null;
	}

	// The classpath resource a configuration of the given name is read from.
	private static String getResourceName(String name) {
		return "/" + name + ".properties";
	}

	/**
	 * @return the value of the key, or null if it is set nowhere
	 */
	public String get(String key) {
		Objects.requireNonNull(key);
		String value = overrides.get(key);
		if (value == null) {
			value = System.getProperty(key);
		}
		if (value == null) {
			value = fileProperties.getProperty(key);
		}
		return value;
	}

	/**
	 * Returns the value of the key converted to the type of the default value (Boolean, Integer,
	 * Long, Double, Float or String). Without a value, or if the value cannot be converted, the
	 * default is returned. With a null default the value is returned as a string.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		final String value = get(key);
		if (value == null) {
			return defaultValue;
		}
		// Strings come back untrimmed, exactly as stored.
		if (defaultValue == null || defaultValue instanceof String) {
			return (T) value;
		}
		// Numbers are trimmed first: " 42 " gives 42.
		final String trimmed = value.trim();
		try {
			if (defaultValue instanceof Boolean) {
				// Boolean.valueOf never fails. Anything but "true" in any case gives false, not
				// the default.
				return (T) Boolean.valueOf(trimmed);
			} else if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(trimmed);
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf(trimmed);
			} else if (defaultValue instanceof Double) {
				return (T) Double.valueOf(trimmed);
			} else if (defaultValue instanceof Float) {
				return (T) Float.valueOf(trimmed);
			}
		} catch (NumberFormatException e) {
			logger.warn("value '{}' of key {} is not a number, using default {}", value, key, defaultValue);
			return defaultValue;
		}
		// Only reached for other default types, such as Short. Without a value the default is
		// returned before this check.
		throw new IllegalArgumentException(String.format("unsupported type %s for key %s",
				defaultValue.getClass().getName(), key));
	}

	public int getInt(String key, int defaultValue) {
		// A value such as "3.5" is not an int and gives the default.
		return get(key, Integer.valueOf(defaultValue));
	}

	/**
	 * Sets the value in memory only; it wins over system properties and the file. A null value
	 * removes the value set before.
	 */
	public void set(String key, String value) {
		Objects.requireNonNull(key);
		if (value == null) {
			overrides.remove(key);
		} else {
			overrides.put(key, value);
		}
	}
}
