/*
 * Holds one shared, swappable function that builds a JpaMassAccessor for a CustomerManager. get
 * installs defaultFactory when nothing is set, and set replaces the function with a non-null one.
 * resetFactory clears it, so the next get falls back to the default.
 */
package de.selsavel.server.data.mass.jpa;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import java.util.Objects;
import java.util.function.Function;

@Deprecated
public abstract class JpaAccessorFactory {

    /**
     * Null means the default is in use; get replaces null with defaultFactory on first use.
     */
    static Function<CustomerManager, JpaMassAccessor> instance = null;

    public static Function<CustomerManager, JpaMassAccessor> get() {
        if (instance == null) {
            instance = JpaAccessorFactory::defaultFactory;
        }
        return instance;
    }

    abstract JpaMassAccessor newInstance(CustomerManager realm);

    public static JpaMassAccessor defaultFactory(CustomerManager realm) {
        Objects.requireNonNull(realm);
        return JpaMassAccessor.createDefaultAccessor(realm);
    }

    public static void set(Function<CustomerManager, JpaMassAccessor> instance) {
        Objects.requireNonNull(instance);
        JpaAccessorFactory.instance = instance;
    }

    public static void resetFactory() {
        instance = null;
    }
}
