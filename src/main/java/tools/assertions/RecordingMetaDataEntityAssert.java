/*
 * Fluent AssertJ checks on a recording entity. Each check reads one property from the wrapped
 * entity and compares it through one shared equality helper. Each check returns this, so calls
 * chain. The exception is the index check, which hands the chain to a signal assert for one
 * channel entry.
 */
package tools.assertions;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;

import java.time.OffsetDateTime;
import java.util.List;

import org.assertj.core.api.AbstractAssert;

public class RecordingMetaDataEntityAssert extends AbstractAssert<RecordingMetaDataEntityAssert, RecordingMetaDataEntity>
{

    protected RecordingMetaDataEntityAssert(RecordingMetaDataEntity actual)
    {
        super(actual, RecordingMetaDataEntityAssert.class);
    }

    public RecordingMetaDataEntityAssert hasDate(OffsetDateTime expected)
    {
        // If the recording date is null, this line throws a NullPointerException instead of a
        // readable assertion failure.
        OffsetDateTime actually = actual.getRecordingDateTime().toOffsetDateTime();
        passOrFail(actually, expected, "recording date");
        return this;
    }

    public RecordingMetaDataEntityAssert hasProject(CustomerProject expected)
    {
        CustomerProject actually = actual.getProject();
        passOrFail(actually, expected, "project");
        return this;
    }

    public SignalMetaDataEntityAssert hasSignalMetaDataAtIndex(int expected)
    {
        List<SignalMetaDataEntity> actually = actual.getChannelMetas();
        // This only proves the list is non-null and holds at least one signal entry; it does not
        // check the index range. An index past the end throws from get instead of failing the
        // assertion.
        org.assertj.core.api.Assertions.assertThat(actually).hasAtLeastOneElementOfType(SignalMetaDataEntity.class);

        // The parameter is a list index, not an expected value. From here the chain continues on
        // the chosen signal entry.
        return new SignalMetaDataEntityAssert(actually.get(expected));
    }

    public RecordingMetaDataEntityAssert isContainedByAsset(AssetEntity expected)
    {
        AssetEntity actually = actual.getAsset();
        passOrFail(actually, expected, "asset");
        return this;
    }

    private void passOrFail(Object actually, Object expected, String propertyName)
    {
        String msg = "Wrong %s in recording\n\t\tShould be: <%s>\n\t\tBut was: <%s>";
        // The check fails whenever the actual value is null, even when the expected value is null
        // too. Otherwise it uses the actual value's equals. The message arguments are filled in
        // the order property name, expected, actual.
        if (actually == null || (!actually.equals(expected)))
        {
            failWithMessage(msg, propertyName, expected, actually);
        }
    }
}
