/*
 * Wraps RestClientV1 for callers that do not handle checked exceptions, and downloads one URL into
 * a file. Text loads are passed to RestClientV1 with its last two arguments null. Image downloads
 * build their own client from RestClientV1.getNewHttpClient, optionally with Basic credentials,
 * and report failure as false instead of throwing.
 */
package com.lorbetro.feeds;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;

import com.lorbetro.utils.Utils;

/**
 * The loaders' way to the feeds: no checked exceptions, a failure is a RuntimeException.
 */
@SuppressWarnings("deprecation")
public class RestClient {
  private final static String LOG_TAG = RestClient.class.getName();

  /** GET when nameValuePairs is null, else a form POST of them. */
  public static String loadHttpResourceString( String url, boolean reqBasicValidation, String username, String password, List<NameValuePair> nameValuePairs ) {
    try {
      // Only IOException is wrapped; an unchecked exception from RestClientV1 passes through
      // unchanged.
      return RestClientV1.loadHttpResourceString( url, reqBasicValidation, username, password, nameValuePairs, null, null );
    } catch ( IOException e ) {
      throw new RuntimeException( e );
    }
  }

  /** Downloads url into the file at path (its one caller passes no form); false when the server does not answer it with 200. */
  public static Boolean saveImageFromUrlToSdCard( String url, boolean reqBasicValidation, String username, String password, List<NameValuePair> nameValuePairs, String path ) {
    DefaultHttpClient httpclient = RestClientV1.getNewHttpClient();
    if ( reqBasicValidation ) {
      CredentialsProvider credProvider = new BasicCredentialsProvider();
      // AuthScope.ANY_HOST with ANY_PORT applies the username and password to whatever host and
      // port challenge this client.
      credProvider.setCredentials(
          new AuthScope( AuthScope.ANY_HOST, AuthScope.ANY_PORT ),
          new UsernamePasswordCredentials( username, password ) );
      httpclient.setCredentialsProvider( credProvider );
    }

    try {
      HttpResponse response = httpclient.execute( new HttpGet( url ) );
      HttpEntity entity = response.getEntity();
      // A 404, for example, logs the status line and returns false before the output file is
      // opened, so nothing is written to path.
      if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null ) {
        Log.e( LOG_TAG, "saveImageFromUrlToSdCard > Error Response: " + response.getStatusLine() );
        return false;
      }
      InputStream is = entity.getContent();
      OutputStream os = new FileOutputStream( new File( path ) );
      // The finally closes both streams even when copying fails; the IOException then reaches the
      // catch below and the method returns false.
      try {
        Utils.CopyStream( is, os );
      } finally {
        os.close();
        is.close();
      }
      return true;
    } catch ( IOException e ) {
      Log.e( LOG_TAG, "saveImageFromUrlToSdCard > Error: " + e.getMessage() );
      return false;
    }
  }
}
