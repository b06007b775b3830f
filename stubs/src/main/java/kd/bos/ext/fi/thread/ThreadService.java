/*
 * Stand-in for the host platform's thread service: one pool per task type, each task run with a
 * copy of the submitting thread's request context.
 */
package kd.bos.ext.fi.thread;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs tasks on pools of daemon threads, one pool per {@link TaskType}. The pools grow as needed,
 * so a task may wait for tasks it submits itself.
 */
public class ThreadService {

    private static final Log log = LogFactory.getLog(ThreadService.class);

    private static final Map<TaskType, ExecutorService> POOLS = new EnumMap<>(TaskType.class);

    /** Tasks submitted and not yet finished; guarded by POOLS. */
    private static int pending;

    /**
     * Runs task asynchronously; an exception it throws is logged.
     */
    public static void execute(Runnable task, TaskType type) {
        submit(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                log.error("task of " + type + " failed", e);
            }
            return null;
        }, type);
    }

    /**
     * Runs task asynchronously and returns its future.
     */
    public static <V> Future<V> submit(Callable<V> task, TaskType type) {
        RequestContext ctx = RequestContext.get().copy();
        ExecutorService pool;
        synchronized (POOLS) {
            pending++;
            pool = POOLS.computeIfAbsent(type, ThreadService::newPool);
        }
        return pool.submit(() -> {
            RequestContext previous = RequestContext.get();
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.set(previous);
                synchronized (POOLS) {
                    pending--;
                    POOLS.notifyAll();
                }
            }
        });
    }

    /**
     * Waits until every submitted task has finished, including tasks submitted by running tasks.
     */
    public static void awaitQuiet() {
        synchronized (POOLS) {
            while (pending > 0) {
                try {
                    POOLS.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static ExecutorService newPool(TaskType type) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, type.name().toLowerCase() + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }
}
