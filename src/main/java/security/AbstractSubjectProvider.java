/*
 * Resolves the application user for a Shiro subject by looking up the user whose login equals the
 * subject's principal.
 */
package security;

import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;

import java.util.Objects;

import org.apache.shiro.subject.Subject;

/**
 * default ancestor implementation of SubjectProvider
 *
 */
public abstract class AbstractSubjectProvider implements SubjectProvider {

	@Override
	public SelsavelUser getUserBySubject(Subject sub) {
		Objects.requireNonNull(sub);
		// The principal is turned into a login with toString(), so it must not be null.
		return DAOs.with(UserDAO.class, dao -> dao.findByLogin(sub.getPrincipal().toString()));
	}
	
}
