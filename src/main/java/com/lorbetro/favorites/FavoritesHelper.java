package com.lorbetro.favorites;

import android.content.Context;
import android.os.Environment;

import com.lorbetro.feeds.snaps.SnapsMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class FavoritesHelper {
  private static FavoriteMessageList mFavoriteMessageList = null;
  
  public static FavoriteMessageList getFavoriteMessageList ( Context context ) {
    if ( mFavoriteMessageList == null ) {
      try {
        File file = getFavoritesFile( context );
        FileInputStream fis = new FileInputStream( file );
        ObjectInputStream is = new ObjectInputStream( fis );
  
        mFavoriteMessageList = (FavoriteMessageList) is.readObject();
        
        is.close();
      } catch (StreamCorruptedException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
      if( mFavoriteMessageList == null ) {
        mFavoriteMessageList = new FavoriteMessageList(); 
      }
    }
    return mFavoriteMessageList;
  }
  
  public static boolean addOrRemoveSnapsFavorite ( Context context, SnapsMessage snapsMessage ) {
    boolean addingNewFav = true;
    
    FavoriteMessageList favoriteMessageList = getFavoriteMessageList( context );
    
    if( favoriteMessageList.getFavoriteMessages().size() > 0 ) {
      //Remove if exists
      for ( int i = 0; i < favoriteMessageList.getFavoriteMessages().size(); i++ ) {
        if( favoriteMessageList.getFavoriteMessages().get( i ).getId().equals( snapsMessage.getId() ) ) {
          favoriteMessageList.getFavoriteMessages().remove( i );
          
          addingNewFav = false;
        }
      }
    }
    
    if( addingNewFav ) { 
      favoriteMessageList.getFavoriteMessages().add( snapsMessage );
    }
    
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

      if( favoriteMessageList.getFavoriteMessages().size() > 0 ) {
        FileOutputStream fos = new FileOutputStream( favoritesFile.getAbsolutePath() );
        ObjectOutputStream os = new ObjectOutputStream( fos );
          
        os.writeObject( favoriteMessageList );
        os.close();
        
        saved = true;
      } else {
        favoritesFile.delete();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return saved;
  }
  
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
      
      file =  new File( favsDir, "TfFavorites.xml" );
    } catch (NullPointerException e) {
      
    }
    
    return file;
  }
}
