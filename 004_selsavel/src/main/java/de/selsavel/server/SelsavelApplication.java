package de.selsavel.server;

import de.selsavel.security.SessionSubjectProvider;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;

import org.apache.shiro.spring.boot.autoconfigure.ShiroAutoConfiguration;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

import security.SubjectProviderFactory;

/**
 * The Spring Boot application of the Selsavel server: scans all of de.selsavel, imports the
 * persistence set-up and runs in an embedded servlet container. Shiro's own auto-configuration
 * would turn classpath:shiro.ini into a user realm; that file configures the security manager of
 * the server's own threads instead (AbstractLegacySpringApplication).
 */
@SpringBootApplication(scanBasePackages = "de.selsavel", exclude = ShiroAutoConfiguration.class)
@Import(PersistenceConfiguration.class)
public class SelsavelApplication extends AbstractLegacySpringWebapp {

	public SelsavelApplication(PersistenceConfiguration.LegacyPersistenceConfiguration legacyPersistenceConfiguration,
			SpringLegacyGlobalConfig springLegacyGlobalConfig) {
		super(legacyPersistenceConfiguration, springLegacyGlobalConfig);
		UserInteractionControllerFactory.init(SimpleUserInteractionController::new);
		SubjectProviderFactory.setProvider(new SessionSubjectProvider());
	}

	public static void main(String[] args) {
		SpringApplication.run(SelsavelApplication.class, args);
	}
}
