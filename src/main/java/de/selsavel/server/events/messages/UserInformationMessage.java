/*
 * Event carrying a summary of a user. The constructor rejects a null user with a
 * NullPointerException and keeps only a UserSummary built from the login, not the entity itself.
 */
package de.selsavel.server.events.messages;

import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.events.Event;

import java.util.Objects;

public class UserInformationMessage implements Event {

	private static final long serialVersionUID = -5704206337207186208L;
	
	private UserSummary user;
	
	public UserInformationMessage(SelsavelUser user){
		Objects.requireNonNull(user);

		this.user=new UserSummary(user.getLogin());
	}

	public UserSummary getUser() {
		return user;
	}

}
