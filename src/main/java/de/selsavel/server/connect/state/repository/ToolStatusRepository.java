package de.selsavel.server.connect.state.repository;

import de.selsavel.server.connect.state.entity.ToolStatusEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * jpa access to tool status
 * 
 *
 */
@Repository
public interface ToolStatusRepository extends JpaRepository<ToolStatusEntity, Long> {

	/**
	 * @param userLogin the tool owner
	 * @param realmName the tool realm
	 * @return tool statuses for given owner and realm
	 */
	List<ToolStatusEntity> findByToolEntityToolUserLoginAndToolEntityRealmName(String userLogin, String realmName);

}
