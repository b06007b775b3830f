/*
 * Plain HTTP calls through the JDK: a GET that hands back the response stream (file downloads),
 * and the form POST of the Baidu-style OCR service, which carries the access token in the query.
 */
package kd.fi.fgptas.business.audit.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP工具
 */
public class HttpUtil {

    private static final int CONNECT_TIMEOUT = 10000;

    private static final int READ_TIMEOUT = 30000;

    /**
     * Opens a GET of url and returns its body stream, which the caller closes. Fails with an
     * UncheckedIOException on a connection failure or an error reply.
     */
    public static InputStream getInputStreamByHttpUrl(String url) {
        try {
            HttpURLConnection connection = open(url);
            return connection.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * POSTs param as an x-www-form-urlencoded body to url?access_token=accessToken and returns the
     * reply body as UTF-8 text; for an error status the error body is returned ("" when there is
     * none), so the caller can read the service's error code.
     */
    public static String post(String url, String accessToken, String param) throws IOException {
        HttpURLConnection connection = open(url + "?access_token=" + accessToken);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(param.getBytes(StandardCharsets.UTF_8));
        }
        InputStream body = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getInputStream() : connection.getErrorStream();
        if (body == null) {
            return "";
        }
        try (InputStream in = body) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }
}
