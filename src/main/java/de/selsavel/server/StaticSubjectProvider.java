/*
 * Subject provider fixed to one Shiro subject. It may carry a preset user that getUserBySubject
 * returns; without one, lookup falls back to the inherited resolution.
 */
package de.selsavel.server;

import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;

import java.util.Objects;
import java.util.Optional;

import org.apache.shiro.subject.Subject;

import security.AbstractSubjectProvider;

public class StaticSubjectProvider extends AbstractSubjectProvider {

	private final Subject subject;
	private final Optional<SelsavelUser> user;

	public StaticSubjectProvider(Subject subject) {
		this.subject = subject;
		this.user = Optional.empty();
	}

	public StaticSubjectProvider(Subject subject, SelsavelUser user) {
		Objects.requireNonNull(subject);
		this.subject = subject;
		this.user = Optional.ofNullable(user);
	}

	@Override
	public Subject getSubject() {
		return subject;
	}

	@Override
	public SelsavelUser getUserBySubject(Subject sub) {
		// A preset user is returned whatever subject is passed, e.g. a provider built with user u
		// returns u even for a different subject.
		return user.orElseGet(() -> super.getUserBySubject(sub));
	}
}
