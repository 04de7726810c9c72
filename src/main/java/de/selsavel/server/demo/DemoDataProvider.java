/*
 * Base for demo-data steps that are run through accept(project name, realm). Callers may first
 * supply parameters and an owner login, which subclasses read back.
 */
package de.selsavel.server.demo;

import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Demodatenbestandteil als BiConsumer implementiert.
 * BiConsumer hat accept-Methode, die den Realm als auch den Namen des Projekts als Parameter erhält.
 */
public abstract class DemoDataProvider implements BiConsumer<String, CustomerManager> {
	private String projectOwner;
	protected final Map<String, Object> mapStringParameters = new HashMap<>();

	public void setParameters(Map<String, Object> params) {
		// Merges the given entries into the shared map. A key that is already present takes the
		// new value.
		mapStringParameters.putAll(params);
	}

	public void setProjectOwner(String owner) {
		this.projectOwner = owner;
	}

	/**
	 * A non-empty login set through setProjectOwner is looked up by login. A null or empty login
	 * falls back to the current user. The DAO is closed before the result is returned.
	 */
	public SelsavelUser getProjectOwner() {
		SelsavelUser result = null;
		UserDAO uDao = new UserDAO();
		if (projectOwner != null && !projectOwner.isEmpty()) {
			result = uDao.findByLogin(this.projectOwner);
		} else {
			result = uDao.getCurrentUser();
		}
		uDao.close();
		return result;
	}
}
