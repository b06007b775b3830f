/*
 * Stand-in for the host platform's knowledge-base document parser.
 */
package kd.bos.gptas.api.km;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a document into text.
 */
public interface DocParser {

    /**
     * Sets how the text is split into chunks (common, java, kingscript, excel, qa).
     */
    void setSplitType(String splitType);

    /**
     * Sets whether pictures in the document are recognised.
     */
    void setEnableOCR(boolean enable);

    /**
     * Returns the text of the document read from in.
     */
    String parse(InputStream in, String url, ParseListener listener) throws IOException;
}
