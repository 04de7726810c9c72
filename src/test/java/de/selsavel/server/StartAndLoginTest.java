/*
 * Runs in the full server context and checks start-up, login and UI time-out. The demo project
 * must exist after start. The web security manager must accept the administrator's password and
 * grant the UI and perspective permissions. A stored user without a password, given as an already
 * authenticated principal, must still be permitted. Wrong credentials must be refused. A UI's
 * monitor must shut it down only once its HTTP session has gone unused for too long. The current
 * subject is logged out after each test.
 */
package de.selsavel.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vaadin.server.VaadinSession;
import com.vaadin.spring.boot.internal.VaadinServletConfigurationProperties;

import de.selsavel.server.config.UiConfig;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.tools.DemoTools;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

@ServerTest
class StartAndLoginTest {

	@Autowired
	private SecurityManager webSecurityManager;
	@Autowired
	private VaadinServletConfigurationProperties vaadinServlet;

	@AfterEach
	void logout() {
		// All server tests share one context, so logging out keeps a login from carrying over into
		// the next test.
		Subjects.getSubject().logout();
	}

	@Test
	void startCreatesTheDemoProjectAndTheAdministratorMayLogInToTheUi() {
		assertThat(DemoTools.getDemoProject()).isNotNull();

		// The subject is built directly on the web security manager, so the login runs through the
		// server's realms without any HTTP request.
		Subject subject = new Subject.Builder(webSecurityManager).buildSubject();
		subject.login(new UsernamePasswordToken("admin", "admin"));
		assertThat(subject.isAuthenticated()).isTrue();
		assertThat(subject.isPermitted("ui:READ")).isTrue();
		// Perspective permissions are looked up in UiConfig by key, so the check follows whatever
		// permission the configuration assigns to each perspective.
		assertThat(subject.isPermitted(UiConfig.get().getPerspectiveConfig().get("$serverconfig").getPermission())).isTrue();
		assertThat(subject.isPermitted(UiConfig.get().getPerspectiveConfig().get("AdminPerspective").getPermission())).isTrue();
	}

	@Test
	void aUserWithoutLocalPasswordOfNoKnownRealmKeepsTheStoredRoles() {
		// as SelsavelOAuth2Realm creates a plain Keycloak login: no password, customer manager "demo" from the hook
		DAOs.with(UserDAO.class, users -> users.createUserFromUserSession("olga"));
		// The principal is attached under the realm name SelsavelRealm and marked authenticated
		// without credentials, so only authorization is exercised.
		Subject subject = new Subject.Builder(webSecurityManager)
				.principals(new SimplePrincipalCollection("olga", "SelsavelRealm")).authenticated(true).buildSubject();
		assertThat(subject.isPermitted("ui:READ")).isTrue();
	}

	@Test
	void wrongPasswordAndUnknownUserAreRefused() {
		Subject subject = new Subject.Builder(webSecurityManager).buildSubject();
		assertThatThrownBy(() -> subject.login(new UsernamePasswordToken("admin", "wrong")))
				.isInstanceOf(AuthenticationException.class);
		assertThatThrownBy(() -> subject.login(new UsernamePasswordToken("nobody", "admin")))
				.isInstanceOf(AuthenticationException.class);
		// Neither failed attempt leaves the subject logged in.
		assertThat(subject.isAuthenticated()).isFalse();
	}

	@Test
	void anOpenTabKeepsTheUiByItsHeartbeatAClosedOneTimesOut() {
		// Vaadin's heartbeat, a plain HTTP request, comes at the interval the time-out counts in
		assertThat(vaadinServlet.getHeartbeatInterval()).isEqualTo(AbstractSelsavelUI.APPHEARTBEATSECONDS);
		// Deep stubs let session.getSession().getLastAccessedTime() be stubbed in one chain;
		// hasLock answers that the session lock is held.
		VaadinSession session = Mockito.mock(VaadinSession.class, Mockito.RETURNS_DEEP_STUBS);
		Mockito.when(session.hasLock()).thenReturn(true);
		// The anonymous subclass hands the mock session to the UI in place of a real Vaadin
		// session.
		SelsavelUI ui = new SelsavelUI() {
			@Override
			public VaadinSession getSession() {
				return session;
			}
		};

		// the last heartbeat touched the HTTP session one interval ago
		Mockito.when(session.getSession().getLastAccessedTime())
				.thenReturn(System.currentTimeMillis() - 1000L * AbstractSelsavelUI.APPHEARTBEATSECONDS);
		// One heartbeat interval since last access is within the time-out.
		ui.monitorUi();
		// the UI is shut down through session access
		Mockito.verify(session, Mockito.never()).access(Mockito.any());

		// ten minutes without a heartbeat, beyond the five-minute time-out
		Mockito.when(session.getSession().getLastAccessedTime()).thenReturn(System.currentTimeMillis() - 600_000);
		// After ten minutes, monitorUi must queue exactly one task through access; verify without
		// a count checks for a single call.
		ui.monitorUi();
		Mockito.verify(session).access(Mockito.any());
		// The mocked access never runs the task it was given, so the UI is shut down here
		// directly.
		ui.shutdownUi();
	}
}
