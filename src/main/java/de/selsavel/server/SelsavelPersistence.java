package de.selsavel.server;

import java.util.Objects;

import javax.persistence.EntityManagerFactory;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Global persistence environment. Stores the {@code EntityManagerFactory}
 * reference for {@code JpaRepository}s.
 */
@Deprecated(since = "22.07.2021")
public class SelsavelPersistence {

	/**
	 * Static bridge that lets code outside Spring reach the JPA factory.
	 */
	private static EntityManagerFactory globalEmf;

	private static PlatformTransactionManager transactionManager;

	private SelsavelPersistence() {
	}

	@Deprecated
	/**
	 * Shuts down the global persistence. No-op right now.
	 */
	public static void shutdown() {
		// no-op
	}

	/**
	 * @return the global {@code EntityManagerFactory} reference, or {@code null} if
	 *         not initialized
	 */
	public synchronized static EntityManagerFactory getEmFactory() {
		return globalEmf;
	}

	/**
	 * @return the global {@code PlatformTransactionManager} reference, or
	 *         {@code null} if none has been set
	 */
	public synchronized static PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * Convenience method to check if a global persistence environment is present.
	 * 
	 * @return {@code true} if a persistence environment is initialized,
	 *         {@code false} otherwise
	 * @see #getEmFactory()
	 */
	public synchronized static boolean isInitialized() {
		return globalEmf != null;
	}

	/**
	 * Rejects null with NullPointerException; this setter is not synchronized, unlike the getters.
	 */
	public static EntityManagerFactory setGlobalEmf(EntityManagerFactory globalEmf) {
		SelsavelPersistence.globalEmf = Objects.requireNonNull(globalEmf);
		return globalEmf;
	}

	/**
	 * The transaction manager is stored before the factory and may be null.
	 */
	public static EntityManagerFactory setGlobalEmf(EntityManagerFactory globalEmf, PlatformTransactionManager transactionManager) {
		SelsavelPersistence.transactionManager = transactionManager;
		return setGlobalEmf(globalEmf);
	}
}
