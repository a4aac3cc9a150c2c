// Stand-in for every server the app names (feeds, Twitter, Flickr, the Graph API, the URL shortener):
// HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (stubs/hosts points the host names here). Each
// feature's handler computes its answers from the data files in stubs/server/data and the request.
package com.lorbetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StubServer {

    /** Data files: stubs/server/data below the project's folder (or -Dstubs.data). */
    public static final File DATA = new File(System.getProperty("stubs.data", "stubs/server/data"));

    /** "host path-prefix" to handler; the longest matching prefix of the request's host wins. */
    private static final Map<String, HttpHandler> ROUTES = new TreeMap<String, HttpHandler>();
    private static HttpServer http;
    private static HttpsServer https;
    private static boolean installed;

    private StubServer() {
    }

    /** Each feature registers its handlers here, one line each. */
    private static void install() {
        NewsFeed.install();
        SnapsFeed.install();
        SharingHandler.install();
        TwitterTimeline.install(); GraphFeed.install(); FlickrFeed.install();
        CommentsHandler.install();
        BrandsFeed.install();
    }

    public static void route(String host, String pathPrefix, HttpHandler handler) {
        ROUTES.put(host + " " + pathPrefix, handler);
    }

    /**
     * Each Robolectric sandbox has its own copy of this class; the copy that holds the ports leaves
     * its stop here, so that another sandbox's start can take them over.
     */
    private static final String OWNER = "com.lorbetro.stubs.StubServer.stop";
    private static final Runnable STOP = new Runnable() {
        public void run() {
            stop();
        }
    };

    /** Starts both servers once; later calls do nothing while they run. */
    public static synchronized void start() throws Exception {
        if (!installed) {
            install();
            installed = true;
        }
        if (http != null) {
            return;
        }
        Object owner = System.getProperties().get(OWNER);
        if (owner instanceof Runnable) {
            ((Runnable) owner).run();
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        http.createContext("/", DISPATCH);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", DISPATCH);
        https.start();
        System.getProperties().put(OWNER, STOP);
    }

    /** Stops both servers, so that a run can see the app's answer to a server that is away. */
    public static synchronized void stop() {
        if (http != null) {
            System.getProperties().remove(OWNER);
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    /** The HTTPS key: the key store that the build makes and the app's JVM trusts. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "lorbetro").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs.p12"));
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static final HttpHandler DISPATCH = new HttpHandler() {
        public void handle(HttpExchange exchange) throws IOException {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            HttpHandler best = null;
            int bestLength = -1;
            for (Map.Entry<String, HttpHandler> route : ROUTES.entrySet()) {
                String[] key = route.getKey().split(" ", 2);
                if (key[0].equals(host) && path.startsWith(key[1]) && key[1].length() > bestLength) {
                    best = route.getValue();
                    bestLength = key[1].length();
                }
            }
            try {
                if (best == null) {
                    send(exchange, 404, "text/plain", "no such page: " + host + path);
                } else {
                    best.handle(exchange);
                }
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        }
    };

    /** The query's parameters, then a form body's (application/x-www-form-urlencoded), decoded. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.length() == 0) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** The "user:password" of a Basic Authorization header, or null. */
    public static String basicAuth(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A data file's bytes, by its path below stubs/server/data. */
    public static byte[] data(String path) throws IOException {
        return Files.readAllBytes(new File(DATA, path).toPath());
    }

    public static String dataText(String path) throws IOException {
        return new String(data(path), StandardCharsets.UTF_8);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** XML text escaping for answers built from data. */
    public static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The elements by that tag name of a data file below stubs/server/data, in document order. */
    public static List<Element> elements(String path, String tag) throws IOException {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data(path))).getElementsByTagName(tag);
            List<Element> elements = new ArrayList<Element>();
            for (int i = 0; i < nodes.getLength(); i++) {
                elements.add((Element) nodes.item(i));
            }
            return elements;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** One XML element of an answer: escaped text, no whitespace around it. */
    public static String field(String name, String value) {
        return "<" + name + ">" + xml(value) + "</" + name + ">";
    }

    /** The trimmed text of a data element's first child by that name, or "". */
    public static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** A request parameter as a number, or otherwise when it is missing or not one. */
    public static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Runs the servers alone: java ... com.lorbetro.stubs.StubServer */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub servers up on 127.0.0.1:80 and :443");
    }
}
