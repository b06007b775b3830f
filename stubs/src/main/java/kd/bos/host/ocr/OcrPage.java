/*
 * Stand-in for the text recognition of the outside OCR services: reads one page of a file sent to
 * OcrStandInServer. A PDF page gives the text of that page through PDFBox; a page without a text
 * layer (a scan) is rendered and read like an image. An image is read by the tesseract command
 * (chi_sim+eng when the Chinese data is installed, else eng), whose TSV output gives the lines,
 * their boxes and their confidence.
 */
package kd.bos.host.ocr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * The recognised text of one page: its size and its lines in reading order.
 */
public final class OcrPage {

    /** One text line with its box (pixels of the image, points of a PDF page) and confidence 0..1. */
    static final class Line {
        final String text;
        final int left, top, width, height;
        final double confidence;

        Line(String text, int left, int top, int width, int height, double confidence) {
            this.text = text;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.confidence = confidence;
        }
    }

    private static String language;

    final int width, height;
    final List<Line> lines = new ArrayList<>();

    private OcrPage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads page pageNo (1-based) of a PDF, or the image. Throws IllegalArgumentException when the
     * bytes are neither a PDF nor a readable image, or the page does not exist.
     */
    public static OcrPage read(byte[] file, int pageNo) throws IOException {
        if (file.length > 4 && new String(file, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            return readPdf(file, pageNo);
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        if (image == null) {
            throw new IllegalArgumentException("image format error");
        }
        return readImage(file, image.getWidth(), image.getHeight());
    }

    /** The lines joined with line breaks. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (Line line : lines) {
            sb.append(sb.length() == 0 ? "" : "\n").append(line.text);
        }
        return sb.toString();
    }

    /** The mean confidence of the lines, 0 for an empty page. */
    double confidence() {
        double sum = 0;
        for (Line line : lines) {
            sum += line.confidence;
        }
        return lines.isEmpty() ? 0 : sum / lines.size();
    }

    private static OcrPage readPdf(byte[] file, int pageNo) throws IOException {
        try (PDDocument doc = PDDocument.load(file)) {
            if (pageNo < 1 || pageNo > doc.getNumberOfPages()) {
                throw new IllegalArgumentException("page " + pageNo + " out of range 1.." + doc.getNumberOfPages());
            }
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(pageNo);
            stripper.setEndPage(pageNo);
            String text = stripper.getText(doc);
            PDRectangle box = doc.getPage(pageNo - 1).getMediaBox();
            OcrPage page = new OcrPage((int) box.getWidth(), (int) box.getHeight());
            for (String line : text.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    // The text layer gives no line boxes here, so each line is placed on the whole page.
                    page.lines.add(new Line(line.trim(), 0, 0, page.width, page.height, 1.0));
                }
            }
            if (!page.lines.isEmpty()) {
                return page;
            }
            BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(pageNo - 1, 150);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return readImage(png.toByteArray(), image.getWidth(), image.getHeight());
        }
    }

    private static OcrPage readImage(byte[] file, int width, int height) throws IOException {
        File in = File.createTempFile("ocr-in", ".img");
        File err = File.createTempFile("ocr-err", ".txt");
        try {
            Files.write(in.toPath(), file);
            Process process = new ProcessBuilder("tesseract", in.getPath(), "stdout", "-l", language(), "tsv")
                    .redirectError(err).start();
            String tsv = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                throw new IOException("tesseract failed: " + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
            }
            return parseTsv(tsv, width, height);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            in.delete();
            err.delete();
        }
    }

    /**
     * TSV rows: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
     * A level-4 row opens a line with its box; the level-5 rows after it are its words.
     */
    private static OcrPage parseTsv(String tsv, int width, int height) {
        OcrPage page = new OcrPage(width, height);
        int[] box = null;
        StringBuilder words = new StringBuilder();
        double confSum = 0;
        int count = 0;
        for (String row : (tsv + "\n4").split("\\r?\\n")) {
            String[] c = row.split("\t", -1);
            if ("4".equals(c[0])) {
                if (box != null && words.length() > 0) {
                    page.lines.add(new Line(words.toString(), box[0], box[1], box[2], box[3], confSum / count / 100));
                }
                box = c.length < 12 ? null : new int[]{Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                        Integer.parseInt(c[8]), Integer.parseInt(c[9])};
                words.setLength(0);
                confSum = 0;
                count = 0;
            } else if ("5".equals(c[0]) && c.length >= 12 && !c[11].trim().isEmpty()) {
                words.append(words.length() == 0 ? "" : " ").append(c[11].trim());
                confSum += Math.max(0, Double.parseDouble(c[10]));
                count++;
            }
        }
        return page;
    }

    /** chi_sim+eng when tesseract has the Chinese data, else eng; asked once. */
    private static synchronized String language() throws IOException {
        if (language == null) {
            Process process = new ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start();
            String langs = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            language = langs.contains("chi_sim") ? "chi_sim+eng" : "eng";
        }
        return language;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
