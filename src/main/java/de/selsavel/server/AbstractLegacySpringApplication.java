/*
 * Base for Spring application classes that sets up the static, non-Spring parts of the server once
 * the event system, Spring context, persistence and global config beans exist. The constructor's
 * parameters are unused, but requiring them makes Spring create those beans before this one. init
 * fixes the JVM time zone to UTC, loads GlobalConfig, routes java.util.logging through SLF4J,
 * installs the Shiro security manager, checks the database version and updates demo data as the
 * system subject. destroyed clears that static state again.
 */
package de.selsavel.server;

import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.events.EventSystem;
import de.selsavel.server.events.Events;
import de.selsavel.tools.DemoTools;

import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;

import security.SelsavelRealm;
import security.SubjectProviderFactory;
import security.Subjects;

@Import({ EventSystemConfiguration.class, SpringContext.class })
@DependsOn({ "eventSystem", "springContext" })
// Spring Config init order
public abstract class AbstractLegacySpringApplication {

	private static final Logger logger = LoggerFactory.getLogger(AbstractLegacySpringApplication.class);

	@Autowired
	private ApplicationContext appContext;

	@Autowired
	private EventSystem eventSystem;

	@Autowired
	private SpringContext springContext;

	protected AbstractLegacySpringApplication(
			PersistenceConfiguration.LegacyPersistenceConfiguration legacyPersistenceConfiguration,
			SpringLegacyGlobalConfig springLegacyGlobalConfig) {
		logger.info("initialized app with legacy global config and persistence");
	}

	@PostConstruct
	private void init() {
		logger.info("initializing context");
		// Only a warning: initialization goes on without a working event system.
		if (eventSystem == null || !Events.isInitialized()) {
			logger.warn("Eventsystem was not initialized!");
		}

		// Both the JVM default and the user.timezone property are set, so date code reading either
		// one sees UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		System.setProperty("user.timezone", "UTC");

		GlobalConfig.init();

		// Important: Force logback config only AFTER AppConfig is loaded!
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();

		logger.info("context initialized");

		// Set up the Shiro security manager from the ini on the classpath
		IniSecurityManagerFactory factory = new IniSecurityManagerFactory("classpath:shiro.ini");
		SecurityUtils.setSecurityManager(factory.getInstance());

		// Verify Version Information with DB
		VersionUtil.verifySystemDb();

		// Demo data is written under the system login, which is logged out right after so it does
		// not stay in effect.
		Subjects.login(SelsavelRealm.getSystemAuth());

		DemoTools.updateDemoData(appContext);

		Subjects.getSubject().logout();
	}

	@PreDestroy
	public void destroyed() {
		logger.info("destroying context");
		// Resets the static holders so a later context in the same JVM does not see this one's
		// demo data, subject provider, DAO creator, config or realm.
		DemoTools.clean();
		SubjectProviderFactory.resetProvider();
		DAOs.resetCreator();

		GlobalConfig.close();
		SelsavelRealm.reset();

		logger.info("context destroyed");
	}
}
