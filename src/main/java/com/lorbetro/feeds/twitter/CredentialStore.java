/*
 * Contract for reading, writing and clearing a stored token array.
 */
package com.lorbetro.feeds.twitter;

public interface CredentialStore {

  void clearCredentials();

  String[] read();

  void write(String[] token);

}
