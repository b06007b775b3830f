/*
 * Stand-in for the host platform's translatable text handle (the kind enum constants hold).
 */
package kd.bos.multilang;

import kd.bos.dataentity.resource.ResManager;

/**
 * A translatable text with its resource id.
 */
public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String text, String resourceId, String systemType) {
        this.text = text;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * Returns the text.
     */
    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, systemType);
    }
}
