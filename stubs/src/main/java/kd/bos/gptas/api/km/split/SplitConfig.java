/*
 * Stand-in for the host platform's knowledge-base split configuration: it names the embedding
 * model that the vector search uses.
 */
package kd.bos.gptas.api.km.split;

/**
 * Split configuration of a knowledge-base entity.
 */
public class SplitConfig {

    /**
     * The only model of the stand-in: chunks ranked by the words they share with the query.
     */
    public static final String WORD_OVERLAP_MODEL = "word-overlap";

    private final String embeddingModel;

    public SplitConfig(String embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    /**
     * Returns the embedding model to pass to VectorService.create.
     */
    public String getDynamicEmbeddingModel() {
        return embeddingModel;
    }
}
