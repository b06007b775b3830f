/*
 * Stand-in for the host platform's app-parameter address: an app and an organisation.
 */
package kd.bos.entity.param;

/**
 * Names the parameters of an app at an organisation.
 */
public class AppParam {

    private final String appId;
    private final long orgId;

    public AppParam(String appId, long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrgId() {
        return orgId;
    }
}
