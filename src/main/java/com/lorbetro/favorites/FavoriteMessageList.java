/*
 * Serializable holder for the favorite SnapsMessage list; the getter creates an empty list on
 * first use, so it never returns null, even after null was passed to the setter.
 */
package com.lorbetro.favorites;

import com.lorbetro.feeds.snaps.SnapsMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class FavoriteMessageList implements Serializable {
  private static final long serialVersionUID = 1413414522854608763L;
  
  /**
   * Stays null until the getter or setter runs; the getter then replaces null with a new empty
   * list.
   */
  private ArrayList<SnapsMessage> mFavoriteMessageArrayList = null;
  
  public ArrayList<SnapsMessage> getFavoriteMessages() {
    if ( mFavoriteMessageArrayList == null ) {
      mFavoriteMessageArrayList = new ArrayList<SnapsMessage>();
    }
    return mFavoriteMessageArrayList;
  }
  
  public void setFavoriteMessages ( ArrayList<SnapsMessage> favoriteMessageArrayList ) {
    mFavoriteMessageArrayList = favoriteMessageArrayList;
  }
}
