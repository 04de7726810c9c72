package security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.gson.JsonObject;

import de.selsavel.server.ServerTest;
import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.RealmEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.realms.KeycloakConnector;
import de.selsavel.server.data.realms.RealmConnectors;
import de.selsavel.server.data.realms.UserSummary;

import java.util.List;
import java.util.stream.Collectors;

import keycloakstandin.KeycloakStandIn;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.representations.AccessTokenResponse;

import security.SelsavelKeycloakRealm.PrincipalCollectionWithToken;

/**
 * Logins {@code user@realm} of a Keycloak realm, added as the server configuration view adds one,
 * against the Keycloak stand-in.
 */
@ServerTest
class KeycloakRealmTest {

	private static final String REALM = "kc-test";

	private static KeycloakStandIn keycloak;

	@BeforeAll
	static void startKeycloak() throws Exception {
		keycloak = new KeycloakStandIn(REALM, "selsavel", "client-secret")
				.addUser("carla", "carla-pw", "ui-user", "kc-operator")
				.addUser("dirk", "dirk-pw", "tool")
				.setAccessTokenLifespan(1)
				.start(0);
	}

	@AfterAll
	static void stopKeycloak() {
		keycloak.stop();
	}

	@BeforeEach
	void addRealm() {
		// roles of the realm that logins synchronize, as in the "realms" section of servercontextconfig.json
		GlobalConfig.get().realms.put(REALM, new GlobalConfig.ServerContextConfig.RealmConfig(null, List.of("kc-operator")));
		try (UserDAO dao = new UserDAO()) {
			// The realm entity is created only when missing, so a later test in this class reuses
			// the stored one.
			if (new CustomerManagerDAO(dao.getEm()).getRealm(REALM).isPresent()) {
				return;
			}
			JsonObject credentials = new JsonObject();
			credentials.addProperty("secret", "client-secret");
			JsonObject config = new JsonObject();
			config.addProperty("auth-server-url", keycloak.getUrl());
			config.addProperty("resource", "selsavel");
			config.add("credentials", credentials);
			config.addProperty("realm-public-key", keycloak.getPublicKey());
			RealmEntity realm = new RealmEntity(new CustomerManager(REALM), null, KeycloakConnector.class);
			realm.setJsonConfiguration(config.toString());
			dao.save(realm);
		}
	}

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void rolesComeFromTheTokenAndTheConnectorRefreshesIt() throws Exception {
		assertThatThrownBy(() -> Subjects.login(new UsernamePasswordToken("carla@" + REALM, "wrong")))
				.isInstanceOf(AuthenticationException.class);

		Subjects.login(new UsernamePasswordToken("carla@" + REALM, "carla-pw"));
		assertThat(Subjects.getSubject().isPermitted("ui:READ")).isTrue();
		SelsavelUser carla = Subjects.getCurrentUser();
		assertThat(carla.getRoles()).extracting(SelsavelRole::getRoleName).contains("ui-user", "kc-operator");

		PrincipalCollectionWithToken principals = (PrincipalCollectionWithToken) Subjects.getSubject().getPrincipals();
		AccessTokenResponse first = principals.getTokenForRealm(REALM).orElseThrow();
		// 2.1 seconds exceed the one-second lifespan, so the first token has expired before the
		// connector is used.
		Thread.sleep(2100);

		KeycloakConnector connector = (KeycloakConnector) RealmConnectors.create(carla.getDefaultCustomerManager()).orElseThrow();
		// Reading the current user's roles has to go through a refreshed token; the next check
		// confirms this by comparing the token strings.
		assertThat(connector.listCurrentUserRoles().collect(Collectors.toList())).containsExactlyInAnyOrder("ui-user", "kc-operator");
		assertThat(principals.getTokenForRealm(REALM).orElseThrow().getToken()).isNotEqualTo(first.getToken());
		// The tool user appears here too, since nothing in this listing filters out tool accounts.
		assertThat(connector.listUsers().map(UserSummary::getLogin).collect(Collectors.toList()))
				.containsExactlyInAnyOrder("carla@" + REALM, "dirk@" + REALM);
	}
}
