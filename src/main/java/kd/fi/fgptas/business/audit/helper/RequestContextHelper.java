/*
 * Switches the current thread to a copy of a request context that acts for another user, so the
 * audit work that follows runs as that user.
 */
package kd.fi.fgptas.business.audit.helper;

import kd.bos.context.RequestContext;

/**
 * 请求上下文工具
 */
public class RequestContextHelper {

    /**
     * Sets a copy of ctx, with userId as its user, as the current context; ctx itself is left as
     * it was.
     */
    public static void copy(RequestContext ctx, String userId) {
        RequestContext copy = ctx.copy();
        copy.setUserId(userId);
        RequestContext.set(copy);
    }
}
