/*
 * Test hook: an attachment source (IAttachmentInfoService extension) that runs a test's action
 * while a pre-audit is under way, then hands back the bill's panel attachments as the default
 * source does.
 */
package kd.fi.fgptas;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.fi.fgptas.business.audit.strategy.impl.AttachmentInfoServiceImpl;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentInfoService;

public class PreAuditHook implements IAttachmentInfoService {

    private static volatile Consumer<Object> action;

    /**
     * Registers the hook in the data directory dir; action gets the bill pk of each pre-audit.
     */
    public static void register(Path dir, Consumer<Object> action) {
        PreAuditHook.action = action;
        try {
            Files.write(dir.resolve("plugins.properties"), ("kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentInfoService="
                    + PreAuditHook.class.getName()).getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<Map<String, Object>> getAttachments(String entityNumber, Object billPK) {
        action.accept(billPK);
        return new AttachmentInfoServiceImpl().getAttachments(entityNumber, billPK);
    }
}
