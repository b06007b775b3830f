/*
 * Stand-in for the host platform's attachment download endpoint: a small HTTP server (JDK
 * com.sun.net.httpserver) that answers GET <base path>/attachment/download.do?path=<path> with the
 * file at that path of the attachment file service (<data dir>/files/). UrlService starts it on
 * first use of a base URL on this machine, so the download URLs it hands out can be fetched.
 */
package kd.bos.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Serves attachment files over HTTP; one server per base URL, started at most once.
 */
public class AttachmentDownloadServer {

    private static final Log log = LogFactory.getLog(AttachmentDownloadServer.class);

    /** Base URLs a start was tried for. */
    private static final Set<String> TRIED = new HashSet<>();

    /**
     * Starts a server for baseUrl (e.g. http://127.0.0.1:8080/ierp) when its host is 127.0.0.1 or
     * localhost and no start was tried for it yet. When the port is taken, it only logs a warning.
     */
    public static synchronized void startFor(String baseUrl) {
        URI uri = URI.create(baseUrl);
        if (!TRIED.add(baseUrl) || !("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
            server.createContext(uri.getPath() + "/attachment/download.do", AttachmentDownloadServer::download);
            server.start();
            log.info("attachment downloads served at {}/attachment/download.do", baseUrl);
        } catch (IOException e) {
            log.warn("cannot serve attachment downloads at " + baseUrl + ": " + e);
        }
    }

    private static void download(HttpExchange exchange) throws IOException {
        String path = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("path=")) {
                path = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        FileService files = FileServiceFactory.getAttachmentFileService();
        if (path == null || !files.exists(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = files.getInputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }
}
