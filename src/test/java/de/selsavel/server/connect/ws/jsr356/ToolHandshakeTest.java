/*
 * Calls the tool endpoint's configurator handshake directly, with a hand-built upgrade request and
 * response, to check that the toolid and toolpassword headers decide the login. A wrong password
 * makes the handshake throw; the tool's own password stores the tool id and API version in the
 * connection's user properties and logs the tool in as the current subject. The endpoint config is
 * wrapped in a dynamic proxy so its user properties are a ConcurrentHashMap, and the request's
 * headers are a case-insensitive map.
 */
package de.selsavel.server.connect.ws.jsr356;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.selsavel.server.ServerTest;
import de.selsavel.server.controller.ProjectController;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.InMemoryActiveDirectory;
import security.Subjects;

/**
 * The tool endpoint's handshake: a tool logs in with the toolid and toolpassword headers.
 */
@ServerTest
class ToolHandshakeTest {

	@Autowired
	private ProjectController projectController;

	/**
	 * A successful handshake logs the tool in on the test thread, so the subject is logged out
	 * after each test.
	 */
	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void aToolWithAWrongPasswordIsRefusedAndWithItsPasswordAccepted() throws Exception {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		// The tool is created under an admin login, and the admin is logged out again so the
		// handshake starts without a subject.
		final String toolId = InMemoryActiveDirectory.addToolToProject("handshake-test",
				projectController.createProjectAndOwn("Handshake", "").orElseThrow());
		Subjects.getSubject().logout();

		final ServerEndpointConfig refused = endpointConfig();
		// A failed login must surface as a thrown RuntimeException rather than as a handshake that
		// quietly completes.
		assertThatThrownBy(() -> refused.getConfigurator().modifyHandshake(refused,
				request(toolId, "wrong password"), response())).isInstanceOf(RuntimeException.class);

		// a directory tool has no local password: it logs in with its directory password
		final ServerEndpointConfig accepted = endpointConfig();
		accepted.getConfigurator().modifyHandshake(accepted, request(toolId, "handshake-test"), response());
		// The apiVersion header "1" is stored as the Long 1, not as a string or an int.
		assertThat(accepted.getUserProperties()).containsEntry("toolId", toolId).containsEntry("apiVersion", 1L);
		assertThat(Subjects.getSubject().getPrincipal()).isEqualTo(toolId);
	}

	/**
	 * The per-connection configuration as Tomcat hands it over: its user properties are a
	 * ConcurrentHashMap.
	 */
	private static ServerEndpointConfig endpointConfig() {
		final ServerEndpointConfig config = ServerEndpointConfig.Builder.create(Jsr356WebSocketToolServer.class, "/ws")
				.configurator(new Jsr356Configurator()).build();
		final Map<String, Object> userProperties = new ConcurrentHashMap<>();
		// Every call except getUserProperties is forwarded to the built config; because a
		// ConcurrentHashMap takes no null keys or values, the configurator fails here if it stores
		// a null.
		return (ServerEndpointConfig) Proxy.newProxyInstance(ToolHandshakeTest.class.getClassLoader(),
				new Class<?>[] { ServerEndpointConfig.class },
				(proxy, method, args) -> "getUserProperties".equals(method.getName()) ? userProperties
						: method.invoke(config, args));
	}

	/** The upgrade request of a VLX device; header names are matched ignoring case, as Tomcat does. */
	private static HandshakeRequest request(String toolId, String password) {
		// With CASE_INSENSITIVE_ORDER, a lookup of "ToolId" or "apiversion" finds the entries put
		// under these spellings.
		final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		headers.put("toolid", List.of(toolId));
		headers.put("toolpassword", List.of(password));
		headers.put("apiVersion", List.of("1"));
		// Only the headers carry data; every other request accessor returns null, false or an
		// empty map.
		return new HandshakeRequest() {
			@Override
			public Map<String, List<String>> getHeaders() {
				return headers;
			}

			@Override
			public Principal getUserPrincipal() {
				return null;
			}

			@Override
			public URI getRequestURI() {
				return URI.create("ws://localhost/ws");
			}

			@Override
			public boolean isUserInRole(String role) {
				return false;
			}

			@Override
			public Object getHttpSession() {
				return null;
			}

			@Override
			public Map<String, List<String>> getParameterMap() {
				return Map.of();
			}

			@Override
			public String getQueryString() {
				return null;
			}
		};
	}

	private static HandshakeResponse response() {
		// The headers map is mutable so the configurator can add response headers; a lambda is
		// enough because getHeaders is the interface's only method.
		final Map<String, List<String>> headers = new HashMap<>();
		return () -> headers;
	}
}
