package de.selsavel.server;

import de.selsavel.security.SessionSubjectProvider;
import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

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
		// Both factories hold static state. They are set while Spring constructs this bean, so
		// they are in place before the @PostConstruct connector start.
		UserInteractionControllerFactory.init(SimpleUserInteractionController::new);
		SubjectProviderFactory.setProvider(new SessionSubjectProvider());
	}

	/**
	 * The connector that keeps the connected tools, used by the tool endpoint and the MQTT bridge.
	 * The tool endpoint {@code /ws} (Jsr356WebSocketToolServer, a {@code @ServerEndpoint} bean while
	 * {@code toolserver.enabled=true}) is registered with the embedded server by the
	 * ServerEndpointExporter of vaadin-spring-boot, which also sets up the push endpoint.
	 */
	@PostConstruct
	void startToolConnector() {
		SelsavelServerConnector.init();
	}

	@PreDestroy
	void stopToolConnector() {
		// Runs when the Spring context shuts down and closes the connector started in
		// startToolConnector.
		SelsavelServerConnector.closeServer();
	}

	public static void main(String[] args) {
		SpringApplication.run(SelsavelApplication.class, args);
	}
}
