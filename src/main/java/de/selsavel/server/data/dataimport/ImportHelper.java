package de.selsavel.server.data.dataimport;

import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.util.Optional;

/**
 * Helper class for the {@link de.selsavel.server.data.dataimport} package.
 *
 */
public final class ImportHelper
{
  private ImportHelper()
  {
    throw new IllegalStateException("ImportHelper is an utility class and can not be instantiated");
  }

  /**
   * Gets a {@link CustomerProject} for a {@link AbstractImporterParameterSet}.
   *
   * @param parameterSet
   *          The parameter set for the project to get
   * @return The project or {@code null} if no project could be found for the parameter set.
   */
  public static CustomerProject getProjectFromParameterSet(AbstractImporterParameterSet parameterSet)
  {
    // The DAO is closed again once the lookup returns.
    try (CustomerManagerDAO dao = new CustomerManagerDAO())
    {
      return dao.getById(CustomerProject.class, parameterSet.getProjectID());
    }
  }

  /**
   * Gets a {@link RecordingMetaDataEntity} for a {@link AbstractImporterParameterSet}.
   *
   * @param parameterSet
   *          The parameter set for the recording to get
   * @return The recording or {@code null} if no recording could be found for the parameter set.
   */
  public static RecordingMetaDataEntity getRecordingMetaDataEntityFromParameterSet(AbstractImporterParameterSet parameterSet)
  {
    // Project IDs of zero or below are taken as unset, and no database lookup is made for them.
    if (parameterSet.getProjectID() <= 0)
    {
      return null;
    }

    CustomerProject project = getProjectFromParameterSet(parameterSet);
    // Raw data sits in the project realm, so a project without a realm can't hold a recording.
    if (project == null || project.getRealm() == null)
    {
      return null;
    }

    Optional<Long> recording = parameterSet.getRecordingID();
    if (recording.isEmpty())
    {
      return null;
    }

    // This DAO is opened on the project realm, not on the realm in the parameter set.
    try (RawDataDAO dao = new RawDataDAO(project.getRealm()))
    {
      return dao.getById(RecordingMetaDataEntity.class, recording.get());
    }
  }
}
