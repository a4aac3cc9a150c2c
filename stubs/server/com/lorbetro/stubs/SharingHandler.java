// Stand-in for the sharing servers: Twitter's OAuth 1.0a sign-in and statuses/update, and the bit.ly shortener with its short links.
package com.lorbetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SharingHandler implements HttpHandler {

    private static final String CONSUMER_KEY = "TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "TWITTER_CONSUMER_SECRET";
    private static final String SCREEN_NAME = "LorbeTro";
    private static final String BITLY_HOST = "bit.ly";
    private static final String BITLY_ACCESS_TOKEN = "BITLY_ACCESS_TOKEN";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Request token to {secret, callback, verifier (null until the user authorises it)}. */
    private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
    /** Access token to its secret. */
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    /** Long URLs by short code (base 36 of 1296 + index), and their codes. */
    private final List<String> shortLinks = new ArrayList<String>();
    private final Map<String, String> shortCodes = new HashMap<String, String>();

    public static void install() {
        SharingHandler handler = new SharingHandler();
        StubServer.route("api.twitter.com", "/oauth/", handler);
        StubServer.route("api.twitter.com", "/1.1/statuses/update.json", handler);
        StubServer.route("api-ssl.bitly.com", "/v3/shorten", handler);
        StubServer.route(BITLY_HOST, "/", handler);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        if (host.equals(BITLY_HOST)) {
            redirect(exchange, path.substring(1));
        } else if (path.equals("/v3/shorten")) {
            shorten(exchange);
        } else if (path.equals("/oauth/request_token")) {
            requestToken(exchange);
        } else if (path.equals("/oauth/authorize")) {
            authorize(exchange);
        } else if (path.equals("/oauth/access_token")) {
            accessToken(exchange);
        } else if (path.equals("/1.1/statuses/update.json")) {
            statusUpdate(exchange);
        } else {
            StubServer.send(exchange, 404, "text/plain", "no such page: " + path);
        }
    }

    /** format=txt: the short link alone; the same long URL keeps its link. */
    private void shorten(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        String longUrl = params.get("longUrl");
        if (!BITLY_ACCESS_TOKEN.equals(params.get("access_token"))) {
            StubServer.send(exchange, 500, "text/plain", "INVALID_ACCESS_TOKEN");
        } else if (longUrl == null || !longUrl.matches("(?i)https?://[^/\\s]+\\S*")) {
            StubServer.send(exchange, 500, "text/plain", "INVALID_URI");
        } else {
            String code = shortCodes.get(longUrl);
            if (code == null) {
                code = Integer.toString(1296 + shortLinks.size(), 36);
                shortLinks.add(longUrl);
                shortCodes.put(longUrl, code);
            }
            // The format parameter is ignored and the bare link is always sent as text, unlike
            // bit.ly's v3 API, which answers in JSON unless format=txt is asked for.
            StubServer.send(exchange, 200, "text/plain", "http://" + BITLY_HOST + "/" + code + "\n");
        }
    }

    private void redirect(HttpExchange exchange, String code) throws IOException {
        int index = code.matches("[0-9a-z]{1,6}") ? Integer.parseInt(code, 36) - 1296 : -1;
        if (index < 0 || index >= shortLinks.size()) {
            StubServer.send(exchange, 404, "text/plain", "no such link");
        } else {
            exchange.getResponseHeaders().set("Location", shortLinks.get(index));
            StubServer.send(exchange, 301, "text/plain", "");
        }
    }

    private void requestToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = checkSignature(exchange, null);
        if (oauth == null || oauth.get("oauth_callback") == null) {
            StubServer.send(exchange, 401, "text/plain", "Failed to validate oauth signature and token");
            return;
        }
        String token = newToken();
        String secret = newToken();
        requestTokens.put(token, new String[] { secret, oauth.get("oauth_callback"), null });
        StubServer.send(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    /** The user's sign-in is not rebuilt: the page grants at once and sends the browser back to the app. */
    private void authorize(HttpExchange exchange) throws IOException {
        String token = StubServer.params(exchange).get("oauth_token");
        String[] request = token == null ? null : requestTokens.get(token);
        if (request == null) {
            StubServer.send(exchange, 404, "text/html", "<html><body>This page is no longer valid.</body></html>");
            return;
        }
        request[2] = newToken();
        exchange.getResponseHeaders().set("Location", request[1] + (request[1].contains("?") ? "&" : "?")
                + "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(request[2]));
        StubServer.send(exchange, 302, "text/html", "<html><body>Back to the application...</body></html>");
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = checkSignature(exchange, requestTokens);
        String[] request = oauth == null ? null : requestTokens.get(oauth.get("oauth_token"));
        if (request == null || request[2] == null || !request[2].equals(oauth.get("oauth_verifier"))) {
            StubServer.send(exchange, 401, "text/plain", "Invalid request token or verifier");
            return;
        }
        requestTokens.remove(oauth.get("oauth_token"));
        String token = "1296-" + newToken();
        String secret = newToken();
        accessTokens.put(token, secret);
        // The reply has no user_id, unlike Twitter's access_token reply, which gives user_id
        // beside screen_name.
        StubServer.send(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + secret + "&screen_name=" + SCREEN_NAME);
    }

    private void statusUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        Map<String, String> oauth = checkSignature(exchange, params, accessTokens);
        String status = params.get("status");
        if (oauth == null) {
            StubServer.send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (!"POST".equals(exchange.getRequestMethod()) || status == null || status.trim().length() == 0
                || status.codePointCount(0, status.length()) > 280) {
            // Length is counted here in plain code points up to 280, unlike Twitter, which weighs
            // some characters double and counts every link at a fixed shortened length.
            StubServer.send(exchange, 403, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing or too long status.\"}]}");
        } else {
            // A status equal to an earlier one is accepted here, unlike Twitter, which refuses
            // duplicate statuses.
            TwitterTimeline.addTweet(status);
            // Only the text comes back, unlike Twitter, which returns the whole Tweet object with
            // its id, time and user.
            StubServer.send(exchange, 200, "application/json", "{\"text\":" + TwitterTimeline.json(status) + "}");
        }
    }

    private Map<String, String> checkSignature(HttpExchange exchange, Map<String, ?> tokens) throws IOException {
        return checkSignature(exchange, StubServer.params(exchange), tokens);
    }

    /**
     * The Authorization header's oauth_* parameters when its HMAC-SHA1 signature is right for the app's consumer
     * pair and the secret that tokens holds for its oauth_token (no token when tokens is null), else null.
     */
    private Map<String, String> checkSignature(HttpExchange exchange, Map<String, String> params, Map<String, ?> tokens)
            throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> oauth = new HashMap<String, String>();
        for (String part : header.substring(6).split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2) {
                oauth.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1].replaceAll("^\"|\"$", ""), "UTF-8"));
            }
        }
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        Object tokenEntry = tokens == null ? "" : tokens.get(String.valueOf(oauth.get("oauth_token")));
        // oauth_timestamp and oauth_nonce are never checked here, so old or repeated signed
        // requests pass, unlike Twitter, which rejects timestamps too far from its clock.
        if (signature == null || tokenEntry == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
                || !CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) {
            return null;
        }
        String tokenSecret = tokenEntry instanceof String[] ? ((String[]) tokenEntry)[0] : (String) tokenEntry;
        Map<String, String> all = new HashMap<String, String>(params);
        all.putAll(oauth);
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
        }
        Collections.sort(pairs);
        String scheme = exchange instanceof HttpsExchange ? "https" : "http";
        String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase().replaceFirst(scheme.equals("https") ? ":443$" : ":80$", "");
        String base = exchange.getRequestMethod() + "&" + encode(scheme + "://" + host + exchange.getRequestURI().getRawPath())
                + "&" + encode(String.join("&", pairs));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            String key = encode(CONSUMER_SECRET) + "&" + encode(tokenSecret);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(signature) ? oauth : null;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String newToken() {
        byte[] bytes = new byte[15];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** OAuth's percent-encoding (RFC 3986). */
    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
