// Stand-in for the brands feed: popular brands with counts, a brand's snaps and articles, and search, computed from the snaps and news data; posts and snaps by id go on to NewsFeed and SnapsFeed.
package com.lorbetro.stubs;

import static com.lorbetro.stubs.StubServer.field;
import static com.lorbetro.stubs.StubServer.text;
import static com.lorbetro.stubs.StubServer.number;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class BrandsFeed implements HttpHandler {

    private static final String SNAP_IMAGES = "http://streetstyle.example/images/snaps/";
    private static final String NEWS_IMAGES = "http://news.example/images/news/";

    /** The feed on stylefeed.example; feeds.example's /iphone_feed/ belongs to CommentsHandler, which hands the rest on here. */
    public static void install() {
        StubServer.route("stylefeed.example", "/iphone_feed/", new BrandsFeed());
    }

    public void handle(HttpExchange exchange) throws IOException {
        feed(exchange, StubServer.params(exchange));
    }

    /** ?query=popularBrands, ?brands=N, ?search=words; ?id_post=N and ?articleType=StreetSnaps&id=N as the news and snaps feeds answer them. */
    public static void feed(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (params.containsKey("id_post")) {
            new NewsFeed().handle(exchange);
        } else if (params.containsKey("articleType")) {
            SnapsFeed.feed(exchange, params);
        } else if ("popularBrands".equals(params.get("query"))) {
            StubServer.send(exchange, 200, "text/xml", popularBrands());
        } else if (params.containsKey("brands")) {
            String name = brands().get(params.get("brands"));
            if (name == null) {
                StubServer.send(exchange, 404, "text/plain", "no such brand: " + params.get("brands"));
                return;
            }
            List<Element> snaps = new ArrayList<Element>();
            for (Element snap : SnapsFeed.snaps()) {
                if (brandIds(snap).contains(params.get("brands"))) {
                    snaps.add(snap);
                }
            }
            List<Element> articles = new ArrayList<Element>();
            for (Element post : NewsFeed.posts()) {
                if (post.getAttribute("brand").equals(name)) {
                    articles.add(post);
                }
            }
            StubServer.send(exchange, 200, "text/xml", page(name, snaps, articles));
        } else if (params.containsKey("search")) {
            String[] words = params.get("search").toLowerCase(Locale.ROOT).trim().split("\\s+");
            int perPage = Math.max(1, number(params.get("perPage"), 50));
            List<Element> snaps = new ArrayList<Element>();
            for (Element snap : SnapsFeed.snaps()) {
                String brandNames = "";
                NodeList brands = snap.getElementsByTagName("brand");
                for (int i = 0; i < brands.getLength(); i++) {
                    brandNames += " " + ((Element) brands.item(i)).getAttribute("name");
                }
                if (snaps.size() < perPage && matches(words, text(snap, "name"), text(snap, "alt"), snap.getAttribute("location"), brandNames)) {
                    snaps.add(snap);
                }
            }
            List<Element> articles = new ArrayList<Element>();
            for (Element post : NewsFeed.posts()) {
                if (articles.size() < perPage && matches(words, text(post, "name"), post.getAttribute("brand"), text(post, "snippet-intro"),
                        text(post, "post_content").replaceAll("<[^>]*>", " "))) {
                    articles.add(post);
                }
            }
            StubServer.send(exchange, 200, "text/xml", page(null, snaps, articles));
        } else {
            StubServer.send(exchange, 400, "text/plain", "query, brands, search, id_post or articleType expected");
        }
    }

    /** Every brand that a snap carries, by id, in the order they first appear. */
    private static Map<String, String> brands() throws IOException {
        Map<String, String> brands = new LinkedHashMap<String, String>();
        for (Element snap : SnapsFeed.snaps()) {
            NodeList nodes = snap.getElementsByTagName("brand");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element brand = (Element) nodes.item(i);
                if (!brands.containsKey(brand.getAttribute("id"))) {
                    brands.put(brand.getAttribute("id"), brand.getAttribute("name"));
                }
            }
        }
        return brands;
    }

    private static List<String> brandIds(Element snap) {
        List<String> ids = new ArrayList<String>();
        NodeList nodes = snap.getElementsByTagName("brand");
        for (int i = 0; i < nodes.getLength(); i++) {
            ids.add(((Element) nodes.item(i)).getAttribute("id"));
        }
        return ids;
    }

    /** The brands with their counts (snaps that carry a brand plus articles about it), most first. */
    private static String popularBrands() throws IOException {
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        Map<String, String> brands = brands();
        List<Element> snaps = SnapsFeed.snaps();
        List<Element> posts = NewsFeed.posts();
        for (Map.Entry<String, String> brand : brands.entrySet()) {
            int count = 0;
            for (Element snap : snaps) {
                count += brandIds(snap).contains(brand.getKey()) ? 1 : 0;
            }
            for (Element post : posts) {
                count += post.getAttribute("brand").equals(brand.getValue()) ? 1 : 0;
            }
            counts.put(brand.getKey(), count);
        }
        List<String> ids = new ArrayList<String>(brands.keySet());
        Collections.sort(ids, new Comparator<String>() {
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channel>\n");
        for (String id : ids) {
            xml.append("<brand>\n").append(field("id", id)).append(field("name", brands.get(id)))
                    .append(field("count", String.valueOf(counts.get(id)))).append("</brand>\n");
        }
        return xml.append("</channel>\n").toString();
    }

    /** A brand page (with its name) or a search answer (without): each section only when it has posts. */
    private static String page(String brandName, List<Element> snaps, List<Element> articles) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channel>\n");
        if (brandName != null) {
            xml.append(field("brand_name", brandName));
        }
        if (!snaps.isEmpty()) {
            xml.append("<category_street_snaps>\n");
            for (Element snap : snaps) {
                xml.append(post(snap.getAttribute("id"), SNAP_IMAGES + snap.getAttribute("image"), text(snap, "name"), snap.getAttribute("location")));
            }
            xml.append("</category_street_snaps>\n");
        }
        if (!articles.isEmpty()) {
            xml.append("<category_other>\n");
            for (Element article : articles) {
                xml.append(post(text(article, "id"), NEWS_IMAGES + text(article, "image"), text(article, "name"), text(article, "snippet-intro")));
            }
            xml.append("</category_other>\n");
        }
        return xml.append("</channel>\n").toString();
    }

    private static String post(String id, String image, String title, String excerpt) {
        return "<post>\n" + field("id", id) + field("image", image) + field("post_title", title) + field("post_excerpt", excerpt) + "</post>\n";
    }

    /** True when every word is in one of the texts. */
    private static boolean matches(String[] words, String... texts) {
        String all = " ";
        for (String text : texts) {
            all += text.toLowerCase(Locale.ROOT) + " ";
        }
        for (String word : words) {
            if (!all.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
