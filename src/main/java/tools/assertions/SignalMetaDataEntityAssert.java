/*
 * Fluent AssertJ checks on one signal entry, usually reached through the recording assert's index
 * check. Each method reads one getter, compares it through a private equality helper, and returns
 * this for chaining. Primitive values are boxed before the comparison, and the expected date is
 * converted to a Timestamp first so both sides have the same type.
 */
package tools.assertions;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.tools.Common;
import de.selsavel.type.PropertyValue;

import java.sql.Timestamp;
import java.time.OffsetDateTime;

import org.assertj.core.api.AbstractAssert;

public class SignalMetaDataEntityAssert extends AbstractAssert<SignalMetaDataEntityAssert, SignalMetaDataEntity>
{

    protected SignalMetaDataEntityAssert(SignalMetaDataEntity actual)
    {
        super(actual, SignalMetaDataEntityAssert.class);
    }

    public SignalMetaDataEntityAssert hasDate(OffsetDateTime expected)
    {
        Timestamp actually = actual.getDateKey();
        // The expected date goes through Common.asTimestamp, so the entity's stored Timestamp is
        // compared with another Timestamp rather than with an OffsetDateTime.
        passOrFail(actually, Common.asTimestamp(expected), "DateKey");
        return this;
    }

    public SignalMetaDataEntityAssert hasChannelNumber(int expected)
    {
        // The int is boxed to Integer, so it can never be null here, and the check fails only on a
        // different number.
        int actually = actual.getChannelNumber();
        passOrFail(actually, expected, "ChannelNumber");
        return this;
    }

    public SignalMetaDataEntityAssert hasMeasurementLocation(AssetEntity expected)
    {
        AssetEntity actually = actual.getMeasurementLocation();
        passOrFail(actually, expected, "MeasurementLocation");
        return this;
    }

    public SignalMetaDataEntityAssert hasSampleRate(double expected)
    {
        // Double.equals compares exact bits, so 0.1 + 0.2 does not match 0.3. NaN does match NaN.
        double actually = actual.getSampleRate();
        passOrFail(actually, expected, "SampleRate");
        return this;
    }

    public SignalMetaDataEntityAssert hasPropertyValue(PropertyValue expected)
    {
        PropertyValue actually = actual.getSensorPropertyValue();
        passOrFail(actually, expected, "PropertyValue");
        return this;
    }

    private void passOrFail(Object actually, Object expected, String propertyName)
    {
        String msg = "Wrong %s in recording\n\t\tShould be: <%s>\n\t\tBut was: <%s>";
        // The null and equals rule is the same as in the recording assert: a null actual value
        // always fails.
        if (actually == null || (!actually.equals(expected)))
        {
            failWithMessage(msg, propertyName, expected, actually);
        }
    }
}
