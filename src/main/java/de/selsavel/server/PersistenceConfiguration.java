/*
 * Spring configuration that builds the JPA stack: a SimpleDriverDataSource bound to app.datasource
 * properties, an EclipseLink entity manager factory for the selsavel_persistence unit, and a JPA
 * transaction manager. Spring Data repositories are enabled under de.selsavel. The nested
 * LegacyPersistenceConfiguration hands the finished factory and transaction manager to the static
 * SelsavelPersistence holder, so code outside Spring reaches the same instances. A prototype
 * customerManager bean supplies the current user's realm.
 */
package de.selsavel.server;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import security.Subjects;

@Configuration
@EnableTransactionManagement
@EnableJpaRepositories("de.selsavel")
@Import(PersistenceConfiguration.LegacyPersistenceConfiguration.class)
public class PersistenceConfiguration {

	/**
	 * Publishes the Spring-built factory and transaction manager to SelsavelPersistence once they
	 * are injected.
	 */
	@Configuration("legacyPersistenceConfiguration")
	public static class LegacyPersistenceConfiguration {

		@Autowired
		PlatformTransactionManager transactionManager;

		@PersistenceUnit
		private EntityManagerFactory entityManagerFactory;

		/**
		 * Runs only after both fields are injected, so SelsavelPersistence never receives a
		 * half-built pair.
		 */
		@PostConstruct
		public void postConstruct() {
			SelsavelPersistence.setGlobalEmf(entityManagerFactory, transactionManager);
		}
	}

	/**
	 * Without the property, tables are created or extended to match the entities.
	 */
	@Value("${app.datasource.ddl-generation:create-or-extend-tables}")
	private String ddlGenerationProperty;

	/**
	 * The SpEL null default leaves the field null when unset, which skips the logging block below
	 * and keeps EclipseLink's own levels.
	 */
	@Value("${app.datasource.logging-level:#{null}}")
	private String loggingLevel;

	/**
	 * Has no default, so startup fails when the property is missing.
	 */
	@Value("${app.datasource.driverClass}")
	private String dataSourceDriverClass;

	/**
	 * Prototype scope makes every lookup call Subjects again, so the realm is that of the user
	 * current at lookup time, not at startup.
	 */
	@Bean("customerManager")
	@Scope("prototype")
	public CustomerManager customerManager() {
		return Subjects.getCurrentUser().getCurrentRealm();
	}

	@Bean
	@ConfigurationProperties("app.datasource")
	public DataSource dataSource() {
		// ConfigurationProperties binds the app.datasource.* values onto the setters of the built
		// data source.
		return DataSourceBuilder.create().type(SimpleDriverDataSource.class).build();
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource,
			JpaVendorAdapter jpaVendorAdapter) {
		LocalContainerEntityManagerFactoryBean persistence = new LocalContainerEntityManagerFactoryBean();
		persistence.setPersistenceUnitName("selsavel_persistence");
		persistence.setDataSource(dataSource);
		persistence.setJpaVendorAdapter(jpaVendorAdapter);
		persistence.setPackagesToScan("de.selsavel.server");
		Map<String, Object> jpaProperties = new HashMap<>();
		// Groups inserts and updates into JDBC batches; weaving is off, so entities are used
		// without bytecode enhancement.
		jpaProperties.put("eclipselink.jdbc.batch-writing", "JDBC");
		jpaProperties.put("eclipselink.weaving", "false");
		jpaProperties.put("eclipselink.ddl-generation", ddlGenerationProperty);
		// DDL is executed directly against the database rather than written to script files.
		jpaProperties.put("eclipselink.ddl-generation.output-mode", "database");
		// Deploys the persistence unit when the factory is built, so schema generation happens at
		// startup instead of on first use.
		jpaProperties.put("eclipselink.deploy-on-startup", "true");

		if (loggingLevel != null) {
			jpaProperties.put("eclipselink.logging.level.sql", loggingLevel);
			jpaProperties.put("eclipselink.logging.level", loggingLevel);
			jpaProperties.put("eclipselink.logging.level.cache", loggingLevel);
		}

		persistence.setJpaPropertyMap(jpaProperties);

		return persistence;
	}

	@Bean
	public JpaVendorAdapter jpaVendorAdapter() {
		EclipseLinkJpaVendorAdapter jpaVendorAdapter = new EclipseLinkJpaVendorAdapter();
		jpaVendorAdapter.setShowSql(false);
		jpaVendorAdapter.setGenerateDdl(true);
		jpaVendorAdapter.setDatabase(getDatabase());
		return jpaVendorAdapter;
	}

	private Database getDatabase() {
		// Case-insensitive substring test, e.g. "org.postgresql.Driver" lowercases to a string
		// containing "postgres" and selects POSTGRESQL; any other driver, not only H2's, maps to
		// H2.
		if (dataSourceDriverClass.toLowerCase().contains("postgres"))
			return Database.POSTGRESQL;
		return Database.H2;
	}

	@Bean
	public PlatformTransactionManager transactionManager(EntityManagerFactory emf) {
		JpaTransactionManager transactionManager = new JpaTransactionManager();
		// Receives the factory built by the entityManagerFactory bean, so transactions and
		// repositories share one persistence unit.
		transactionManager.setEntityManagerFactory(emf);
		return transactionManager;
	}

}
