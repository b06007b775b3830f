/*
 * Stand-in for the host platform's operation-log entry.
 */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * One operation-log entry: the app, the business object, the operation and its description.
 */
public class OpLogAppInfo {

    private String bizAppID;
    private String bizObjID;
    private String opKey;
    private MultiLangEnumBridge opName;
    private MultiLangEnumBridge opDesc;
    private String[] opDescArgs;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    /**
     * Sets the description; its %s places are filled with args.
     */
    public void setOpDesc(MultiLangEnumBridge opDesc, String[] args) {
        this.opDesc = opDesc;
        this.opDescArgs = args;
    }

    /**
     * Returns the entry as one line: app, object, operation key and name, description.
     */
    @Override
    public String toString() {
        String desc = opDesc == null ? "" : String.format(opDesc.loadKDString(), (Object[]) opDescArgs);
        return bizAppID + " " + bizObjID + " " + opKey + " " + (opName == null ? "" : opName.loadKDString())
                + ": " + desc;
    }
}
