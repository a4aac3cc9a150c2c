package com.lorbetro.feeds.bitly;

import com.lorbetro.feeds.RestClientV1;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class BitlyConnector {
    @SuppressWarnings("unused")
    public static final String LOG_TAG = BitlyConnector.class.getName();

    // format=txt answers the short link alone, as plain text.
    public static final String BITLY_SHORTEN_URL =
        "https://api-ssl.bitly.com/v3/shorten?access_token=BITLY_ACCESS_TOKEN&format=txt&longUrl=";

    /**
     * Returns the short link for longUrl; throws when the shortener cannot be reached or refuses
     * the link.
     */
    public static String bitlyShortenUrl(String longUrl) throws IOException {
        HttpGet get = new HttpGet(BITLY_SHORTEN_URL + URLEncoder.encode(longUrl, "UTF-8"));
        HttpResponse response = RestClientV1.getNewHttpClient().execute(get);
        String body = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("bitly shorten answered " + body);
        }
        return body;
    }
}
