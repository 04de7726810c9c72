package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.tools.FileTools;
import de.selsavel.type.GenericScalar;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.ScalarValue;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * configuration items are used to create a configuration set that
 * describes parameter values in a project config.
 *
 */
@Entity
public class ScalarParameterConfigurationItem extends AbstractConfigurationItem {
	/**
	 * The value lives only in memory; the stored form is jsonValue.
	 */
	@Transient
	private transient ScalarValue<?> value;

	/**
	 * Set after the first load attempt, even a failed one, so a bad stored value is never parsed
	 * again.
	 */
	@Transient
	private transient boolean loaded = false;

	@Lob
	private String jsonValue;

	private static final Logger logger = LoggerFactory.getLogger(ScalarParameterConfigurationItem.class);


	/**
	 * empty constructor for the configuration item
	 */
	public ScalarParameterConfigurationItem() {
	}

	/**
	 * instantiates a new configuration item
	 *
	 * @param subjectAsset the asset this item applies to
	 * @param type         the parameter type
	 * @param value        the parameter value
	 * @param set          the configuration set this item belongs to
	 */
	public ScalarParameterConfigurationItem(AssetEntity subjectAsset, PropertyValue type, ScalarValue<?> value, ConfigurationSet set) {
		super(subjectAsset, type, set);
		this.value = value;
		this.loaded = true;
	}

	/**
	 * returns the value
	 *
	 * @return the config value
	 */
	@SuppressWarnings("unchecked")
	public <T> ScalarValue<T> getValue() {
		initValue();
		return (ScalarValue<T>) value;
	}

	@PrePersist
	private void prePersist() {
		// Serialised just before the first insert only; changes made after persisting are not
		// written back here.
		jsonValue = FileTools.gson().toJson(value);
	}

	@PostLoad
	public synchronized void initValue() {
		if (loaded) {
			return;
		}

		logger.debug("initValue: {}", jsonValue);
		try {
			// Read back as a GenericScalar whatever type was written; on failure value stays as
			// before and is logged.
			value = (ScalarValue<?>) FileTools.gson().fromJson(jsonValue, GenericScalar.class);
		} catch (Exception ex) {
			logger.error("error reading value", ex);
		}
		logger.debug("done initValue");
		loaded = true;
	}

	@Override
	public String toString() {
		return "ScalarParameterConfigurationItem [value=" + getValue() + ", set=" + set + ", type=" + type
				+ ", subjectAsset=" + subjectAsset + "]";
	}
}
