/*
 * Spring Data repository giving basic CRUD access to recording configuration entities keyed by a
 * Long id, with no extra queries.
 */
package de.selsavel.server.connect.recording;

import de.selsavel.server.data.mass.jpa.entities.RecordingConfigurationEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RecordingConfigurationRepository extends JpaRepository<RecordingConfigurationEntity, Long> {

}
