/*
 * A mutable holder for a named parameter value, with flags for whether it may be null and whether
 * it is constant.
 */
package de.selsavel.server.logic.kpi;

import java.io.Serializable;

public class ParameterValue implements Cloneable, Serializable {

	private static final long serialVersionUID = -4704833100124029041L;
	private final String id;
	private Object value;
	private final boolean allowNull;
	private final boolean constant;

	public ParameterValue(String id, Object value, boolean allowNull, boolean isConstant) {
		this.id = id;
		this.value = value;
		this.allowNull = allowNull;
		this.constant = isConstant;
	}

	/**
	 * Copies the fields; the value object itself is shared with the original.
	 */
	public ParameterValue(ParameterValue original) {
		this.id = original.id;
		this.value = original.value;
		this.allowNull = original.allowNull;
		this.constant = original.constant;
	}

	public String getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public boolean isConstant() {
		return constant;
	}

	/**
	 * No checks are made here; KpiRunContext.setParameter enforces the constant and null rules.
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ParameterValue [id=" + id + ", value=" + value + ", allowNull=" + allowNull + ", constant=" + constant + "]";
	}
}
