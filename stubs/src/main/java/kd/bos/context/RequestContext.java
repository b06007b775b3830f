/*
 * Stand-in for the host platform's request context: the user, tenant, account, trace id and
 * session of the current request, held per thread.
 */
package kd.bos.context;

import java.util.UUID;

/**
 * The context of the request the current thread works for. A thread that has none set gets a
 * default one: user 0, tenant and account "default", a fresh trace id and session id.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private final String tenantId = "default";
    private final String accountId = "default";
    private String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private String globalSessionId = UUID.randomUUID().toString();

    /**
     * Returns the current thread's context.
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Makes ctx the current thread's context.
     */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /**
     * Returns a new context with the same values.
     */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.traceId = traceId;
        c.globalSessionId = globalSessionId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /**
     * Sets the user id, given as decimal text.
     */
    public void setUserId(String userId) {
        this.currUserId = Long.parseLong(userId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
