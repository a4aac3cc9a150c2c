/*
 * Lets the user pick a portrait and a landscape image for the live wallpaper. Tapping a preview
 * opens WallpaperImageBrowser for a result; the returned path is stored for that orientation and
 * shown downsized in its preview. OK copies each chosen file into that orientation's private app
 * file, then broadcasts a refresh action and closes.
 */
package com.lorbetro.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Choices live only in mChosenFiles until OK, and Cancel closes without copying anything.
 */
public class WallpaperSettings extends BetterActivity {

    protected final static String LOG_TAG = "Tokyo Fashion - WallpaperSettings";

    /** App files the live wallpaper draws, indexed by orientation: 0 portrait, 1 landscape. */
    public static String[] FILE_USE = { "wallpaper_portrait", "wallpaper_landscape" };

    /**
     * The order matches FILE_USE: index 0 is portrait and index 1 is landscape.
     */
    private final int[] mPreviewIds = { R.id.setting_portrait_preview, R.id.setting_landscape_preview };
    /**
     * A null entry means nothing was picked for that orientation, and OK skips it.
     */
    private String[] mChosenFiles = new String[2];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wallpaper_settings);

        // The request code is the orientation index, so the result lands on its own preview.
        for (int i = 0; i < mPreviewIds.length; i++) {
            // The anonymous listener can only capture a final copy of the loop index.
            final int orientation = i;
            findViewById(mPreviewIds[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivityForResult(new Intent(WallpaperSettings.this, WallpaperImageBrowser.class), orientation);
                }
            });
        }

        findViewById(R.id.setting_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < mChosenFiles.length; i++) {
                    if (mChosenFiles[i] != null) {
                        // For example, a picture chosen from the portrait preview (index 0) is
                        // copied to FILE_USE[0], "wallpaper_portrait".
                        copyToAppFile(mChosenFiles[i], FILE_USE[i]);
                    }
                }
                // The broadcast goes out even when nothing was chosen.
                sendBroadcast(new Intent("com.lorbetro.wallpaper.REFRESH"));
                finish();
            }
        });

        findViewById(R.id.setting_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled browser leaves any earlier choice for that orientation as it was.
        if (resultCode == Activity.RESULT_OK) {
            // The request code is the orientation index, 0 or 1, so it indexes both arrays
            // directly.
            mChosenFiles[requestCode] = data.getStringExtra("fileName");
            try {
                ((ImageView) findViewById(mPreviewIds[requestCode])).setImageBitmap(ImageHelper
                        .decodeAndDownsizeBitmapFromUri(new File(mChosenFiles[requestCode]),
                                CommonActions.getPixelsSizeForDip(this, 120)));
            } catch (IOException e) {
                // Only the preview fails here: the chosen path stays set and is still copied on
                // OK.
                Log.e(LOG_TAG, "onActivityResult > preview: " + e.getMessage());
            }
        }
    }

    private void copyToAppFile(String sourcePath, String appFileName) {
        // Both streams start null, so the finally block closes only the ones that were opened.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourcePath);
            // Opening with MODE_PRIVATE replaces any earlier file of this name.
            out = openFileOutput(appFileName, MODE_PRIVATE);
            byte[] buffer = new byte[8192];
            int read;
            // The loop ends when read returns -1 at the end of the source, and only the bytes
            // actually read are written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "copyToAppFile: " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "copyToAppFile > close: " + e.getMessage());
            }
        }
    }
}
