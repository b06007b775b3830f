/*
 * Stand-in for the host platform's translatable text handle (the kind an operation log takes);
 * the same handle as the one enum constants hold.
 */
package kd.bos.dataentity.resource.promptenum;

/**
 * A translatable text with its resource id.
 */
public class MultiLangEnumBridge extends kd.bos.multilang.MultiLangEnumBridge {

    public MultiLangEnumBridge(String text, String resourceId, String systemType) {
        super(text, resourceId, systemType);
    }
}
