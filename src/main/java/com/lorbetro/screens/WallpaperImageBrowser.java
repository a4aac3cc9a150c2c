/*
 * Shows the image files of the wallpaper folder as a thumbnail grid and returns the full path of
 * the tapped file to the calling activity. The folder is LorbeTro/Wallpapers on mounted external
 * storage, or the app cache directory otherwise, and it is created when missing. File names are
 * turned into paths once, and that same array feeds both the adapter and the click listener, so a
 * grid position maps straight to its file. With no files, the grid is hidden and a message is
 * shown in its place.
 */
package com.lorbetro.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.gallery.ThumbnailGalleryImageAdapter;
import com.lorbetro.utils.CommonActions;

import java.io.File;

public class WallpaperImageBrowser extends BetterActivity {

    private GridView mGridViewThumbnailImages;
    private TextView mTextViewBrowserNoFiles;
    private ThumbnailGalleryImageAdapter mThumbnailAdapter;
    private Resources mResources;
    private boolean mIsTablet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsTablet = CommonActions.getIsTablet();

        setContentView(R.layout.wallpaper_image_browser);

        mResources = getApplicationContext().getResources();

        setupThumbnailGallery();
    }

    private void setupThumbnailGallery() {
        File cacheDirectory;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDirectory = new File(Environment.getExternalStorageDirectory(),
                    "LorbeTro/Wallpapers");
        } else {
            cacheDirectory = this.getCacheDir();
        }

        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }

        // File.list returns null when the path is not a readable directory, for example if mkdirs
        // failed; the loop below and the later check both treat null like an empty folder.
        String[] imageUrls = cacheDirectory.list();

        for (int i = 0; imageUrls != null && i < imageUrls.length; i++) {
            // Turns each file name into a full path in the listed folder, e.g. "a.jpg" becomes the
            // external storage root plus "/LorbeTro/Wallpapers/a.jpg".
            imageUrls[i] = cacheDirectory.toString() + '/'
                    + imageUrls[i];
        }

        // A final reference to the same array, so the anonymous click listener can capture it and
        // its positions match the adapter's.
        final String[] imageUrlsReturn = imageUrls;

        mGridViewThumbnailImages = (GridView) findViewById(R.id.gridViewThumbnailImages);
        mTextViewBrowserNoFiles = (TextView) findViewById(R.id.textViewBroswerNoFiles);

        int styleTextViewBrowserNoFiles = 0;
        if (mIsTablet) {
            styleTextViewBrowserNoFiles = R.style.text_white_small_3_tablet;
        } else {
            styleTextViewBrowserNoFiles = R.style.text_white_small_3;
        }
        mTextViewBrowserNoFiles.setTextAppearance(this, styleTextViewBrowserNoFiles);

        // Set after the text appearance so this size, in scaled pixels, overrides the size from
        // the style.
        int textSize = 0;
        if (mIsTablet) {
            textSize = 25;
        } else {
            textSize = 15;
        }
        mTextViewBrowserNoFiles.setTextSize(textSize);

        if (imageUrls != null && imageUrls.length > 0) {
            mGridViewThumbnailImages.setVisibility(View.VISIBLE);
            mTextViewBrowserNoFiles.setVisibility(View.GONE);

            // Portrait gets 2 columns and any other orientation gets 4. The thumbnail size divides
            // the display width by the same count: a 480 pixel wide portrait display gives 240
            // pixel thumbnails.
            int numOfGridCols = 0;
            int thumbnailSize = 0;

            if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                numOfGridCols = 2;
            } else {
                numOfGridCols = 4;
            }

            Display display = getWindowManager().getDefaultDisplay();
            if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                thumbnailSize = display.getWidth() / 2;
            } else {
                thumbnailSize = display.getWidth() / 4;
            }

            mGridViewThumbnailImages.setClipToPadding(true);
            mGridViewThumbnailImages.setNumColumns(numOfGridCols);

            mThumbnailAdapter = new ThumbnailGalleryImageAdapter(WallpaperImageBrowser.this,
                    imageUrls);
            // The column count and thumbnail size are handed to the adapter before it is attached
            // to the grid.
            mThumbnailAdapter.mNumOfGridCols = numOfGridCols;
            mThumbnailAdapter.mImageResizedScale = thumbnailSize;
            mGridViewThumbnailImages.setAdapter(mThumbnailAdapter);

            mGridViewThumbnailImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Returns RESULT_OK with the tapped file's full path in the fileName extra, then
                // closes the browser.
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("fileName", imageUrlsReturn[position]);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
        } else {
            mGridViewThumbnailImages.setVisibility(View.GONE);
            mTextViewBrowserNoFiles.setText(Html.fromHtml(mResources
                    .getString(R.string.live_wallpaper_broswer_no_files)));
            mTextViewBrowserNoFiles.setVisibility(View.VISIBLE);
        }
    }
}
