/*
 * Writes the current subject's principal and session id into the SLF4J MDC so log lines carry
 * them; a missing principal, session or session id becomes "-".
 */
package tools;

import java.util.Optional;

import org.slf4j.MDC;

import security.Subjects;

public class SessionTools {

	public static final String SESSION_ID_KEY = "session.id";
	public static final String SESSION_USERNAME = "session.user.name";
	public static final Object SESSION_AUTHORIZATION_KEY = "session.authorization";
	
	public static void updateLogContext() {
		MDC.put(SESSION_USERNAME, Optional.ofNullable(Subjects.getSubject().getPrincipal()).map(o -> o.toString()).orElse("-"));
		// The outer Optional covers a missing session and the inner one a session without an id,
		// so both cases write "-".
		MDC.put(SESSION_ID_KEY, Optional.ofNullable(Subjects.getCurrentSession()).map(s -> Optional.ofNullable(s.getId()).map(id -> id.toString()).orElse("-")).orElse("-"));
	}
}
