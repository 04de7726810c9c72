package de.selsavel.server.data.types.beans;

import java.io.Serializable;

/**
 * One row of a status grid: a caption and its status text.
 */
public class StatusInfoBean implements Serializable {

	private static final long serialVersionUID = -2315872401781416626L;

	private final String name;

	private final String status;

	/**
	 * Both strings are stored as given, null included, and the row never changes afterwards.
	 */
	public StatusInfoBean(String name, String status) {
		this.name = name;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}
}
