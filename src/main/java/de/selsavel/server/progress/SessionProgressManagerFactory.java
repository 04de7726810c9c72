/*
 * Supplies the ProgressManager stored in the current user's security session, under the key
 * ProgressManager's class name. get returns the stored manager if there is one. If there is no
 * subject, no session, no stored manager, or no security manager, it returns a new ProgressManager
 * that is not stored anywhere. create makes a new manager and stores it, replacing any earlier
 * one.
 */
package de.selsavel.server.progress;

import de.selsavel.server.proress.ProgressManagerFactory;

import java.util.Optional;

import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

public class SessionProgressManagerFactory implements ProgressManagerFactory {

    private final static Logger logger = LoggerFactory.getLogger(SessionProgressManagerFactory.class);

    @Override
    public synchronized ProgressManager get() {

        try {
            ProgressManager result = Optional.ofNullable(Subjects.getSubject())
                    .map(subject -> subject.getSession())
                    .map(session -> (ProgressManager) session.getAttribute(
                            ProgressManager.class.getName()))
                    .orElse(null);

            // A locally created fallback is not saved in the session, so listeners and jobs on it
            // are invisible to later get calls.
            if (result == null) {
                logger.debug("no progress manager defined - returning local instance!");
            } else {
                return result;
            }

        } catch (UnavailableSecurityManagerException ex) {
            logger.debug("no progress manager defined - returning local instance!");
        }

        return new ProgressManager();

    }

    @Override
    public synchronized ProgressManager create() {

        ProgressManager manager = new ProgressManager();

        Subject subject = Subjects.getSubject();

        // Storing under the class name is what lets get find this same instance later in the
        // session.
        subject.getSession().setAttribute(ProgressManager.class.getName(), manager);

        return manager;

    }

    public static void build() {
        new SessionProgressManagerFactory().create();
    }

}
