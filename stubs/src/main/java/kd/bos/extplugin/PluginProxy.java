/*
 * Stand-in for the host platform's extension-point proxy. Implementations are registered in
 * <data dir>/plugins.properties: each key is an extension point's name, its value a
 * comma-separated list of class names with a public no-argument constructor.
 */
package kd.bos.extplugin;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import kd.bos.host.DataStore;

/**
 * Calls the implementations registered for an extension point, or the default implementation
 * when none is registered.
 */
public class PluginProxy<T> {

    private final T defaultImpl;
    private final List<T> plugins;

    private PluginProxy(T defaultImpl, List<T> plugins) {
        this.defaultImpl = defaultImpl;
        this.plugins = plugins;
    }

    /**
     * Creates the proxy of extension point extPointName, with a new instance of each class
     * registered for it.
     */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName) {
        List<T> plugins = new ArrayList<>();
        Path file = DataStore.dataDir().resolve("plugins.properties");
        if (Files.exists(file)) {
            Properties props = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String name : props.getProperty(extPointName, "").split(",")) {
                if (name.trim().isEmpty()) {
                    continue;
                }
                try {
                    plugins.add(type.cast(Class.forName(name.trim()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("cannot create plugin " + name + " of " + extPointName, e);
                }
            }
        }
        return new PluginProxy<>(defaultImpl, Collections.unmodifiableList(plugins));
    }

    /**
     * Calls fn on each registered implementation, or on the default one when none is registered,
     * and returns the results in order.
     */
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<R> results = new ArrayList<>();
        for (T impl : plugins.isEmpty() ? Collections.singletonList(defaultImpl) : plugins) {
            results.add(fn.apply(impl));
        }
        return results;
    }

    /**
     * Like {@link #callReplaceIfPresent}, returning the last result.
     */
    public <R> R callReplace(Function<T, R> fn) {
        List<R> results = callReplaceIfPresent(fn);
        return results.get(results.size() - 1);
    }

    /**
     * Returns the registered implementations; empty when none is registered.
     */
    public List<T> getPlugins() {
        return plugins;
    }
}
