// Stand-in for the comments server: a post's comments (data/comments/comments.xml, then the posted ones, kept in memory) and the comment form.
package com.lorbetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public final class CommentsHandler implements HttpHandler {

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    /** Post id to its comments, each {author, date, text}, oldest first. */
    private final Map<String, List<String[]>> comments = new HashMap<String, List<String[]>>();

    /** The list on feeds.example (?comments_post_id=N; BrandsFeed answers its other requests), the form on news-portal.example. */
    public static void install() {
        CommentsHandler handler = new CommentsHandler();
        StubServer.route("feeds.example", "/iphone_feed/", handler);
        StubServer.route("news-portal.example", "/iphone_feed", handler);
    }

    private CommentsHandler() {
        try {
            for (Element comment : StubServer.elements("comments/comments.xml", "comment")) {
                add(comment.getAttribute("post"), comment.getAttribute("author"), comment.getAttribute("date"), comment.getTextContent());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        if (StubServer.basicAuth(exchange) == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"iphone_feed\"");
            StubServer.send(exchange, 401, "text/plain", "authorization required");
            return;
        }
        Map<String, String> params = StubServer.params(exchange);
        if ("POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 200, "text/xml", post(params));
        } else if (params.containsKey("comments_post_id")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channel>\n");
            for (String[] comment : list(params.get("comments_post_id"))) {
                xml.append("<comment>\n<comment_content>").append(StubServer.xml(comment[2])).append("</comment_content>\n<author>")
                        .append(StubServer.xml(comment[0])).append("</author>\n<date>").append(comment[1]).append("</date>\n</comment>\n");
            }
            StubServer.send(exchange, 200, "text/xml", xml.append("</channel>\n").toString());
        } else {
            BrandsFeed.feed(exchange, params);
        }
    }

    /** Stores a posted comment, or answers the first thing wrong with it as the channel's error. */
    private String post(Map<String, String> form) {
        String error = null;
        String postId = form.get("comment_post_ID");
        String text = form.get("comment") == null ? "" : form.get("comment").trim();
        String name = form.get("name_author") == null ? "" : form.get("name_author").trim();
        String email = form.get("email") == null ? "" : form.get("email").trim();
        if (postId == null || !postId.matches("\\d+")) {
            error = "This post cannot take comments.";
        } else if (text.length() == 0) {
            error = "Please write a comment.";
        } else if (name.length() == 0) {
            error = "Please enter your name.";
        } else if (!email.matches(EMAIL)) {
            error = "Please enter a valid e-mail address.";
        } else {
            add(postId, name, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), text);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channel>\n"
                + (error == null ? "" : "<error>" + StubServer.xml(error) + "</error>\n") + "</channel>\n";
    }

    private synchronized void add(String postId, String author, String date, String text) {
        if (!comments.containsKey(postId)) {
            comments.put(postId, new ArrayList<String[]>());
        }
        comments.get(postId).add(new String[] { author, date, text });
    }

    private synchronized List<String[]> list(String postId) {
        return comments.containsKey(postId) ? new ArrayList<String[]>(comments.get(postId)) : new ArrayList<String[]>();
    }
}
