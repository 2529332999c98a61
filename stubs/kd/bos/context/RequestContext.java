// Stand-in for the host platform's class of this name: the signed-in user and org of a request.
package kd.bos.context;

public class RequestContext {
    /**
     * Unlike the platform's per-thread context, this one instance serves every thread, so set
     * changes all of them.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 100000L;
    private String userName = "admin";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** Takes the user and org of another context into the current one (a pool thread's). */
    public static void copyAndSet(RequestContext ctx) {
        CURRENT.setCurrUserId(ctx.getCurrUserId());
        CURRENT.setOrgId(ctx.getOrgId());
    }

    /** The id of the signed-in session: one session a user here. */
    public String getGlobalSessionId() {
        return "session-" + currUserId;
    }

    private String traceId = java.util.UUID.randomUUID().toString();

    public String getTraceId() {
        return traceId;
    }

    /** A new request (one runner line): the host gives each request its own trace id. */
    public static void nextRequest() {
        CURRENT.traceId = java.util.UUID.randomUUID().toString();
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }

    /** Sets a thread's context: here one context serves all threads, so it takes that one's user and org (null: keeps it). */
    public static void set(RequestContext ctx) {
        if (ctx != null) {
            copyAndSet(ctx);
        }
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getTenantId() {
        return System.getProperty("tenant.id", "tenant");
    }

    public String getAccountId() {
        return System.getProperty("account.id", "account");
    }
}
