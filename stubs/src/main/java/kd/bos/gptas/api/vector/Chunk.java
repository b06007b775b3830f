/*
 * Stand-in for the host platform's knowledge-base chunk: one piece of a record's text.
 */
package kd.bos.gptas.api.vector;

/**
 * A piece of a knowledge-base record's text.
 */
public class Chunk {

    private final String content;

    public Chunk(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
