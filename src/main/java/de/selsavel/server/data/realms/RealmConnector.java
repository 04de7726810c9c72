package de.selsavel.server.data.realms;

import java.util.stream.Stream;

/**
 * Access to users and roles of one identity realm. Implementations need a public constructor
 * taking a RealmEntity.
 */
public interface RealmConnector {

    /**
     * List all users of the realm.
     *
     * @return a list of all users
     */
    Stream<UserSummary> listUsers() throws ConnectorException;

    /**
     * List all users with a specific role.
     *
     * @param role role to filter the result for
     * @return list of users with the specified roles
     */
    Stream<UserSummary> listUsersWithRole(String role) throws ConnectorException;

    /**
     * Get list of roles of a user.
     *
     * @param username username of the user
     * @return list of roles
     */
    Stream<String> listUserRoles(String username);

    /**
     * List all roles of the current user.
     *
     * @return list of roles
     */
    Stream<String> listCurrentUserRoles();

}
