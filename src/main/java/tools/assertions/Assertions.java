/*
 * Entry point for fluent checks on a recording entity; the private constructor throws, so no
 * instance can exist.
 */
package tools.assertions;

import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

public class Assertions
{
    private Assertions()
    {
        throw new UnsupportedOperationException("Utility class!");
    }

    public static RecordingMetaDataEntityAssert assertThat(RecordingMetaDataEntity actual)
    {
        return new RecordingMetaDataEntityAssert(actual);
    }
}
