/*
 * Hook run during user creation, configured through an object of type C and able to abort creation
 * by throwing UserCreateException.
 */
package de.selsavel.server.data;

import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.realms.UserSummary;

import security.UserCreateException;

public interface UserCreationHook<C> {

  public C getConfiguration();

  public Class<C> getConfigurationClass();

  public void configure(C config);

  public void run(SelsavelUser user, UserSummary summary, UserDAO dao) throws UserCreateException;

}
