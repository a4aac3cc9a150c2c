// Stand-in for the Graph API behind the Facebook SDK stand-in: sign-in tokens (oauth/access_token) and the feeds, the page's from data/facebook/page_feed.xml plus what was posted.
package com.lorbetro.stubs;

import static com.lorbetro.stubs.StubServer.number;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Element;

public final class GraphFeed implements HttpHandler {

    private static final String PAGE_ID = "90924711751";
    private static final String USER_ID = "100000000000001";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Access token to the permissions granted with it. */
    private static final Map<String, Set<String>> TOKENS = new HashMap<String, Set<String>>();
    /** Posts made while the server runs: {id, owner id, created_time, message, link}. */
    private static final List<String[]> POSTED = new ArrayList<String[]>();

    public static void install() {
        StubServer.route("graph.facebook.com", "/", new GraphFeed());
    }

    /** The permissions of a token the sign-in issued, or null for any other token. */
    public static synchronized Set<String> permissions(String accessToken) {
        return TOKENS.get(accessToken);
    }

    /** Adds a post to a feed ("me" is the signed-in user's); returns its id. */
    public static synchronized String addPost(String owner, String message, String link) {
        String ownerId = owner.equals("me") ? USER_ID : owner;
        String id = ownerId + "_" + (5000 + POSTED.size());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        POSTED.add(new String[] { id, ownerId, format.format(new Date()), message, link });
        return id;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StubServer.params(exchange);
        if (path.equals("/oauth/access_token")) {
            grant(exchange, params);
            return;
        }
        Set<String> permissions = permissions(params.get("access_token"));
        String[] parts = path.substring(1).split("/");
        if (permissions == null) {
            StubServer.send(exchange, 400, "application/json", error(190, "Invalid OAuth access token."));
        } else if (parts.length != 2 || !parts[1].equals("feed") || !(parts[0].equals("me") || parts[0].equals(PAGE_ID))) {
            StubServer.send(exchange, 404, "application/json", error(803, "Unknown path components: " + path));
        } else if ("POST".equals(exchange.getRequestMethod()) && parts[0].equals("me")) {
            String message = params.get("message");
            if (!permissions.contains("publish_actions")) {
                StubServer.send(exchange, 403, "application/json", error(200, "The user hasn't authorized the application to perform this action"));
            } else if (message == null || message.trim().length() == 0) {
                StubServer.send(exchange, 400, "application/json", error(100, "Missing message or attachment"));
            } else {
                String link = params.get("link");
                StubServer.send(exchange, 200, "application/json",
                        "{\"id\":" + TwitterTimeline.json(addPost("me", message, link == null ? "" : link)) + "}");
            }
        } else if ("GET".equals(exchange.getRequestMethod())) {
            List<String[]> posts = posts(parts[0].equals("me") ? USER_ID : PAGE_ID);
            int limit = Math.max(number(params.get("limit"), 25), 1);
            // The reply carries only data, with no paging object or next link, unlike the Graph
            // API; here a larger limit is the only way to reach older posts.
            StringBuilder json = new StringBuilder("{\"data\":[");
            for (int i = 0; i < Math.min(limit, posts.size()); i++) {
                String[] post = posts.get(i);
                json.append(i == 0 ? "" : ",").append("{\"id\":").append(TwitterTimeline.json(post[0]))
                        .append(",\"from\":{\"id\":\"").append(post[1]).append("\"},\"created_time\":")
                        .append(TwitterTimeline.json(post[2])).append(",\"message\":").append(TwitterTimeline.json(post[3]));
                if (post[4].length() > 0) {
                    json.append(",\"link\":").append(TwitterTimeline.json(post[4]));
                }
                json.append('}');
            }
            StubServer.send(exchange, 200, "application/json", json.append("]}").toString());
        } else {
            StubServer.send(exchange, 400, "application/json", error(100, "Unsupported method"));
        }
    }

    /** Signing in is not rebuilt: any request gets a token at once; one with a known token extends its permissions. */
    private static synchronized void grant(HttpExchange exchange, Map<String, String> params) throws IOException {
        Set<String> permissions = new LinkedHashSet<String>();
        String old = params.get("access_token");
        if (old != null) {
            if (TOKENS.get(old) == null) {
                StubServer.send(exchange, 400, "application/json", error(190, "Invalid OAuth access token."));
                return;
            }
            permissions = TOKENS.get(old);
        }
        String scope = params.get("scope");
        if (scope != null && scope.length() > 0) {
            permissions.addAll(Arrays.asList(scope.split(",")));
        }
        String token = old;
        if (token == null) {
            byte[] bytes = new byte[24];
            RANDOM.nextBytes(bytes);
            token = "EAA" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            TOKENS.put(token, permissions);
        }
        StubServer.send(exchange, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
    }

    /** A feed's posts, newest first. */
    private static synchronized List<String[]> posts(String ownerId) throws IOException {
        List<String[]> posts = new ArrayList<String[]>();
        for (String[] post : POSTED) {
            if (post[1].equals(ownerId)) {
                posts.add(0, post);
            }
        }
        if (ownerId.equals(PAGE_ID)) {
            for (Element post : StubServer.elements("facebook/page_feed.xml", "post")) {
                posts.add(new String[] { PAGE_ID + "_" + post.getAttribute("id"), PAGE_ID,
                        post.getAttribute("created_time"), post.getTextContent().trim(), post.getAttribute("link") });
            }
        }
        Collections.sort(posts, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return b[2].compareTo(a[2]);
            }
        });
        return posts;
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"message\":" + TwitterTimeline.json(message) + ",\"type\":\"OAuthException\",\"code\":" + code + "}}";
    }
}
