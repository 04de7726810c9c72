/*
 * A plugin that returns one numeric value of an attribute for a recording, read through an
 * AttributeDAO opened for the attribute's realm.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;

public class NumberAttributeValuePlugin implements PluginCalculator<Number, NumberAttributeValuePlugin.Config> {
	private Config config;

	public static final class Config {
		AttributeEntity attribute;
		RecordingMetaDataEntity recording;
	}

	@Override
	public boolean configure(Config config) {
		// Stores the given object itself and always accepts it.
		this.config = config;
		return true;
	}

	@Override
	public void sanitize() throws CalculatorConfigurationException {
		// TODO: sanitize configuration
	}

	/**
	 * Returns any one of the matching values, or null if there is none; configure must have
	 * supplied a config with attribute and recording set.
	 */
	@Override
	public Number run() throws CalculatorExecutionException {
		CustomerManager realm = config.attribute.getRealm();
		return DAOs.with(AttributeDAO.class, realm, dao -> {
			return dao.getAttributeValues(config.recording, config.recording.getProject().getProjectConfiguration(), config.attribute, Number.class)
					.findAny()
					.orElse(null);
		});
	}

	@Override
	public Class<Config> getConfigClass() {
		return Config.class;
	}

	@Override
	public Class<Number> getResultClass() {
		return Number.class;
	}

	@Override
	public Config getConfiguration() {
		return config;
	}

}
