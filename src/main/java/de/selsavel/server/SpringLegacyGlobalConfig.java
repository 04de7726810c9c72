/*
 * Copies core properties from Spring into the static AppConfig under fixed keys after
 * construction, so legacy code can read them through AppConfig. On shutdown it resets AppConfig.
 */
package de.selsavel.server;

import config.AppConfig;

import de.selsavel.server.config.CoreProperties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration("springLegacyGlobalConfig")
public class SpringLegacyGlobalConfig {

	private static final Logger logger = LoggerFactory.getLogger(SpringLegacyGlobalConfig.class);

	private final CoreProperties coreProperties;

	@Autowired
	public SpringLegacyGlobalConfig(CoreProperties coreProperties) {
		this.coreProperties = coreProperties;
	}

	@PostConstruct
	public void postConstruct() {
		AppConfig appConfig = AppConfig.get();
		appConfig.set("context", coreProperties.getContext());
		// Booleans are stored in their text form, "true" or "false".
		appConfig.set("disableDbCheck", Boolean.toString(coreProperties.isDisableDBCheck()));
		appConfig.set("addDemoProject", Boolean.toString(coreProperties.isAddDemoProject()));
		appConfig.set("addDemo", Boolean.toString(coreProperties.isAddDemo()));
		appConfig.set("productionMode", Boolean.toString(coreProperties.isProductionMode()));
		logger.info("appConfig initialized using spring");
	}

	@PreDestroy
	public void preDestroy() {
		// Pairs with postConstruct, so a later context copies the properties afresh.
		AppConfig.reset();
	}

}
