// Stand-in for the news feed server: the article lists by type (paged) and a post by id, from data/news/articles.xml.
package com.lorbetro.stubs;

import static com.lorbetro.stubs.StubServer.field;
import static com.lorbetro.stubs.StubServer.text;
import static com.lorbetro.stubs.StubServer.number;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public final class NewsFeed implements HttpHandler {

    private static final String IMAGES = "/images/news/";

    /** Lists on newsfeed.example, posts on news.example, and the article images. */
    public static void install() {
        NewsFeed feed = new NewsFeed();
        StubServer.route("newsfeed.example", "/iphone_feed/", feed);
        StubServer.route("news.example", "/iphone_feed/", feed);
        StubServer.route("news.example", IMAGES, feed);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(IMAGES)) {
            StubServer.send(exchange, 200, "image/png", StubServer.data("news/" + path.substring(IMAGES.length()).replace("/", "")));
            return;
        }
        Map<String, String> params = StubServer.params(exchange);
        if (params.containsKey("id_post")) {
            for (Element post : posts()) {
                if (text(post, "id").equals(params.get("id_post"))) {
                    StubServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channel>\n" + post(post) + "</channel>\n");
                    return;
                }
            }
            StubServer.send(exchange, 404, "text/plain", "no such post: " + params.get("id_post"));
        } else if (params.containsKey("articleType")) {
            List<Element> matching = new ArrayList<Element>();
            for (Element post : posts()) {
                if (post.getAttribute("type").equals(params.get("articleType"))) {
                    matching.add(post);
                }
            }
            int perPage = number(params.get("perPage"), 6);
            int page = number(params.get("page"), 1);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channel>\n");
            xml.append("<page_count>").append((matching.size() + perPage - 1) / perPage).append("</page_count>\n");
            for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(matching.size(), page * perPage); i++) {
                xml.append(listItem(matching.get(i)));
            }
            StubServer.send(exchange, 200, "text/xml", xml.append("</channel>\n").toString());
        } else {
            StubServer.send(exchange, 400, "text/plain", "articleType or id_post expected");
        }
    }

    /** The articles in data order; each post element carries its type and brand as attributes. */
    public static List<Element> posts() throws IOException {
        return StubServer.elements("news/articles.xml", "post");
    }

    /** A post as PostDetailsParser reads it. */
    private static String post(Element post) {
        return "<post>\n" + field("id", text(post, "id")) + field("url_post", url(post)) + field("name", text(post, "name"))
                + field("date", text(post, "date")) + field("post_content", text(post, "post_content")) + "</post>\n";
    }

    private static String listItem(Element post) {
        String image = "http://news.example" + IMAGES + text(post, "image");
        return "<post>\n" + field("id", text(post, "id")) + field("url_post", url(post)) + field("name", text(post, "name"))
                + field("list_img", image) + field("front_img", image) + field("date", text(post, "date"))
                + field("snippet-intro", text(post, "snippet-intro")) + "</post>\n";
    }

    private static String url(Element post) {
        return "http://lorbetro.example/?p=" + text(post, "id");
    }
}
