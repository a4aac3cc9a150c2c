/*
 * Static HTTP and JSON helpers built on the Apache HttpClient. loadHttpResourceString sends a POST
 * when a body (an entity or form pairs) is given and a GET otherwise, can add basic credentials,
 * and returns the response body as text. Each call builds its own client through getNewHttpClient
 * and shuts that client's connection manager down when done. Failures are logged and rethrown to
 * the caller. The JSON helpers turn the returned text into a JSONObject or JSONArray.
 */
package com.lorbetro.feeds;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RestClientV1 {
  private final static String LOG_TAG = RestClient.class.getName();
  
  private static final int CONNECTION_TIMEOUT = 5000;
  private static final int READ_TIMEOUT = 8000;
  
  /**
   * username and password are used only when reqBasicValidation is true. Headers are set on
   * whichever request is built. Returns null when the response has no entity.
   */
  public static String loadHttpResourceString ( String url, boolean reqBasicValidation, String username, String password, List<NameValuePair> nameValuePairs, HttpEntity entity, Header[] headers ) 
      throws UnsupportedEncodingException, SocketTimeoutException, ClientProtocolException, IOException { 
    HttpGet httpGet = null;
    HttpPost httpPost = null;
    
    DefaultHttpClient httpclient = getNewHttpClient();
    
    HttpParams httpParameters = httpclient.getParams();
    // Allows 5 seconds to connect and 8 seconds between reads; running past either throws, and the
    // exception is rethrown below.
    HttpConnectionParams.setConnectionTimeout( httpParameters, CONNECTION_TIMEOUT );
    HttpConnectionParams.setSoTimeout( httpParameters, READ_TIMEOUT );
    
    // A raw entity takes precedence over form pairs when both are given.
    if ( entity != null || nameValuePairs != null ) {
      httpPost = new HttpPost( url );
      
      if( headers != null ) {
        httpPost.setHeaders( headers );
      }
      
      if ( entity != null ) {
        httpPost.setEntity( entity );
      } else if ( nameValuePairs != null ) {
        try {
          httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
        } catch ( UnsupportedEncodingException e ) {
          Log.e( LOG_TAG, "loadHttpResourceString > Error preparing Request: " + e.getMessage() );
          throw e;
        }
      }
    } else {
      httpGet = new HttpGet( url );
      
      if( headers != null ) {
        httpGet.setHeaders( headers );
      }
    }
    
    if ( reqBasicValidation ) {
      CredentialsProvider credProvider = new BasicCredentialsProvider();
      // The credentials are offered to any host and port that asks for authentication.
      credProvider.setCredentials(
          new AuthScope( AuthScope.ANY_HOST, AuthScope.ANY_PORT ), 
          new UsernamePasswordCredentials( username, password ) );
      httpclient.setCredentialsProvider( credProvider );
    }
    
    HttpResponse response;
    String responseString = null;
  
    try {
      // This test repeats the POST/GET choice made above, so exactly one of httpGet or httpPost is
      // non-null here.
      if( entity == null && nameValuePairs == null ) {
        response = httpclient.execute( httpGet  );
      } else {
        response = httpclient.execute( httpPost );
      }
      HttpEntity entityResponse = response.getEntity();
      
      if ( entityResponse != null ) {
        InputStream instream = entityResponse.getContent();
        
        // The stream is already closed inside convertStreamToString; the close after it is called
        // on a closed stream.
        responseString = convertStreamToString( instream );
        
        // Closing the input stream will trigger connection release
        instream.close();
      }
    } catch ( SocketTimeoutException e ) {
      Log.e( LOG_TAG, "loadHttpResourceString > Error Response Timeout: " + e.getMessage() );
      throw e;
    } catch ( ClientProtocolException e ) {
      Log.e( LOG_TAG, "loadHttpResourceString > Error Client Protocol Exception: " + e.getMessage() );
      throw e;
    } catch ( IOException e ) {
      Log.e( LOG_TAG, "loadHttpResourceString > Error Other IO: " + e.getMessage() );
      throw e;
    } finally {
      // each call has its own client: its connections are closed with it
      httpclient.getConnectionManager().shutdown();
    }
    
    return responseString; 
  }
  
  /**
   * Reads the body line by line with the platform default charset and ends every line with "\n".
   * For example, "a\r\nb" becomes "a\nb\n". The stream is closed even when reading fails.
   */
  private static String convertStreamToString( InputStream is ) throws IOException {
    BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
    StringBuilder sb = new StringBuilder();
  
    String line = null;
    try {
      while ( ( line = reader.readLine() ) != null ) {
        sb.append( line ).append( "\n" );
      }
    } catch ( IOException e ) {
      Log.e( LOG_TAG, "convertStreamToString > Error Reading Response: " + e.getMessage() );
      throw e;
    } finally {
      try {
          is.close();
      } catch ( IOException e ) {
          Log.e( LOG_TAG, "convertStreamToString > Error Closing Stream: " + e.getMessage() );
          throw e;
      }
    }
  
    return sb.toString();
  }
  
  /**
   * The empty object set first is always replaced or the exception is rethrown, so callers never
   * receive that empty object.
   */
  public static JSONObject jsonStringToJsonObject ( String jsonString ) throws JSONException {
    JSONObject responseObject = new JSONObject();
    
    try {
        responseObject = new JSONObject( jsonString );
    } catch ( JSONException e ) {
      Log.e( LOG_TAG, "jsonStringToJsonObject > Error Building JSON Object: " + e.getMessage() );
      throw e;
    }
    
    return responseObject;
  }
  
  /**
   * Returns the parsed array, or logs and rethrows when the text is not a JSON array.
   */
  public static JSONArray jsonStringToJsonArray ( String jsonString ) throws JSONException {
    JSONArray responseArray = null;
    
    try {
      responseArray = new JSONArray( jsonString );
    } catch ( JSONException e ) {
      Log.e( LOG_TAG, "jsonStringToJsonArray > Error Building JSON Array: " + e.getMessage() );
      throw e;
    }
    
    return responseArray;
  }
  
  /**
   * Builds a client with HTTP 1.1, UTF-8 content, port 80 for http and port 443 for https through
   * CustomSSLSocketFactory. If any step throws, a plain DefaultHttpClient with default settings is
   * returned instead.
   */
  public static DefaultHttpClient getNewHttpClient() {
    DefaultHttpClient client;

    try {
      KeyStore trustStore = KeyStore.getInstance( KeyStore.getDefaultType() );
      // Loading with null creates an empty key store, which is then handed to
      // CustomSSLSocketFactory.
      trustStore.load( null, null );

      SSLSocketFactory socketFactory = new CustomSSLSocketFactory( trustStore );
      socketFactory.setHostnameVerifier( SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER );

      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion( params, HttpVersion.HTTP_1_1 );
      HttpProtocolParams.setContentCharset( params, "UTF-8" );

      SchemeRegistry registry = new SchemeRegistry();
      registry.register( new Scheme("http", PlainSocketFactory.getSocketFactory(), 80 ) );
      registry.register( new Scheme("https", socketFactory, 443 ) );

      // The connection manager belongs to this one client; loadHttpResourceString shuts it down
      // after each request.
      ClientConnectionManager ccm = new ThreadSafeClientConnManager( params, registry );

      client = new DefaultHttpClient( ccm, params );
    } catch ( Exception e ) {
        client = new DefaultHttpClient();
    }

    return client;
  }
}
