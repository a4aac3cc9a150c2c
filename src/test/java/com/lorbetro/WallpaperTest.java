/*
 * Robolectric tests of the wallpaper features. One group covers picking portrait and landscape
 * files through WallpaperSettings and WallpaperImageBrowser, which copies the choices into the
 * app's files on OK and broadcasts a refresh. Another checks how the wallpaper Service draws them,
 * and a third covers the wallpaper menu of SnapsGallery, which saves and sets snaps downloaded
 * from StubServer. Before each test, sdCard mounts external storage and creates
 * LorbeTro/Wallpapers. saved() puts solid-colour PNGs there, and pick() drives the
 * settings-browser round trip by hand, since Robolectric does not deliver results between
 * activities.
 */
package com.lorbetro;

import static com.lorbetro.Device.waitFor;
import static com.lorbetro.Device.frames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorbetro.screens.Main;
import com.lorbetro.screens.SnapsGallery;
import com.lorbetro.screens.WallpaperImageBrowser;
import com.lorbetro.screens.WallpaperSettings;
import com.lorbetro.shims.DeviceWallpaper;
import com.lorbetro.shims.WallpaperHost;
import com.lorbetro.stubs.StubServer;
import com.lorbetro.wallpaper.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics gives Bitmap real pixels, PNG encoding and decoding. The pixel checks and the
 * byte-for-byte file comparisons depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the folder saved() writes into. A test may point it at the cache folder instead.
	 */
	private File mWallpapers;

	@Before
	public void sdCard() throws Exception {
		StubServer.start();
		// Storage is marked as mounted so the app treats the SD card as present. One test switches
		// it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mWallpapers = new File(Environment.getExternalStorageDirectory(), "LorbeTro/Wallpapers");
		mWallpapers.mkdirs();
	}

	/** A saved wallpaper: a solid colour PNG in LorbeTro/Wallpapers. */
	private File saved(String name, int color, int width, int height) throws Exception {
		// The bitmap is filled with a single colour, so any pixel of a scaled copy shows that
		// colour.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(mWallpapers, name);
		OutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the file's bytes are exactly what a byte-for-byte copy must
		// reproduce.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Taps a preview of the settings and picks the named file in the browser it opens. */
	private void pick(WallpaperSettings settings, int previewId, String name) {
		settings.findViewById(previewId).performClick();
		// The preview opens the browser for a result. Its intent is taken here so that the result
		// can be fed back on the last line.
		Intent browse = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(WallpaperImageBrowser.class.getName(), browse.getComponent().getClassName());
		WallpaperImageBrowser browser = Robolectric.buildActivity(WallpaperImageBrowser.class, browse).setup().get();
		GridView grid = (GridView) browser.findViewById(R.id.gridViewThumbnailImages);
		// The position is the file's index in mWallpapers.list(). This relies on the browser's
		// grid listing files in that same order, and the position also serves as the item id.
		int position = Arrays.asList(mWallpapers.list()).indexOf(name);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// Picking an item must finish the browser at once.
		assertTrue(browser.isFinishing());
		shadowOf(settings).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	private byte[] appFile(int orientation) throws Exception {
		// Index 0 is the portrait choice and index 1 the landscape one, as the tests compare them
		// with the files picked for each.
		InputStream in = app.openFileInput(WallpaperSettings.FILE_USE[orientation]);
		// For a local file, available() gives the bytes left, so the whole copy is read into one
		// array.
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		in.close();
		return bytes;
	}

	private int refreshes() {
		int count = 0;
		// Every broadcast sent since the test began is counted, so the count grows across several
		// OKs within one test.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			count += "com.lorbetro.wallpaper.REFRESH".equals(sent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void settingsPickBothOrientationsThenOkWritesThemAndRefreshes() throws Exception {
		// The red image is tall (40×80) and the blue one wide (80×40), so each fits its own
		// orientation.
		File red = saved("red.png", Color.RED, 40, 80);
		File blue = saved("blue.png", Color.BLUE, 80, 40);
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		pick(settings, R.id.setting_portrait_preview, "red.png");
		pick(settings, R.id.setting_landscape_preview, "blue.png");
		assertNotNull(((ImageView) settings.findViewById(R.id.setting_portrait_preview)).getDrawable());
		assertNotNull(((ImageView) settings.findViewById(R.id.setting_landscape_preview)).getDrawable());
		// Picking alone writes nothing: the copy happens only on OK.
		assertFalse(new File(app.getFilesDir(), WallpaperSettings.FILE_USE[0]).exists());

		settings.findViewById(R.id.setting_ok).performClick();
		assertTrue(settings.isFinishing());
		// The app's files must be exact byte copies of the picked PNGs.
		assertArrayEquals(Files.readAllBytes(red.toPath()), appFile(0));
		assertArrayEquals(Files.readAllBytes(blue.toPath()), appFile(1));
		assertEquals(1, refreshes());

		// Cancel leaves the choices as they were.
		WallpaperSettings again = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		// A new pick followed by Cancel must leave the portrait file red and send no second
		// refresh.
		pick(again, R.id.setting_portrait_preview, "blue.png");
		again.findViewById(R.id.setting_cancel).performClick();
		assertTrue(again.isFinishing());
		assertArrayEquals(Files.readAllBytes(red.toPath()), appFile(0));
		assertEquals(1, refreshes());
	}

	@Test
	public void withoutSdCardTheChoiceComesFromTheCacheFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With no SD card, saved() writes into the cache folder, and the choice must still be
		// copied from there on OK.
		mWallpapers = app.getCacheDir();
		File red = saved("red.png", Color.RED, 40, 80);
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		pick(settings, R.id.setting_portrait_preview, "red.png");
		settings.findViewById(R.id.setting_ok).performClick();
		assertArrayEquals(Files.readAllBytes(red.toPath()), appFile(0));
	}

	@Test
	public void browserWithNoSavedImagesSaysSo() {
		WallpaperImageBrowser browser = Robolectric.buildActivity(WallpaperImageBrowser.class).setup().get();
		// With no saved files, the grid is gone and the text view explains why.
		assertEquals(android.view.View.GONE, browser.findViewById(R.id.gridViewThumbnailImages).getVisibility());
		android.widget.TextView noFiles = (android.widget.TextView) browser.findViewById(R.id.textViewBroswerNoFiles);
		assertTrue(noFiles.getText().toString(), noFiles.getText().toString().startsWith("No saved wallpapers yet."));
		// white on the browser's black
		assertEquals(Color.WHITE, noFiles.getCurrentTextColor());
	}

	@Test
	public void serviceDrawsInstructionsThenTheChosenFileOnRefresh() throws Exception {
		Service service = Robolectric.setupService(Service.class);
		// Both bitmaps are kept and read again after the refresh, so the test relies on them
		// receiving the service's later draws.
		Bitmap portrait = WallpaperHost.show(service, 480, 800).bitmap;
		Bitmap landscape = WallpaperHost.show(service, 800, 480).bitmap;
		// No choice yet: the instructions, white text on black.
		assertEquals(Color.BLACK, portrait.getPixel(2, 2));
		// countColor samples one pixel in four, so more than 100 white samples means roughly 400
		// white pixels of instruction text.
		assertTrue(countColor(portrait, Color.WHITE) > 100);

		saved("red.png", Color.RED, 40, 80);
		saved("blue.png", Color.BLUE, 80, 40);
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		pick(settings, R.id.setting_portrait_preview, "red.png");
		pick(settings, R.id.setting_landscape_preview, "blue.png");
		settings.findViewById(R.id.setting_ok).performClick();
		// Idling runs the refresh broadcast sent by OK, which makes the service draw again.
		shadowOf(Looper.getMainLooper()).idle();

		// Each orientation draws its own file, fitted and centred, with the logo in the corner.
		assertEquals(Color.RED, portrait.getPixel(240, 400));
		assertEquals(Color.BLUE, landscape.getPixel(400, 240));
		// The bottom-right corner pixel is white in both orientations: the logo.
		assertEquals(Color.WHITE, portrait.getPixel(479, 799));
		// A 40×80 image fitted to 480×800 scales by min(480/40, 800/80) = 10 to 400×800, centred
		// from x = 40. The left 40 columns above the bottom 40 rows must then hold no white, so no
		// instruction text remains there.
		assertEquals(0, countColor(Bitmap.createBitmap(portrait, 0, 0, 40, 760), Color.WHITE));
		assertEquals(Color.WHITE, landscape.getPixel(799, 479));

		// Each redraw reads the chosen file again and leaves no file open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			app.sendBroadcast(new Intent("com.lorbetro.wallpaper.REFRESH"));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A leak of one descriptor per redraw would add 20. The margin of 10 allows for
		// descriptors opened by unrelated work.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	// ---- the gallery's wallpaper menu

	/** From the main screen: the first snap of the list, on its gallery page. */
	private SnapsGallery openGallery() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The snaps list lives in the main screen's current tab activity.
		final ListView list = (ListView) ((TabActivity) main).getLocalActivityManager().getCurrentActivity().findViewById(R.id.listviewSnaps);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The test waits until the list has an adapter and has laid out at least one row,
				// so the click below has a target.
				return list.getAdapter() != null && list.getChildCount() > 0;
			}
		});
		((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		SnapsGallery snap = Robolectric.buildActivity(SnapsGallery.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ViewGroup preview = (ViewGroup) snap.findViewById(R.id.linearLayoutSnapsGalleryPreviewInner);
		((ViewGroup) preview.getChildAt(0)).getChildAt(0).performClick();
		frames(snap, 500);
		assertNotNull(snap.getEcoGallery());
		return snap;
	}

	/** Taps the wallpaper button and chooses the menu item with that label; the four labels differ. */
	private static void choose(SnapsGallery snap, int label) {
		snap.findViewById(R.id.imageButtonWallpaperActions).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		// The four labels must differ, so that indexOf on the next line finds exactly the wanted
		// item.
		assertEquals(4, new HashSet<CharSequence>(Arrays.asList(items)).size());
		shadowOf(menu).clickOnItem(Arrays.asList(items).indexOf(snap.getString(label)));
	}

	private static Callable<Boolean> dialogSays(final String message) {
		return new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns a missing message into "null", which never equals the
				// wanted text.
				return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
			}
		};
	}

	/** The colour of a snap image as the server holds it. */
	private static int served(String name) throws Exception {
		byte[] png = StubServer.data("snaps/" + name);
		// Pixel (0, 0) stands for the whole image, as the tests read it as the snap's colour.
		return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
	}

	/** The same colour, give or take the rounding of a resized image. */
	private static void assertNear(int expected, int actual) {
		// Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. For example,
		// 0xFF0000 against 0xFA0203 differs by 5, 2 and 3, all under 8, so it passes.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 8);
		}
	}

	private static Callable<Boolean> exists(final File file) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// length() is 0 for a missing file, so this is true only for a file that exists
				// and is not empty.
				return file.length() > 0;
			}
		};
	}

	@Test
	public void saveImageOnlyKeepsItInTheWallpapersFolder() throws Exception {
		SnapsGallery snap = openGallery();
		choose(snap, R.string.wallpaper_menu_save_image);
		waitFor(dialogSays("The image was saved to LorbeTro/Wallpapers."));
		Bitmap saved = BitmapFactory.decodeFile(new File(mWallpapers, "red.png").getPath());
		// The centre pixel of the saved file must match the served colour, within resizing error.
		assertNear(served("red.png"), saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
	}

	@Test
	public void saveAndSetDownloadsAtTheWallpaperSizeAndReturnsToTheSameImage() throws Exception {
		SnapsGallery snap = openGallery();
		// Moving forward selects the second snap, blue.png. The last assertions check that the
		// gallery returns to it.
		snap.findViewById(R.id.buttonGalleryBottomBarForwards).performClick();
		frames(snap, 300);
		int count = snap.getAdapter().getCount();
		choose(snap, R.string.wallpaper_menu_save_and_set_as_wallpaper);
		waitFor(dialogSays(snap.getString(R.string.wallpaper_progress_complete_description)));
		int width = WallpaperManager.getInstance(app).getDesiredMinimumWidth();
		// The saved file and the device wallpaper both take the width WallpaperManager asks for.
		assertEquals(width, BitmapFactory.decodeFile(new File(mWallpapers, "blue.png").getPath()).getWidth());
		assertEquals(width, DeviceWallpaper.wallpaper().getWidth());
		assertNear(served("blue.png"), DeviceWallpaper.wallpaper().getPixel(width / 2, 2));
		// The gallery keeps the same number of images and the same selection after the save.
		assertEquals(count, snap.getAdapter().getCount());
		assertEquals(1, snap.getEcoGallery().getSelectedItemPosition());
	}

	@Test
	public void saveAndBuildCustomOpensTheLiveWallpaperChooser() throws Exception {
		SnapsGallery snap = openGallery();
		choose(snap, R.string.wallpaper_menu_save_and_build_custom_live_wallpaper_advanced);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peekNextStartedActivity leaves the intent in place, so polling with it consumes
				// nothing.
				Intent next = shadowOf(app).peekNextStartedActivity();
				return next != null && WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER.equals(next.getAction());
			}
		});
		// The image is saved before the chooser is opened.
		assertTrue(exists(new File(mWallpapers, "red.png")).call());
	}

	@Test
	public void infoExplainsThenReopensTheMenu() throws Exception {
		SnapsGallery snap = openGallery();
		choose(snap, R.string.wallpaper_menu_info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(snap.getString(R.string.wallpaper_menu_info_details), shadowOf(info).getMessage().toString());
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The menu comes back through the main looper, so it is idled before the menu is looked
		// for again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void failedSaveAndSetGivesTheImagesBackAndRetryOffersTheMenuAgain() throws Exception {
		SnapsGallery snap = openGallery();
		snap.findViewById(R.id.buttonGalleryBottomBarForwards).performClick();
		frames(snap, 300);
		int count = snap.getAdapter().getCount();
		// Stopping the server makes the download fail.
		StubServer.stop();
		try {
			choose(snap, R.string.wallpaper_menu_save_and_set_as_wallpaper);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getLatestToast() != null;
				}
			});
		} finally {
			// The server is restarted in finally, so the tests that follow still have it even if
			// the wait fails.
			StubServer.start();
		}
		assertEquals(snap.getString(R.string.toast_action_error), ShadowToast.getTextOfLatestToast());
		// After a failure, the gallery must have the same images and the second one still
		// selected.
		assertEquals(count, snap.getAdapter().getCount());
		assertEquals(1, snap.getEcoGallery().getSelectedItemPosition());
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Retry", shadowOf(failed).getItems()[0].toString());
		assertEquals("Quit", shadowOf(failed).getItems()[1].toString());
		// Retry must bring back the wallpaper menu, identified by its title.
		shadowOf(failed).clickOnItem(0);
		assertEquals(snap.getString(R.string.wallpaper_menu_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private static int countColor(Bitmap bitmap, int color) {
		int count = 0;
		// Only every second row and column is read. The count is therefore about a quarter of the
		// matching pixels, which is why thresholds elsewhere are small.
		for (int y = 0; y < bitmap.getHeight(); y += 2) {
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				count += bitmap.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return count;
	}
}
