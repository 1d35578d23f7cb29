/*
 * Controls access to GeoServer state through three levels of fair, reentrant read-write locks: one
 * server-wide lock, plus per-name file and data locks keyed by a normalized context and
 * predicates. Taking a file lock first takes the server read lock, and taking a data lock first
 * takes the file read lock of the same name. A server write lock therefore excludes every file and
 * data lock holder, and a file write lock excludes data access under that name. Each unlock method
 * releases its own lock and then the enclosing read locks, in reverse order. Waits are bounded by
 * timeouts given in seconds through system properties.
 */
package com.landetia.gis.geoserver.rest.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class LockUtils {

    private static final String DEFAULT_READ_LOCK_WAIT_IN_S_KEY = "gis.geoserver.rest.config.read_lock_wait.s";
    private static final String DEFAULT_READ_LOCK_WAIT_IN_S_VALUE = "5.0";

    private static final String DEFAULT_WRITE_LOCK_WAIT_IN_S_KEY = "gis.geoserver.rest.config.write_lock_wait.s";
    private static final String DEFAULT_WRITE_LOCK_WAIT_IN_S_VALUE = "10.0";

    /**
     * Seconds from the property are converted to milliseconds and truncated, so "2.5" gives 2500;
     * a non-numeric value makes class loading fail. The forward reference to MS_PER_S_DOUBLE works
     * because it is a compile-time constant that Java inlines.
     */
    private static final long READ_LOCK_WAIT_IN_MS = (long) (Double.parseDouble(System.getProperty(DEFAULT_READ_LOCK_WAIT_IN_S_KEY,
                                                                                                   DEFAULT_READ_LOCK_WAIT_IN_S_VALUE)) * LockUtils.MS_PER_S_DOUBLE);
    private static final long WRITE_LOCK_WAIT_IN_MS = (long) (Double.parseDouble(System.getProperty(DEFAULT_WRITE_LOCK_WAIT_IN_S_KEY,
                                                                                                    DEFAULT_WRITE_LOCK_WAIT_IN_S_VALUE)) * LockUtils.MS_PER_S_DOUBLE);

    /**
     * Fair mode, which the timed tryLock honors, grants the lock roughly in arrival order, so a
     * waiting writer is not starved by a stream of readers.
     */
    private static final ReentrantReadWriteLock SERVER_LOCK = new ReentrantReadWriteLock(true);
    
    private static final double MS_PER_S_DOUBLE = 1000.0;
    private static final char LOCK_CONTEXT_DELIMITER_CHAR = '|';
    
    /**
     * Entries are added on the first use of a name and never removed.
     */
    private static final ConcurrentHashMap<String, ReadWriteLockFactory> DATA_LOCKS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ReadWriteLockFactory> FILE_LOCKS = new ConcurrentHashMap<>();    

    private static final String DEFAULT_LOCK_CONTEXT_PART = "default";    
    
    private LockUtils() {
    }

    /**
     * Waits up to the write timeout, 10 s by default. A thread that already holds the server read
     * lock, which includes any holder of a file or data lock, cannot upgrade it and will time out
     * here.
     */
    public static boolean tryLockServerWrite(boolean isToThrow) throws InterruptedException {
        boolean result = SERVER_LOCK.writeLock().tryLock(WRITE_LOCK_WAIT_IN_MS, TimeUnit.MILLISECONDS);
        if (!result && isToThrow)
            throw new IllegalStateException("geoserver write lock timeout");

        return result;
    }

    /**
     * Throws IllegalMonitorStateException if the calling thread does not hold the write lock.
     */
    public static void unlockServerWrite() {
        SERVER_LOCK.writeLock().unlock();
    }

    public static boolean tryLockServerRead(boolean isToThrow) throws InterruptedException {
        boolean result = SERVER_LOCK.readLock().tryLock(READ_LOCK_WAIT_IN_MS, TimeUnit.MILLISECONDS);
        if (!result && isToThrow)
            throw new IllegalStateException("geoserver read lock timeout");

        return result;
    }

    public static void unlockServerRead() {
        SERVER_LOCK.readLock().unlock();
    }

    /**
     * Takes the server read lock and then this name's file write lock. If the second step times
     * out or is interrupted, the server lock is released again, so a false result or an exception
     * leaves nothing held. A file timeout is reported as InterruptedException even though the
     * thread was not interrupted, while a server timeout is an IllegalStateException.
     */
    public static boolean tryLockFileWrite(boolean isToThrow, String context, String... predicates) throws InterruptedException {
        if (!tryLockServerRead(isToThrow)) return false;
        boolean result = false;
        try {
            result = getReadWriteLock(FILE_LOCKS, context, predicates).writeLock().tryLock(WRITE_LOCK_WAIT_IN_MS, TimeUnit.MILLISECONDS);
            if (!result && isToThrow)
                throw new InterruptedException("file write lock timeout");
        } catch (InterruptedException ex) {
            unlockServerRead();
            throw ex;
        }
        if (!result) unlockServerRead();

        return result;
    }

    /**
     * Must be called by the thread that took the lock, with the same context and predicates, so
     * the name resolves to the same lock.
     */
    public static void unlockFileWrite(String context, String... predicates) {
        getReadWriteLock(FILE_LOCKS, context, predicates).writeLock().unlock();
        unlockServerRead();
    }

    /**
     * Works like tryLockFileWrite but uses the read lock and the read timeout.
     */
    public static boolean tryLockFileRead(boolean isToThrow, String context, String... predicates) throws InterruptedException {
        if (!tryLockServerRead(isToThrow)) return false;
        boolean result = false;
        try {
            result = getReadWriteLock(FILE_LOCKS, context, predicates).readLock().tryLock(READ_LOCK_WAIT_IN_MS, TimeUnit.MILLISECONDS);
            if (!result && isToThrow)
                throw new InterruptedException("file read lock timeout");
        } catch (InterruptedException ex) {
            unlockServerRead();
            throw ex;
        }
        if (!result) unlockServerRead();

        return result;
    }

    public static void unlockFileRead(String context, String... predicates) {
        getReadWriteLock(FILE_LOCKS, context, predicates).readLock().unlock();
        unlockServerRead();
    }

    /**
     * Takes the file read lock for the same name before the data write lock. With default timeouts
     * a caller can wait up to 5 s for the server lock, 5 s for the file lock and 10 s for the data
     * lock, 20 s in all.
     */
    public static boolean tryLockDataWrite(boolean isToThrow, String context, String... predicates) throws InterruptedException {
        if (!tryLockFileRead(isToThrow, context, predicates)) return false;
        boolean result = false;
        try {
            result = getReadWriteLock(DATA_LOCKS, context, predicates).writeLock().tryLock(WRITE_LOCK_WAIT_IN_MS, TimeUnit.MILLISECONDS);
            if (!result && isToThrow)
                throw new InterruptedException("data write lock timeout");
        } catch (InterruptedException ex) {
            unlockFileRead(context, predicates);
            throw ex;
        }
        if (!result) unlockFileRead(context, predicates);

        return result;
    }

    public static void unlockDataWrite(String context, String... predicates) {
        getReadWriteLock(DATA_LOCKS, context, predicates).writeLock().unlock();
        unlockFileRead(context, predicates);
    }

    /**
     * Uses the same stacking with the data read lock, so the default timeouts allow at most 15 s
     * of waiting.
     */
    public static boolean tryLockDataRead(boolean isToThrow, String context, String... predicates) throws InterruptedException {
        if (!tryLockFileRead(isToThrow, context, predicates)) return false;
        boolean result = false;
        try {
            result = getReadWriteLock(DATA_LOCKS, context, predicates).readLock().tryLock(READ_LOCK_WAIT_IN_MS, TimeUnit.MILLISECONDS);
            if (!result && isToThrow)
                throw new InterruptedException("data read lock timeout");
        } catch (InterruptedException ex) {
            unlockFileRead(context, predicates);
            throw ex;
        }
        if (!result) unlockFileRead(context, predicates);

        return result;
    }

    public static void unlockDataRead(String context, String... predicates) {
        getReadWriteLock(DATA_LOCKS, context, predicates).readLock().unlock();
        unlockFileRead(context, predicates);
    }

    /**
     * Builds the map key, trimmed and lower-cased so that names differing only in case or
     * surrounding spaces share a lock; null parts become default. For example, context " WS " with
     * predicates Store and null gives ws|store|default, and a null or empty predicate array gives
     * just the context.
     */
    private static String createLockContextName(String context, String... predicates) {
        String result = null == context ? DEFAULT_LOCK_CONTEXT_PART : context.trim().toLowerCase();
        if (null != predicates && 0 < predicates.length) {
            StringBuilder builder = new StringBuilder();
            builder.append(result);
            for (String item : predicates) {
                builder.append(LOCK_CONTEXT_DELIMITER_CHAR);
                builder.append(null == item ? DEFAULT_LOCK_CONTEXT_PART : item.trim().toLowerCase());
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * putIfAbsent is atomic, so concurrent callers for one name all get the factory stored first
     * and therefore the same lock. The factory made on each call is discarded when one already
     * exists, and it creates no lock until asked.
     */
    private static ReadWriteLock getReadWriteLock(ConcurrentHashMap<String, ReadWriteLockFactory> locks, String context, String... predicates) {
        if (null == locks) throw new IllegalArgumentException("missing input");
        ReadWriteLockFactory nextFactory = new ReadWriteLockFactory();
        ReadWriteLockFactory prevFactory = locks.putIfAbsent(createLockContextName(context, predicates), nextFactory);
        ReadWriteLock result = null;
        if (null != prevFactory) {
            result = prevFactory.getInstance();
        } else {
            result = nextFactory.getInstance();
        }
        return result;
    }

    /**
     * Defers lock creation with double-checked locking on the volatile field, so getInstance
     * returns the same lock for the life of the factory.
     */
    private static class ReadWriteLockFactory {

        private volatile ReadWriteLock instance;

        private ReadWriteLock getInstance() {
            if (null == instance) {
                synchronized (this) {
                    if (null == instance) {
                        instance = new ReentrantReadWriteLock(true);
                    }
                }
            }
            return instance;
        }
    }
    
}
