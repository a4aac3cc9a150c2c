// Stand-in for the street snaps feed (paged list, one snap by id; Basic auth), the snap images and thumb.php's resizing, from data/snaps/snaps.xml.
package com.lorbetro.stubs;

import static com.lorbetro.stubs.StubServer.field;
import static com.lorbetro.stubs.StubServer.text;
import static com.lorbetro.stubs.StubServer.number;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SnapsFeed implements HttpHandler {

    private static final String IMAGES = "/images/";
    private static final String SNAP_IMAGES = "http://streetstyle.example" + IMAGES + "snaps/";
    private static final String THUMB = "http://streetstyle.example/wp-content/themes/streetstyle/thumb.php";
    private static final int MAX_SIDE = 2048;

    /** The feed on feed-host.example, the images and thumb.php on streetstyle.example (and thumbs.example's thumb.php). */
    public static void install() {
        SnapsFeed feed = new SnapsFeed();
        StubServer.route("feed-host.example", "/iphone_feed/", feed);
        StubServer.route("streetstyle.example", IMAGES, feed);
        StubServer.route("streetstyle.example", "/wp-content/themes/streetstyle/thumb.php", feed);
        StubServer.route("thumbs.example", "/wp-content/themes/sitetheme/thumb.php", feed);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(IMAGES)) {
            byte[] png;
            try {
                png = image(path);
            } catch (IOException e) {
                StubServer.send(exchange, 404, "text/plain", "no such image: " + path);
                return;
            }
            StubServer.send(exchange, 200, "image/png", png);
        } else if (path.endsWith("/thumb.php")) {
            thumb(exchange, StubServer.params(exchange));
        } else if (StubServer.basicAuth(exchange) == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"iphone_feed\"");
            StubServer.send(exchange, 401, "text/plain", "authorization required");
        } else {
            feed(exchange, StubServer.params(exchange));
        }
    }

    /**
     * articleType=StreetSnaps: the snap with id=N, else page `page` (from 1) of `perPage` snaps; the
     * feed hosts of other features hand their StreetSnaps requests on to this.
     */
    public static void feed(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!"StreetSnaps".equals(params.get("articleType"))) {
            StubServer.send(exchange, 400, "text/plain", "articleType=StreetSnaps expected");
            return;
        }
        boolean big = "iphone4".equals(params.get("model"));
        List<Element> snaps = snaps();
        List<Element> answer = new ArrayList<Element>();
        if (params.containsKey("id")) {
            for (Element snap : snaps) {
                if (snap.getAttribute("id").equals(params.get("id"))) {
                    answer.add(snap);
                }
            }
            if (answer.isEmpty()) {
                StubServer.send(exchange, 404, "text/plain", "no such snap: " + params.get("id"));
                return;
            }
        } else {
            int perPage = Math.max(1, number(params.get("perPage"), 9));
            int page = Math.max(1, number(params.get("page"), 1));
            for (int i = (page - 1) * perPage; i < Math.min(snaps.size(), page * perPage); i++) {
                answer.add(snaps.get(i));
            }
        }
        // No whitespace anywhere: the app's parser reads the root's first child as the meta data and
        // every child node of <images>/<brands> as an entry.
        int perPage = Math.max(1, number(params.get("perPage"), 9));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><snaps><meta><page_count>")
                .append((snaps.size() + perPage - 1) / perPage).append("</page_count></meta>");
        for (Element snap : answer) {
            xml.append(post(snap, big));
        }
        StubServer.send(exchange, 200, "text/xml", xml.append("</snaps>").toString());
    }

    /** The snaps in data order (newest first). */
    public static List<Element> snaps() throws IOException {
        return StubServer.elements("snaps/snaps.xml", "snap");
    }

    /** A snap as SnapsMessageListParser reads it; list thumbnails are wider for model=iphone4. */
    private static String post(Element snap, boolean big) {
        String id = snap.getAttribute("id");
        String image = SNAP_IMAGES + snap.getAttribute("image");
        StringBuilder xml = new StringBuilder("<post>").append(field("id", id))
                .append(field("url_post", "http://streetstyle.example/snaps/" + id + "/"))
                .append(field("date", snap.getAttribute("date"))).append(field("name", text(snap, "name")))
                .append(field("image", THUMB + "?src=" + image + "&w=" + (big ? 300 : 150) + "&h=0&q=80"))
                .append(field("image2", image)).append(field("image_big", image)).append(field("alt", text(snap, "alt")))
                .append("<images>");
        NodeList images = snap.getElementsByTagName("img");
        for (int i = 0; i < images.getLength(); i++) {
            Element img = (Element) images.item(i);
            String src = SNAP_IMAGES + img.getAttribute("file");
            xml.append("<image>").append(field("src", THUMB + "?src=" + src + "&w=100&h=0&q=80")).append(field("src_big", src))
                    .append(field("alt", img.getAttribute("alt"))).append("</image>");
        }
        xml.append("</images><brands>");
        NodeList brands = snap.getElementsByTagName("brand");
        for (int i = 0; i < brands.getLength(); i++) {
            Element brand = (Element) brands.item(i);
            xml.append("<brand>").append(field("id", brand.getAttribute("id"))).append(field("name", brand.getAttribute("name"))).append("</brand>");
        }
        return xml.append("</brands>").append(field("location", snap.getAttribute("location"))).append("</post>").toString();
    }

    /** A served image: /images/<feature>/<file> is data/<feature>/<file>. */
    private static byte[] image(String path) throws IOException {
        String file = path.substring(IMAGES.length());
        if (file.contains("..")) {
            throw new IOException("bad image path: " + path);
        }
        return StubServer.data(file);
    }

    /**
     * thumb.php?src=<image address>&w=&h=&q=: the image scaled to w x h (0 = in proportion to the
     * other side, both 0 = as it is), as a JPEG of quality q.
     */
    private static void thumb(HttpExchange exchange, Map<String, String> params) throws IOException {
        BufferedImage source;
        try {
            source = ImageIO.read(new ByteArrayInputStream(image(URI.create(params.get("src")).getPath())));
        } catch (RuntimeException e) {
            source = null;
        } catch (IOException e) {
            source = null;
        }
        if (source == null) {
            StubServer.send(exchange, 404, "text/plain", "no such image: " + params.get("src"));
            return;
        }
        int w = Math.min(MAX_SIDE, Math.max(0, number(params.get("w"), 0)));
        int h = Math.min(MAX_SIDE, Math.max(0, number(params.get("h"), 0)));
        if (w == 0 && h == 0) {
            w = source.getWidth();
            h = source.getHeight();
        } else if (w == 0) {
            w = Math.max(1, source.getWidth() * h / source.getHeight());
        } else if (h == 0) {
            h = Math.max(1, source.getHeight() * w / source.getWidth());
        }
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam options = writer.getDefaultWriteParam();
        options.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        options.setCompressionQuality(Math.min(100, Math.max(1, number(params.get("q"), 75))) / 100f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(scaled, null, null), options);
        writer.dispose();
        stream.close();
        StubServer.send(exchange, 200, "image/jpeg", out.toByteArray());
    }
}
