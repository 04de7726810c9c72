package de.selsavel.type;

import java.io.Serializable;
import java.util.Objects;

/**
 * Sensor property of a signal: an id (the key of its {@link PropertyValue}) plus the dimension and
 * unit of the domain (x axis, usually time) and of the range (measured values).
 * <p>
 * Instances are mutable; every {@link PropertyValue#getProperty()} call hands out a fresh copy so
 * that changing the dimensions of one signal never touches another.
 */
public class Property implements Serializable {

	private static final long serialVersionUID = 2381402779613964547L;

	private String id;
	private PropertyDimension domainDimension;
	private PropertyUnit domainUnit;
	private PropertyDimension rangeDimension;
	private PropertyUnit rangeUnit;

	/**
	 * Creates a property without id and without dimensions.
	 */
	public Property() {
	}

	public Property(String id, PropertyDimension domainDimension, PropertyUnit domainUnit,
			PropertyDimension rangeDimension, PropertyUnit rangeUnit) {
		// The id is set directly; the four dimension fields go through setDimensionInfo.
		this.id = id;
		setDimensionInfo(domainDimension, domainUnit, rangeDimension, rangeUnit);
	}

	/**
	 * Copy constructor.
	 */
	public Property(Property other) {
		// All copied fields are a String or enums, which are immutable, so the copy shares no
		// mutable state with other.
		this(other.id, other.domainDimension, other.domainUnit, other.rangeDimension, other.rangeUnit);
	}

	/**
	 * @return the key of the matching {@link PropertyValue}, or null for a free property
	 */
	public String getId() {
		return id;
	}

	public PropertyDimension getDomainDimension() {
		return domainDimension;
	}

	public PropertyUnit getDomainUnit() {
		return domainUnit;
	}

	public PropertyDimension getRangeDimension() {
		return rangeDimension;
	}

	public PropertyUnit getRangeUnit() {
		return rangeUnit;
	}

	public void setDomain(PropertyDimension dimension, PropertyUnit unit) {
		// No check ties the unit to the dimension; both are stored as given, null included.
		this.domainDimension = dimension;
		this.domainUnit = unit;
	}

	public void setRange(PropertyDimension dimension, PropertyUnit unit) {
		this.rangeDimension = dimension;
		this.rangeUnit = unit;
	}

	public void setDimensionInfo(PropertyDimension domainDimension, PropertyUnit domainUnit,
			PropertyDimension rangeDimension, PropertyUnit rangeUnit) {
		setDomain(domainDimension, domainUnit);
		setRange(rangeDimension, rangeUnit);
	}

	/**
	 * @return the symbol of the domain dimension, e.g. "t"; empty without a domain
	 */
	public String getDomainSymbol() {
		// PropertyDimension.None also yields "", so an empty symbol does not mean the domain is
		// null.
		return domainDimension == null ? "" : domainDimension.getDefaultSymbol();
	}

	/**
	 * @return the symbol of the range dimension, e.g. "a"; empty without a range
	 */
	public String getRangeSymbol() {
		return rangeDimension == null ? "" : rangeDimension.getDefaultSymbol();
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, domainDimension, domainUnit, rangeDimension, rangeUnit);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// This uses getClass rather than instanceof, so an instance of a subclass never equals a
		// plain Property.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Property other = (Property) obj;
		// Dimensions and units are enums, so identity comparison matches equals; null matches only
		// null.
		return Objects.equals(id, other.id) && domainDimension == other.domainDimension
				&& domainUnit == other.domainUnit && rangeDimension == other.rangeDimension
				&& rangeUnit == other.rangeUnit;
	}

	@Override
	public String toString() {
		return "Property [id=" + id + ", domain=" + domainDimension + "/" + domainUnit + ", range="
				+ rangeDimension + "/" + rangeUnit + "]";
	}
}
