package de.selsavel.server.data.types.beans;

import java.io.Serializable;

/**
 * One row of the diagram info grid: a setting of the shown diagram and its value.
 */
public class DiagramInfoBean implements Serializable {

	private static final long serialVersionUID = 4127845541218703368L;

	private final String option;

	private final String type;

	/**
	 * Both values are stored as passed, with no null check, and never change afterwards.
	 */
	public DiagramInfoBean(String option, String type) {
		this.option = option;
		this.type = type;
	}

	public String getOption() {
		return option;
	}

	public String getType() {
		return type;
	}
}
