/*
 * Registers UI-related attributes, each tying an identifier string (returned by getUrl()) to the
 * Java type of its stored value.
 */
package de.selsavel.server.data.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

public enum UIAttribute implements RegisteredAttribute {

	/**
	 * Holds a JSON string that KpiDisplayHelper parses into an AssetKpiDisplayConfigurationSet.
	 */
	KpiDisplayConfiguration("attribute.kpiDisplayConfiguration", String.class),
	;

	private final Class<?> valueClass;
	private final String url;

	<T extends AbstractEntity> UIAttribute(String id, Class<?> clazz) {
		this.valueClass = clazz;
		this.url = id;
	}

	@Override
	public Class<?> getValueClass() {
		return valueClass;
	}

	@Override
	public String getUrl() {
		return url;
	}

}
