/*
 * Calls a large-model prompt by its number through the platform's prompt service, for the
 * attachment classification, element extraction and decision checks.
 */
package kd.fi.fgptas.common.mock;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Large-model calls by prompt number.
 */
public class Service4MockLLMInvoke {

    /**
     * Calls the prompt promptNumber with the instruction input and the prompt variables (v1, v2).
     * Returns the service's reply: status (Boolean), errCode ("0" on success), errMsg,
     * data.llmValue and requestId.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> invokePromptService(String promptNumber, String input, Map<String, String> variables) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                "syncCallByNumber", new Object[]{promptNumber, input, variables});
    }
}
