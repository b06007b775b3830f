/*
 * Stand-in for the host platform's scheduled-task base class.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * A task the scheduler runs with the request context and the task's parameters.
 */
public abstract class AbstractTask {

    /**
     * Runs the task once.
     */
    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;
}
