/*
 * Stand-in for the host platform's vector search hit.
 */
package kd.bos.gptas.api.vector;

/**
 * One search hit.
 */
public class VectorResult {

    private final Chunk chunk;

    public VectorResult(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
