package security;

import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;

import org.apache.shiro.subject.Subject;

/**
 * The abstraction layer for the subject enables testing and removes explicit
 * dependencies to {@link org.apache.shiro.SecurityUtils}
 *
 */
public interface SubjectProvider {

    /**
     * Subject of the current caller.
     */
    public Subject getSubject();

    /**
     * Maps a Subject to its stored user.
     */
    public SelsavelUser getUserBySubject(Subject subject);

}
