/*
 * Maps a tool name to one of three template types by exact, case-sensitive match.
 */
package de.selsavel.server.connect;

import java.util.Objects;
import java.util.Optional;

public enum DataAcquisitionAssetEntityTemplateType {
	VLX_DEFAULT("vlx"), METRA_DEFAULT("metra"), SENSRY_DEFAULT("sensry");

	private String toolName;
	
	DataAcquisitionAssetEntityTemplateType(String toolName) {
		Objects.requireNonNull(toolName);
		this.toolName = toolName;
	}

	/**
	 * Scans values() in declaration order; an unknown name, or null, finds no match and yields an
	 * empty Optional.
	 */
	public static Optional<DataAcquisitionAssetEntityTemplateType> getTemplateTypeByName(String toolName) {
		for (DataAcquisitionAssetEntityTemplateType templateType : DataAcquisitionAssetEntityTemplateType.values()) {
			if (templateType.toolName.equals(toolName)) {
				return Optional.of(templateType);
			}
		}	
		return Optional.empty();
	}
}
