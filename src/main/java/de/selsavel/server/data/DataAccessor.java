/*
 * Wraps a JpaMassAccessor obtained for a CustomerManager and forwards measurement queries to it.
 * Each static get call builds a new instance, and construction succeeds only on a UTC runtime. A
 * static flag shared by all instances is cleared by every construction and set again by close, so
 * isClosed reports whichever of these happened last.
 */
package de.selsavel.server.data;

import de.selsavel.server.data.mass.jpa.JpaMassAccessor;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.types.DataCollection2D;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DataAccessor {

    private JpaMassAccessor mdAccessor;

    private static AtomicBoolean closed = new AtomicBoolean(true);

    /**
     * Rejects a null manager before construction; the project variant below passes
     * project.getRealm() straight to the constructor instead.
     */
    public static synchronized DataAccessor get(final CustomerManager manager) {
        Objects.requireNonNull(manager);

        return new DataAccessor(manager);
    }

    private DataAccessor(final CustomerManager manager) {
        Date dt = new Date();
        // Both checks must pass: the user.timezone system property must equal UTC, and
        // Date.toString, which formats in the default timezone, must contain UTC; otherwise an
        // IllegalStateException is thrown and the shared flag is left unchanged.
        if (System.getProperty("user.timezone").equals("UTC") && dt.toString().contains("UTC")) {
            closed.getAndSet(false);
            mdAccessor = JpaMassAccessor.getAccessor(manager);
        } else {
            // the runtime environment must run on UTC
            throw new IllegalStateException("Currently data access only works correctly on UTC!");
        }
    }

    /**
     * Free accessor ressources and mark the data access as closed.
     */
    public void close() {
        // After this the field is null, so getMassAccessor returns null and a later
        // getMeasurements or close throws NullPointerException.
        mdAccessor.closeConnection();
        mdAccessor = null;
        closed.set(true);
    }

    public static boolean isClosed() {
        return closed.get();
    }

    public JpaMassAccessor getMassAccessor() {
        return mdAccessor;
    }

    public static DataAccessor get(final CustomerProject project) {
        return new DataAccessor(project.getRealm());
    }

    public <T extends Number> DataCollection2D<Long, T> getMeasurements(final SignalMetaDataEntity smd) {
        return mdAccessor.getMeasurements(smd);
    }

}
