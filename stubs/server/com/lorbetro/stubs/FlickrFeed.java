// Stand-in for Flickr's public photo feed (RSS 2.0) and its photos, from data/flickr/photos.xml.
package com.lorbetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

public final class FlickrFeed implements HttpHandler {

    private static final String FEED = "/services/feeds/photos_public.gne";
    private static final String PHOTOS = "/photos/";
    private static final int ITEMS = 20;

    public static void install() {
        FlickrFeed feed = new FlickrFeed();
        StubServer.route("api.flickr.com", FEED, feed);
        StubServer.route("api.flickr.com", PHOTOS, feed);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(PHOTOS)) {
            StubServer.send(exchange, 200, "image/png", StubServer.data("flickr/" + path.substring(PHOTOS.length()).replace("/", "")));
            return;
        }
        Map<String, String> params = StubServer.params(exchange);
        // Any other format, or none, gives 400 in this stub, unlike Flickr's feed, which serves
        // Atom when format is absent and also offers formats such as JSON.
        if (!"rss_200".equals(params.get("format"))) {
            StubServer.send(exchange, 400, "text/plain", "only format=rss_200 is served");
            return;
        }
        String owner = params.get("id");
        List<Element> photos = new ArrayList<Element>();
        // Without an id, getAttribute's empty string never equals null, so the feed comes back
        // empty here, unlike Flickr, which then lists recent public photos from everyone.
        for (Element photo : photos()) {
            if (photo.getAttribute("owner").equals(owner)) {
                photos.add(photo);
            }
        }
        Collections.sort(photos, new Comparator<Element>() {
            public int compare(Element a, Element b) {
                return published(b).compareTo(published(a));
            }
        });
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Uploads from ").append(StubServer.xml(String.valueOf(owner))).append("</title>\n");
        for (int i = 0; i < Math.min(ITEMS, photos.size()); i++) {
            Element photo = photos.get(i);
            String image = "https://api.flickr.com" + PHOTOS + photo.getAttribute("image");
            String description = "<p><a href=\"" + image + "\" title=\"" + StubServer.xml(photo.getAttribute("title"))
                    + "\"><img src=\"" + image + "\" width=\"240\" height=\"160\" /></a></p>"
                    + "<p>" + StubServer.xml(photo.getTextContent().trim()) + "</p>";
            rss.append("<item>\n<title>").append(StubServer.xml(photo.getAttribute("title"))).append("</title>\n<link>")
                    .append(image).append("</link>\n<description>").append(StubServer.xml(description))
                    .append("</description>\n<pubDate>").append(photo.getAttribute("pubDate")).append("</pubDate>\n</item>\n");
        }
        StubServer.send(exchange, 200, "application/rss+xml", rss.append("</channel>\n</rss>\n").toString());
    }

    /** The photo's pubDate (RFC 822). */
    private static Date published(Element photo) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(photo.getAttribute("pubDate"));
        } catch (ParseException e) {
            throw new IllegalStateException("bad pubDate in data: " + photo.getAttribute("pubDate"));
        }
    }

    private static List<Element> photos() throws IOException {
        return StubServer.elements("flickr/photos.xml", "photo");
    }
}
