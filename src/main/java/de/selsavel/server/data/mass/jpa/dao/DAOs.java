/*
 * Creates realm-bound DAO instances by reflection and runs callbacks against them. A static,
 * replaceable DaoCreator builds each instance through a public constructor that takes a
 * CustomerManager, optionally with a SelsavelEntityManager. setDaoCreator swaps that creator for
 * every later call, and resetCreator restores the reflective default. The realm-only with and
 * consumeWith overloads get their DAO from the creator, hand it to the callback and close it in a
 * finally block. The overloads without a realm delegate to AbstractDAO.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.SelsavelPersistence;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;
import java.util.function.Function;

public class DAOs {

    /**
     * The strategy used by with, consumeWith, inTransaction and create to obtain instances, so
     * replacing it changes how all of them build DAOs.
     */
    public interface DaoCreator {
        <I extends AbstractRealmDAO<?>> I apply(Class<I> clazz, CustomerManager realm);
        <I extends AbstractRealmDAO<?>> I apply(Class<I> clazz, CustomerManager realm, SelsavelEntityManager em);
    }

    /**
     * A single static slot that starts as the reflective default; setDaoCreator and resetCreator
     * overwrite it for every caller.
     */
    private static DaoCreator daoCreator = createDefault();

    public static <I extends AbstractDAO, T> T with(Class<I> clazz, Function<I, T> f) {
        return AbstractDAO.with(clazz, f);
    }

    private static DaoCreator createDefault() {
        return new DaoCreator() {
            @Override
            public <I extends AbstractRealmDAO<?>> I apply(Class<I> clazz, CustomerManager realm) {
                try {
                    // getConstructor only finds public constructors, so a DAO class without a
                    // public (CustomerManager) constructor fails here with NoSuchMethodException.
                    Constructor<I> constructor = clazz.getConstructor(CustomerManager.class);
                    return constructor.newInstance(realm);
                } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
                    // Checked reflection failures, including exceptions thrown inside the
                    // constructor (InvocationTargetException), are rethrown unchecked so callers
                    // need no throws clause.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public <I extends AbstractRealmDAO<?>> I apply(Class<I> clazz, CustomerManager realm, SelsavelEntityManager em) {
                try {
                    // This variant needs a public constructor taking exactly (CustomerManager,
                    // SelsavelEntityManager) in that order.
                    Constructor<I> constructor = clazz.getConstructor(CustomerManager.class, SelsavelEntityManager.class);
                    return constructor.newInstance(realm, em);
                } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    public static <I extends AbstractDAO> void consumeWith(Class<I> clazz, Consumer<I> f) {
        AbstractDAO.consumeWith(clazz, f);
    }

    public static final void resetCreator() {
        DAOs.daoCreator = createDefault();
    }

    /**
     * The instance is closed whether f returns or throws. If creation itself fails, instance stays
     * null and nothing is closed.
     */
    public static <I extends AbstractRealmDAO<?>, T> T with(Class<I> clazz, CustomerManager realm, Function<I, T> f) {
        I instance = null;
        T result = null;
        try {
            instance = daoCreator.apply(clazz, realm);
            result = f.apply(instance);
        } finally {
            if (instance != null) {
                instance.close();
            }
        }
        return result;
    }

    /**
     * This overload bypasses daoCreator and builds the instance reflectively itself. Unlike the
     * realm-only overload, it never closes the instance.
     */
    public static <I extends AbstractDAO, T> T with(Class<I> clazz, CustomerManager realm, SelsavelEntityManager em, Function<I, T> f) {
        I instance = null;
        T result = null;
        try {
            Constructor<I> constructor = clazz.getConstructor(CustomerManager.class, SelsavelEntityManager.class);
            instance = constructor.newInstance(realm, em);
            result = f.apply(instance);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Consumer counterpart of the realm-only with, closing the created DAO in finally.
     */
    public static <I extends AbstractRealmDAO<?>> void consumeWith(Class<I> clazz, CustomerManager realm, Consumer<I> f) {
        I instance = null;
        try {
            instance = daoCreator.apply(clazz, realm);
            f.accept(instance);
        } finally {
            if (instance != null) {
                instance.close();
            }
        }
    }

    public static void inTransaction(Class<? extends AbstractRealmDAO<?>> daoClazz, CustomerManager realm, Consumer<SelsavelEntityManager> consumer) {
        // Runs the consumer inside the new DAO's own inTransaction call, then consumeWith closes
        // that DAO.
        consumeWith(daoClazz, realm, dao -> dao.inTransaction(consumer));
    }

    /**
     * overrides the currently used DaoCreator
     * @param daoCreator
     */
    public static void setDaoCreator(DaoCreator daoCreator) {
        DAOs.daoCreator = daoCreator;
    }

    /**
     * creates a new dao instance, derived from the given dao
     * @param clazz
     * @param originalDao
     */
    public static <I extends AbstractRealmDAO<?>> I create(Class<I> clazz, AbstractRealmDAO<?> originalDao) {
        // derive create realm dao from original
        return daoCreator.apply(clazz, originalDao.getRealm(), originalDao.getEm());
    }
    /**
     * creates a new dao instance for the given realm with a new entity manager
     * @param clazz
     * @param realm
     */
    public static <I extends AbstractRealmDAO<?>> I create(Class<I> clazz, CustomerManager realm) {
        // A fresh SelsavelEntityManager is built from the persistence factory on each call, so the
        // returned DAO does not reuse an existing DAO's entity manager. Nothing here closes it.
        return daoCreator.apply(clazz, realm, new SelsavelEntityManager(SelsavelPersistence.getEmFactory()));
    }

}
