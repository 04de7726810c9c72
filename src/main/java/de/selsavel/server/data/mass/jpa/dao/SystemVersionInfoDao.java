package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.VersionInfo;

/**
 * DAO for the global {@link VersionInfo} rows of the system database. The version check reads
 * them through the named query {@code lockVersion} declared on {@link VersionInfo}, inside
 * {@link #getInTransaction(java.util.function.Function)}.
 */
public class SystemVersionInfoDao extends AbstractGlobalDataDAO<VersionInfo> {

	/**
	 * The version rows are global, so this DAO needs no realm.
	 */
	public SystemVersionInfoDao() {
		super();
	}

}
