/*
 * Stand-in for the host platform's vector search over knowledge-base chunks. Chunks are those
 * held by the stand-in of GaiService.createSource; they are ranked by the words (and, for Chinese
 * text, characters and character pairs) they share with the query.
 */
package kd.bos.gptas.api;

import java.util.List;

import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.host.service.KmChunks;

/**
 * Search over the chunks of knowledge-base records.
 */
public interface VectorService {

    /**
     * Returns at most topK chunks of the records kmIds that share words with input, best first.
     * Chunks sharing nothing with the input are left out.
     */
    List<VectorResult> search(List<String> repoNumbers, List<Long> kmIds, Object filter, String input, int topK);

    /**
     * Returns the search for the given embedding model (the stand-in has one, word overlap).
     */
    static VectorService create(String embeddingModel) {
        return (repoNumbers, kmIds, filter, input, topK) -> KmChunks.search(kmIds, input, topK);
    }
}
