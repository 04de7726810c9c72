/*
 * Supplies the Shiro subject for the current caller, caching the first one found in each Vaadin
 * session so later calls in that session return the same object.
 */
package de.selsavel.security;

import com.vaadin.server.VaadinSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

import security.AbstractSubjectProvider;
import security.SubjectDependentCallable;

public class SessionSubjectProvider extends AbstractSubjectProvider {

	private static final String SUBJECT_ATTRIBUTE = SessionSubjectProvider.class.getName() + ".subject";

	@Override
	public Subject getSubject() {
		VaadinSession session = VaadinSession.getCurrent();
		// The calling thread has no Vaadin session bound, so there is no cache and
		// SubjectDependentCallable supplies the subject.
		if (session == null) {
			return SubjectDependentCallable.getSubject();
		}

		Subject subject = (Subject) session.getAttribute(SUBJECT_ATTRIBUTE);
		if (subject == null) {
			subject = SecurityUtils.getSubject();
			session.setAttribute(SUBJECT_ATTRIBUTE, subject);
		}
		return subject;
	}

}
