/*
 * Stand-in for the host platform's knowledge-base file parsers: a PDF gives its text through
 * PDFBox, any other file is read as UTF-8 text as it is.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;

/**
 * Gives the parser for a file type.
 */
public class FileParseFactory {

    /**
     * Returns the parser for fileType (an extension such as pdf or txt). The split type and the
     * OCR switch are accepted and have no effect: the text is returned whole, and chunks are cut
     * when the record is ingested.
     */
    public static DocParser getParser(String fileType, String entityNumber) {
        boolean pdf = "pdf".equalsIgnoreCase(fileType);
        return new DocParser() {
            @Override
            public void setSplitType(String splitType) {
            }

            @Override
            public void setEnableOCR(boolean enable) {
            }

            @Override
            public String parse(InputStream in, String url, ParseListener listener) throws IOException {
                if (pdf) {
                    try (PDDocument document = PDDocument.load(in)) {
                        return new PDFTextStripper().getText(document);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        };
    }
}
