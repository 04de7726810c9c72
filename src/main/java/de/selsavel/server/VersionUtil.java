/*
 * Verifies at startup that the system database's stored major.minor version matches the running
 * product, and can seed an empty database when auto-creation is on. verifySystemDb runs the check
 * inside a DAO transaction and throws if it fails. A version key fragment is also fixed once at
 * class load from the app version and build number.
 */
package de.selsavel.server;

import config.AppConfig;

import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.SystemVersionInfoDao;
import de.selsavel.server.data.mass.jpa.entities.VersionInfo;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.SelsavelRealm;

public class VersionUtil {

	protected static final Logger logger = LoggerFactory.getLogger(VersionUtil.class);

	private static final String STATIC_ID = UUID.randomUUID().toString();
	// must be initialized before appVersionFragment, which reads it
	private static final String buildNumber = AppConfig.get().get("app.buildNumber");

	public static final String appVersionFragment = calculateGlobalKeyFragment();

	public static void verifySystemDb() {
		// Either flag skips the version check entirely, but default realm users are still checked
		// and persistence is still updated.
		final boolean overrideCheck = AppConfig.get().<Boolean>get("forceMemDb", false)
			|| AppConfig.get().<Boolean>get("disableDbCheck", false);
		
		if (overrideCheck) {
			SelsavelRealm.checkDefaultRealmUsers();
			GlobalConfig.get().updatePersistence();
			return;
		}

		boolean verified = false;
		// A thrown exception is only logged, which leaves verified false so the
		// IllegalStateException below is raised.
		try (SystemVersionInfoDao systemDao = new SystemVersionInfoDao();) {
			verified = systemDao.getInTransaction(VersionUtil::verifySystemDbInTransaction);
		} catch (Exception ex) {
			logger.error("error in db verification", ex);
		}

		if (!verified) {
			throw new IllegalStateException("could not initialize!");
		}
	}


	private static boolean verifySystemDbInTransaction(SelsavelEntityManager entityManager) {
		// Takes the first version row, or null when there is none.
		VersionInfo dbVersion = entityManager.createNamedQuery("lockVersion", VersionInfo.class)
				.getResultStream()
				.findFirst()
				.orElse(null);

		if (dbVersion == null) {
			// Read from a JVM system property, not from AppConfig.
			if (Boolean.parseBoolean(System.getProperty("database.autocreate", "false"))) {
				return initializeDatabase(entityManager);
			} else {
				logger.error("There's no version info in the system DB! Migrate before use!");
				return false;
			}
		}

		// Compared against the selsavel-core config's projectversion, not against app.version.
		String currentVersion = new AppConfig("selsavel-core").get("projectversion");
		if (currentVersion == null) {
			logger.error("Could not determine project version!");
			return false;
		}

		// Only major.minor is compared: db 2.3 and product 2.3.7 both reduce to 2.3 and pass.
		if (!getMinorProductVersion(dbVersion).equals(getMinorProductVersion(currentVersion))) {
			logger.error("Versions do not match! \n\tproduct: {}\n\tdb: {}", currentVersion, dbVersion.getProductVersion());
			return false;
		}

		return true;
	}


	private static boolean initializeDatabase(SelsavelEntityManager entityManager) {
		String currentVersion = getAppVersion();
		if (currentVersion == null) {
			logger.error("Unknown App version!");
			return false;
		}
		// Stores only the major.minor part, then seeds base data through the same entity manager,
		// inside the caller's transaction.
		VersionInfo vi = new VersionInfo(getMinorProductVersion(currentVersion));
		entityManager.persist(vi);
		GlobalConfig.get().initBaseData(entityManager);

		return true;
	}


	public static String getMinorProductVersion(VersionInfo vi) {
		return getMinorProductVersion(vi.getProductVersion());
	}


	public static String getMinorProductVersion(String version) {
		if (version == null || !version.contains(".")) {
			logger.info("no valid version: {}", version);
			return "N/A";
		}

		// For 2.3.1 the split gives [2, 3, 1] and the result is 2.3; any input without a dot
		// yields N/A instead.
		String[] dbVersionInfos = version.split("\\.");
		return dbVersionInfos[0] + "." + dbVersionInfos[1];
	}


	private static String calculateGlobalKeyFragment() {
		String appVersion = getAppVersion();
		// Unreplaced ${...} placeholders count as missing, just like null values.
		if (appVersion == null || appVersion.equals("${project.version}") || (buildNumber == null || buildNumber.equals("${buildNumber}"))) {
			return STATIC_ID;
		} else {
			return appVersion + "." + buildNumber;
		}
	}


	@Deprecated
	public static final boolean isDeployed() {
		String appVersion = getAppVersion();
		// True only under the same condition that makes appVersionFragment a real version rather
		// than STATIC_ID.
		return !(appVersion == null || appVersion.equals("${project.version}") || (buildNumber == null || buildNumber.equals("${buildNumber}")));
	}


	public static String getMinorProductVersion() {
		return getMinorProductVersion(getAppVersion());
	}


	public static String getBuildnumber() {
		return buildNumber;
	}


	public static String getAppVersion() {
		// Falls back to 0.0.1-SNAPSHOT when app.version is not configured.
		return AppConfig.get().get("app.version", "0.0.1-SNAPSHOT");
	}

}
