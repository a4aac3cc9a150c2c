package com.lorbetro.feeds;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS sockets for RestClientV1. The trust store it is handed is an empty one, so the sockets
 * trust what the platform's default trust managers trust (the system's store, or the one that
 * javax.net.ssl.trustStore names).
 */
@SuppressWarnings("deprecation")
public class CustomSSLSocketFactory extends SSLSocketFactory {
  private final SSLContext mSslContext;

  public CustomSSLSocketFactory( KeyStore truststore ) 
      throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
    super( truststore );

    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
    trustManagerFactory.init( (KeyStore) null );
    mSslContext = SSLContext.getInstance( "TLS" );
    mSslContext.init( null, trustManagerFactory.getTrustManagers(), null );
  }

  @Override
  public Socket createSocket( Socket socket, String host, int port, boolean autoClose ) throws IOException, UnknownHostException {
    return mSslContext.getSocketFactory().createSocket( socket, host, port, autoClose );
  }

  @Override
  public Socket createSocket() throws IOException {
    return mSslContext.getSocketFactory().createSocket();
  }
}
