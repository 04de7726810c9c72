/*
 * Spring Data repository for users.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<SelsavelUser, Long> {

    /**
     * Looks up a user by login, giving an empty Optional when no user has it.
     */
    Optional<SelsavelUser> findByLogin(final String login);

}
