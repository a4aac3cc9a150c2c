/*
 * Keeps the favorites list in one static cache, loading it from a file the first time it is
 * needed. Toggling a message changes that cached list and then writes the whole list back to the
 * file. While loading, only the classes of a favorites list may be read from the file. If the file
 * cannot be read, it is renamed aside and the cache starts empty. An empty list is not written;
 * its file is deleted instead.
 */
package com.lorbetro.favorites;

import android.content.Context;
import android.os.Environment;

import com.lorbetro.feeds.general.Brand;
import com.lorbetro.feeds.general.Image;
import com.lorbetro.feeds.snaps.SnapsMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FavoritesHelper {
  /**
   * Filled once per process by getFavoriteMessageList and never reloaded from disk; every caller
   * shares and changes this same object.
   */
  private static FavoriteMessageList mFavoriteMessageList = null;
  
  // The classes that a favorites list is written with: the only ones read back from the shared file
  private static final List<String> FAVORITE_CLASSES = Arrays.asList( FavoriteMessageList.class.getName(), ArrayList.class.getName(),
      SnapsMessage.class.getName(), Date.class.getName(), Image.class.getName(), Brand.class.getName() );
  
  public static FavoriteMessageList getFavoriteMessageList ( Context context ) {
    if ( mFavoriteMessageList == null ) {
      File file = getFavoritesFile( context );
      try {
        FileInputStream fis = new FileInputStream( file );
        try {
          ObjectInputStream is = new ObjectInputStream( fis ) {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
              // resolveClass runs for each class description in the stream, so any class outside
              // the list stops the read with InvalidClassException, which the IOException branch
              // below catches.
              if ( !FAVORITE_CLASSES.contains( desc.getName() ) ) {
                throw new InvalidClassException( desc.getName(), "not part of a favorites list" );
              }
              return super.resolveClass( desc );
            }
          };
  
          mFavoriteMessageList = (FavoriteMessageList) is.readObject();
        
          is.close();
        } finally {
          fis.close();
        }
      } catch (StreamCorruptedException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (ClassCastException e) {
        // a file that holds something other than a favorites list
        e.printStackTrace();
      }
      // Still null after any caught failure, including a missing file (FileNotFoundException is an
      // IOException), or when the stream held a null object.
      if( mFavoriteMessageList == null ) {
        // A file that could not be read is set aside, so that the next save does not write over the favorites it holds
        if ( file.exists() ) {
          file.renameTo( new File( file.getPath() + ".unreadable" ) );
        }
        // Callers always get a non-null list, even after a failed load.
        mFavoriteMessageList = new FavoriteMessageList(); 
      }
    }
    return mFavoriteMessageList;
  }
  
  /**
   * Returns true only when the message was added and saved. Returns false when a message with the
   * same id was removed, or when the save failed; in that case an addition is taken back out of
   * the cached list.
   */
  public static boolean addOrRemoveSnapsFavorite ( Context context, SnapsMessage snapsMessage ) {
    boolean addingNewFav = true;
    
    FavoriteMessageList favoriteMessageList = getFavoriteMessageList( context );
    
    if( favoriteMessageList.getFavoriteMessages().size() > 0 ) {
      //Remove if exists
      for ( int i = 0; i < favoriteMessageList.getFavoriteMessages().size(); i++ ) {
        // Entries match by getId equality, not by object identity.
        if( favoriteMessageList.getFavoriteMessages().get( i ).getId().equals( snapsMessage.getId() ) ) {
          favoriteMessageList.getFavoriteMessages().remove( i );
          
          addingNewFav = false;
        }
      }
    }
    
    if( addingNewFav ) { 
      favoriteMessageList.getFavoriteMessages().add( snapsMessage );
    }
    
    // Saving an empty list deletes the file and reports false, so removing the last favorite still
    // returns false.
    if( !saveFavoritesFile( context, favoriteMessageList ) ) {
      if( addingNewFav ) {
        favoriteMessageList.getFavoriteMessages().remove( snapsMessage );
      }
      addingNewFav = false;
    }
    
    return addingNewFav;
  }
  
  private static boolean saveFavoritesFile( Context context, FavoriteMessageList favoriteMessageList ) {
    boolean saved = false;
    
    try {
      File favoritesFile = getFavoritesFile( context );

      // Only a non-empty list is serialized, and the whole list overwrites the file each time.
      if( favoriteMessageList.getFavoriteMessages().size() > 0 ) {
        FileOutputStream fos = new FileOutputStream( favoritesFile.getAbsolutePath() );
        try {
          ObjectOutputStream os = new ObjectOutputStream( fos );
          
          os.writeObject( favoriteMessageList );
          os.close();
        } finally {
          fos.close();
        }
        
        saved = true;
      } else {
        favoritesFile.delete();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return saved;
  }
  
  /**
   * Uses external storage when it is mounted and the app cache directory otherwise, so favorites
   * saved in one place are not found in the other. If a NullPointerException is thrown on the way,
   * null is returned.
   */
  private static File getFavoritesFile( Context context ) {
    File file = null;
    
    try {
      File favsDir = null;
      
      if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
        // We can read and write the media
        favsDir = new File( Environment.getExternalStorageDirectory(), "LorbeTro/Favorites" );
      } else {
        favsDir = context.getCacheDir();
      }
    
      if ( !favsDir.exists() ) {
          favsDir.mkdirs();
      }
      
      // The file name is the same in either directory, although the content is Java-serialized
      // objects.
      file =  new File( favsDir, "TfFavorites.xml" );
    } catch (NullPointerException e) {
      
    }
    
    return file;
  }
}
