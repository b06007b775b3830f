/*
 * Stand-in for the host platform's knowledge-base configuration service: it hands out the split
 * configuration of a knowledge-base entity.
 */
package kd.bos.gptas.api;

import kd.bos.gptas.api.km.split.SplitConfig;

/**
 * Knowledge-base configuration.
 */
public interface KMConfigService {

    /**
     * Returns the split configuration of the knowledge-base entity with the given number.
     */
    SplitConfig getSplitConfig(String number);

    /**
     * Returns the configuration service. The stand-in has one embedding model, the word-overlap
     * ranking of VectorService, for every entity.
     */
    static KMConfigService create() {
        return number -> new SplitConfig(SplitConfig.WORD_OVERLAP_MODEL);
    }
}
