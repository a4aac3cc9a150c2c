// Stand-in for the Google image loader library: downloads an image URL off the main thread and sets it on an ImageView.
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ImageLoader {

	private static final String LOG_TAG = "ImageLoader";

	/**
	 * Callbacks run on the main thread once the bound image is set or has failed.
	 */
	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, LOG_TAG);
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
	/**
	 * The URL each view was bound to last; a result for an older binding of a reused view is dropped.
	 */
	private static final Map<ImageView, String> BINDINGS = new WeakHashMap<ImageView, String>();

	public ImageLoader() {
	}

	/**
	 * This stub downloads again on every call and returns nothing. The library's bind instead
	 * keeps a bitmap cache and returns a BindResult that says whether the image was set at once.
	 */
	public void bind(final ImageView view, final String url, final Callback callback) {
		synchronized (BINDINGS) {
			BINDINGS.put(view, url);
		}
		EXECUTOR.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					bitmap = download(url);
				} catch (Throwable t) {
					Log.e(LOG_TAG, "bind > " + url + " > " + t);
					error = t;
				}
				final Bitmap finalBitmap = bitmap;
				final Throwable finalError = error;
				MAIN_HANDLER.post(new Runnable() {
					public void run() {
						synchronized (BINDINGS) {
							String bound = BINDINGS.get(view);
							if (!BINDINGS.containsKey(view) || (bound == null ? url != null : !bound.equals(url))) {
								return;
							}
							BINDINGS.remove(view);
						}
						if (finalBitmap != null) {
							view.setImageBitmap(finalBitmap);
							if (callback != null) {
								callback.onImageLoaded(view, url);
							}
						} else if (callback != null) {
							callback.onImageError(view, url, finalError);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					throw new IOException("Not an image: " + url);
				}
				return bitmap;
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
