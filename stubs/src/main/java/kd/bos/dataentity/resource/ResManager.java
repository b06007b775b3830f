/*
 * Stand-in for the host platform's resource manager for translatable texts: it returns the given
 * text.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * Translatable texts. This stand-in has one language, so the text is the one given.
 */
public class ResManager {

    /**
     * Returns text, with args filled into its {0}-style places when there are any.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
