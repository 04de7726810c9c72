package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingRollingelementTyp;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingType;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Catalogue data of a rolling bearing, found by its url (a bearing type url such as
 * {@code selsavel:Bearingtype.fag.6202}): manufacturer, designation and the geometry needed for
 * the bearing frequencies. Also read from the bundled JSON files
 * {@code /de/selsavel/bearings/demobearing_<name>.json}, whose keys are the field names. The
 * enums are stored by name.
 */
@Entity
public class BearingConfigEntity extends AbstractEntity implements Serializable {

	/**
	 * Keeps serialized instances compatible; change it only when the serialized form changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = 4633468337394102641L;

	private String url;

	private String manufacturer;

	/**
	 * Stored by name, so renaming a constant breaks stored rows and the JSON files, while
	 * reordering the constants does not.
	 */
	@Enumerated(EnumType.STRING)
	private BearingType type;

	@Enumerated(EnumType.STRING)
	private BearingRollingelementTyp rollingElementType;

	/**
	 * The bearing designation, e.g. "6202".
	 */
	private String identifier;

	/**
	 * The diameters, the angle and the count are primitives, so a missing value reads as 0, not
	 * null.
	 */
	private double pitchCircleDiameter;

	private double rollingElementDiameter;

	/**
	 * Contact angle in degrees.
	 */
	private double contactAngle;

	private int rollingElementCount;

	/**
	 * For JPA and JSON only.
	 */
	public BearingConfigEntity() {}

	/**
	 * The rolling element type is not a parameter; it stays null until setRollingElementType is
	 * called.
	 */
	public BearingConfigEntity(String url, String manufacturer, BearingType type, String identifier,
			double pitchCircleDiameter, double rollingElementDiameter, double contactAngle,
			int rollingElementCount) {
		this.url = url;
		this.manufacturer = manufacturer;
		this.type = type;
		this.identifier = identifier;
		this.pitchCircleDiameter = pitchCircleDiameter;
		this.rollingElementDiameter = rollingElementDiameter;
		this.contactAngle = contactAngle;
		this.rollingElementCount = rollingElementCount;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public BearingType getType() {
		return type;
	}

	public void setType(BearingType type) {
		this.type = type;
	}

	public BearingRollingelementTyp getRollingElementType() {
		return rollingElementType;
	}

	public void setRollingElementType(BearingRollingelementTyp rollingElementType) {
		this.rollingElementType = rollingElementType;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

}
