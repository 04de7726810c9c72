/*
 * Checks that a data collection's sensor property, a signal's metadata or a scalar value carries
 * the expected property value, dimension and unit, and hands anything that does not match to a
 * caller-supplied failAction. Each check on a collection reads its metadata with
 * getMetaData(false), then the sensor property with getSensorProperty(false), and compares that
 * Property with != (identity). The check methods only report a mismatch. The verify methods pass a
 * failAction that throws IllegalArgumentException, so they return normally only when everything
 * matches.
 */
package de.selsavel.server.logic;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.ScalarValue;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {

    private static Logger logger = LoggerFactory.getLogger(PropertyUtil.class.getName());

    /**
     * Checks if the assigned property is equal to a PropertyValue.
     * The failAction will be executed if they are not equal eg. by throwing an exception.
     *
     * @param prop property of the signal
     * @param value value-label
     * @param failAction consumer of the Property on fail
     */
    public static void checkProperty(Property prop, PropertyValue value, Consumer<Property> failAction) {
        // The property's id is mapped back through PropertyValue.byKey and compared by identity.
        // On a mismatch the error is logged before failAction runs, so the log entry exists even
        // when failAction throws.
        if (PropertyValue.byKey(prop.getId()) != value) {
            logger.error("Wrong Property value: " + prop.getId() + " vs. " + value);
            failAction.accept(prop);
        }
    }

    /**
     * Takes the collection's metadata from getMetaData(false) and passes it to the overload that
     * matches its type.
     */
    public static void checkProperty(DataCollection2D<?, ?> data, PropertyValue value, Consumer<Property> failAction) {
        checkProperty(data.getMetaData(false), value, failAction);
    }

    /**
     * Reaches the Property through getSensorProperty(false) and checks it like any other property.
     */
    public static void checkProperty(SignalMetaData metaData, PropertyValue value, Consumer<Property> failAction) {
        checkProperty(metaData.getSensorProperty(false), value, failAction);
    }

    public static void checkRange(DataCollection2D<?, ?> data, PropertyDimension dim, PropertyUnit unit, Consumer<Property> failAction) {
        checkRange(data.getMetaData(false), dim, unit, failAction);
    }

    private static void checkRange(SignalMetaData metaData, PropertyDimension dim, PropertyUnit unit, Consumer<Property> failAction) {
        checkRange(metaData.getSensorProperty(false), dim, unit, failAction);
    }

    /**
     * A mismatch in either the range dimension or the range unit calls failAction once, with the
     * whole property. There is no explicit null check here, so a null property ends in the JVM's
     * own NullPointerException.
     */
    private static void checkRange(Property prop, PropertyDimension dim, PropertyUnit unit, Consumer<Property> failAction) {
        if (prop.getRangeDimension() != dim || prop.getRangeUnit() != unit) {
            failAction.accept(prop);
        }
    }


    public static void checkDomainWithUnit(DataCollection2D<?, ?> data, PropertyDimension dim, PropertyUnit unit, Consumer<Property> failAction) {
        checkDomainWithUnit(data.getMetaData(false), dim, unit, failAction);
    }

    private static void checkDomainWithUnit(SignalMetaData metaData, PropertyDimension dim, PropertyUnit unit, Consumer<Property> failAction) {
        checkDomainWithUnit(metaData.getSensorProperty(false), dim, unit, failAction);
    }

    /**
     * Compares the domain side rather than the range side: both the domain dimension and the
     * domain unit must be identical to the expected values.
     */
    private static void checkDomainWithUnit(Property prop, PropertyDimension dim, PropertyUnit unit, Consumer<Property> failAction) {
        if (prop.getDomainDimension() != dim || prop.getDomainUnit() != unit) {
            failAction.accept(prop);
        }
    }

    public static void checkDomainWithoutUnit(DataCollection2D<?, ?> data, PropertyDimension dim, Consumer<Property> failAction) {
        checkDomainWithoutUnit(data.getMetaData(false), dim, failAction);
    }

    private static void checkDomainWithoutUnit(SignalMetaData metaData, PropertyDimension dim, Consumer<Property> failAction) {
        checkDomainWithoutUnit(metaData.getSensorProperty(false), dim, failAction);
    }

    /**
     * Only the dimension is compared and the unit is ignored, so a domain with the right dimension
     * in any unit passes.
     */
    private static void checkDomainWithoutUnit(Property prop, PropertyDimension dim, Consumer<Property> failAction) {
        if (prop.getDomainDimension() != dim ) {
            failAction.accept(prop);
        }
    }

    public static void checkRangeWithUnit(DataCollection2D<?, ?> data, PropertyDimension dim, PropertyUnit unit, Consumer<Property> failAction) {
        checkRangeWithUnit(data.getMetaData(false), dim, unit, failAction);
    }

    private static void checkRangeWithUnit(SignalMetaData metaData, PropertyDimension dim, PropertyUnit unit, Consumer<Property> failAction) {
        // Rejects a missing metadata object with a descriptive message before getSensorProperty is
        // called on it.
        if (metaData == null) throw new NullPointerException("no SignalMetaData given");
        checkRangeWithUnit(metaData.getSensorProperty(false), dim, unit, failAction);
    }

    private static void checkRangeWithUnit(Property prop, PropertyDimension dim, PropertyUnit unit, Consumer<Property> failAction) {
        // Null checks run before the comparison, so a null property never reaches failAction.
        if (prop == null) throw new NullPointerException("no Property given");
        if (prop.getRangeDimension() != dim || prop.getRangeUnit() != unit) {
            failAction.accept(prop);
        }
    }

    public static void checkRangeWithoutUnit(DataCollection2D<?, ?> data, PropertyDimension dim, Consumer<Property> failAction) {
        // Of the public check methods, this one alone rejects a null collection with its own
        // message.
        if (data == null) throw new NullPointerException("no DataCollection2D given");
        checkRangeWithoutUnit(data.getMetaData(false), dim, failAction);
    }

    private static void checkRangeWithoutUnit(SignalMetaData metaData, PropertyDimension dim, Consumer<Property> failAction) {
        if (metaData == null) throw new NullPointerException("no SignalMetaData given");
        checkRangeWithoutUnit(metaData.getSensorProperty(false), dim, failAction);
    }

    private static void checkRangeWithoutUnit(Property prop, PropertyDimension dim, Consumer<Property> failAction) {
        if (prop == null) throw new NullPointerException("no Property given");
        if (prop.getRangeDimension() != dim) {
            failAction.accept(prop);
        }
    }

    /**
     * Both the scalar's dimension and its unit must match by identity. failAction receives the
     * scalar itself, not a Property.
     */
    private static void checkScalar(ScalarValue<?> v, PropertyDimension dim, PropertyUnit unit, Consumer<ScalarValue<?>> failAction) {
        if (v.getDimension() != dim || v.getUnit() != unit) {
            failAction.accept(v);
        }
    }

    private static void checkScalar(ScalarValue<?> v, PropertyDimension dim, Consumer<ScalarValue<?>> failAction) {
        // Checks the dimension only, so a value with the right dimension passes in any unit.
        if (v.getDimension() != dim) {
            failAction.accept(v);
        }
    }

    public static void verifyDomainWithUnit(DataCollection2D<?, ?> data, PropertyDimension dim, PropertyUnit unit) {
        // The lambda's exception propagates out of checkDomainWithUnit. Its message, which
        // includes data.getMetaData(), is built only when the check fails.
        checkDomainWithUnit(data, dim, unit, prop -> {throw new IllegalArgumentException("illegal domain: " + data.getMetaData() + " / " + dim + " / " + unit + " / " + prop);});
    }

    public static void verifyDomainWithoutUnit(DataCollection2D<?, ?> data, PropertyDimension dim) {
        checkDomainWithoutUnit(data, dim, prop -> {throw new IllegalArgumentException("illegal domain: " + data.getMetaData() + " / " + dim + " / " + prop);});
    }

    public static void verifyRangeWithUnit(DataCollection2D<?, ?> data, PropertyDimension dim, PropertyUnit unit) {
        checkRangeWithUnit(data, dim, unit, prop -> {throw new IllegalArgumentException("illegal range: " + data.getMetaData() + " / " + dim + " / " + unit + " / " + prop);});
    }

    public static void verifyRangeWithoutUnit(DataCollection2D<?, ?> data, PropertyDimension dim) {
        checkRangeWithoutUnit(data, dim, prop -> {throw new IllegalArgumentException("illegal range: " + data.getMetaData() + " / " + dim + " / " + prop);});
    }

    public static void verifyRange(DataCollection2D<?, ?> data, PropertyDimension dim, PropertyUnit unit) {
        // Runs the same dimension-and-unit comparison as verifyRangeWithUnit, but goes through
        // checkRange, and the thrown exception has no message.
        checkRange(data, dim, unit, prop -> {throw new IllegalArgumentException();});
    }

    public static void verifyProperty(DataCollection2D<?, ?> data, PropertyValue value) {
        // Throws an IllegalArgumentException without a message when the sensor property's id does
        // not map to the given value.
        checkProperty(data, value, prop -> {throw new IllegalArgumentException();});
    }

    public static void verifyScalar(ScalarValue<?> val, PropertyDimension dim, PropertyUnit unit) {
        // The message joins the value, the expected dimension and the expected unit with " <> "
        // and " / ".
        checkScalar(val, dim, unit, v -> {throw new IllegalArgumentException(val + " <> " + dim + " / " + unit);});
    }

    public static void verifyScalar(ScalarValue<?> val, PropertyDimension dim) {
        checkScalar(val, dim, v -> {throw new IllegalArgumentException(val + " <> " + dim);});
    }

    /**
     * Values are checked in order, and the first mismatch throws, so the values after it are never
     * checked. An empty array passes.
     */
    public static void verifyScalar(PropertyDimension dim, ScalarValue<?>... vals) {
        for (ScalarValue<?> val : vals)
            verifyScalar(val, dim);
    }
}
