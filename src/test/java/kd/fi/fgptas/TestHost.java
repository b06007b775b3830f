/*
 * Test helper: gives each test a fresh data directory on the host stand-in, optionally filled
 * with a copy of one of the data sets under stubs/data, and saves records into it.
 */
package kd.fi.fgptas;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.ocr.OcrStandInServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TestHost {

    private TestHost() {
    }

    /**
     * Opens a new temporary data directory holding a copy of stubs/data/&lt;dataSet&gt; (empty when
     * dataSet is null) and returns it.
     */
    public static Path open(String dataSet) {
        try {
            Path dir = Files.createTempDirectory("fgptas-test");
            if (dataSet != null) {
                Path source = Paths.get("stubs", "data", dataSet);
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Path target = dir.resolve(source.relativize(file).toString());
                        if (Files.isDirectory(file)) {
                            Files.createDirectories(target);
                        } else {
                            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            DataStore.open(dir);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the OCR stand-in server on a free port with the BD and AL keys of the data sets' OCR
     * rows.
     */
    public static OcrStandInServer startOcr() throws IOException {
        Properties settings = new Properties();
        settings.setProperty("bd.clientid", "bd-demo-id");
        settings.setProperty("bd.clientsecret", "bd-demo-secret");
        settings.setProperty("al.clientid", "al-demo-id");
        settings.setProperty("al.clientsecret", "al-demo-secret");
        return OcrStandInServer.start(0, settings);
    }

    /**
     * Saves a new record of entity with the given field/value pairs and returns it with its id.
     */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
