/*
 * Stand-in for the host platform's distributed lock: named locks within this process.
 */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * A named lock. A lock held through one DLock is refused to every other DLock of the same name,
 * on any thread, until the holder is closed.
 */
public class DLock implements AutoCloseable {

    /** Holder of each name that is locked; guarded by itself. */
    private static final Map<String, DLock> HOLDERS = new HashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    /**
     * Returns a lock handle for name; it does not hold the lock yet.
     */
    public static DLock create(String name) {
        return new DLock(name);
    }

    /**
     * Takes the lock if it is free; true when this handle holds it.
     */
    public boolean tryLock() {
        return tryLock(0);
    }

    /**
     * Takes the lock, waiting at most timeoutMillis ms for it; true when this handle holds it.
     */
    public boolean tryLock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (HOLDERS) {
            while (true) {
                DLock holder = HOLDERS.get(name);
                if (holder == null || holder == this) {
                    HOLDERS.put(name, this);
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /**
     * Releases the lock if this handle holds it.
     */
    @Override
    public void close() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(name) == this) {
                HOLDERS.remove(name);
                HOLDERS.notifyAll();
            }
        }
    }
}
