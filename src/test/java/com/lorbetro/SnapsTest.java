/*
 * Robolectric tests for the app's Snaps screens and the code under them. They cover the paged list
 * of snap pairs, its load-error dialog, the snap preview and its favourite star, the image gallery
 * and thumbnail grid, the list's image loader and its worker thread, the HTTP client's timeout and
 * the XML parser of the snaps feed. Most tests start at the main screen, whose first tab is the
 * Snaps list. Taps that start a snap are followed by building the SnapsGallery from the started
 * intent. The main screen is kept in a static field, so that after each test it can be destroyed
 * before the stub server is started again. Native graphics mode makes drawables really draw, which
 * the star's colour check depends on.
 */
package com.lorbetro;

import static com.lorbetro.Device.waitFor;
import static com.lorbetro.Device.frames;
import static com.lorbetro.Device.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorbetro.favorites.FavoritesHelper;
import com.lorbetro.feeds.RestClient;
import com.lorbetro.feeds.snaps.SnapsListImageLoader;
import com.lorbetro.feeds.snaps.SnapsMessage;
import com.lorbetro.feeds.snaps.SnapsMessageListParser;
import com.lorbetro.feeds.snaps.SnapsMessagesList;
import com.lorbetro.gallery.GalleryImageAdapter.GalleryListImageItem;
import com.lorbetro.gallery.GalleryImageAdapter.GalleryViewHolder;
import com.lorbetro.screens.Main;
import com.lorbetro.screens.SnapsGallery;
import com.lorbetro.screens.SnapsNew;
import com.lorbetro.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapsTest {

	/** The main screen that a test started; its list would go on asking for pages after the test. */
	private static ActivityController<Main> sMain;

	/**
	 * Starting the stub server before each test also serves the test that stops it; the server is
	 * started again after each test so that the next one does not depend on this order.
	 */
	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	@After
	public void closeAppAndStartServerAgain() throws Exception {
		if (sMain != null) {
			sMain.pause().stop().destroy();
			sMain = null;
		}
		StubServer.start();
	}

	/** Starts the app's main screen; its first tab is the Snaps list. */
	private static SnapsNew openSnaps() throws Exception {
		// setup() runs the whole create, start and resume sequence, so the tab's activity exists
		// when it is read.
		sMain = Robolectric.buildActivity(Main.class).setup();
		Main main = sMain.get();
		assertEquals(0, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		return (SnapsNew) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/** The frame of a snap in the list: row, then 0 (left) or 1 (right). */
	private static View frame(ListView list, int row, int column) {
		// ListView children are only the rows on screen, so the row's adapter position is turned
		// into a child index; for example row 5 with first visible 3 is child 2.
		int first = list.getFirstVisiblePosition();
		// Each row's child 0 holds the two snap frames side by side, left at 0 and right at 1.
		return ((ViewGroup) ((ViewGroup) list.getChildAt(row - first)).getChildAt(0)).getChildAt(column);
	}

	/** Taps the list's first snap and starts the screen that the tap asks for. */
	private static SnapsGallery openFirstSnap() throws Exception {
		ListView list = (ListView) openSnaps().findViewById(R.id.listviewSnaps);
		// Five rows means the first page of the list has loaded.
		waitFor(rows(list, 5));
		frame(list, 0, 0).performClick();
		// A frame tap only asks for the SnapsGallery; Robolectric records the intent and the test
		// builds the screen itself.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SnapsGallery.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SnapsGallery.class, next).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the gallery page by tapping the preview's image. */
	private static ViewFlipper openGallery(SnapsGallery snap) {
		ViewGroup preview = (ViewGroup) snap.findViewById(R.id.linearLayoutSnapsGalleryPreviewInner);
		((ViewGroup) preview.getChildAt(0)).getChildAt(0).performClick();
		// Lets the flip animation run for 500 ms so that the flipper has settled on its second
		// child.
		frames(snap, 500);
		ViewFlipper flipper = (ViewFlipper) snap.findViewById(R.id.viewFlipperSnapsGalleryPreview);
		assertEquals(1, flipper.getDisplayedChild());
		return flipper;
	}

	@Test
	public void listLoadsPageByPageAndOpensSnap() throws Exception {
		ListView list = (ListView) openSnaps().findViewById(R.id.listviewSnaps);
		waitFor(rows(list, 5));
		assertEquals("Mika in layered knits", ((SnapsMessage) frame(list, 0, 0).getTag()).getName());

		// Selecting row 4, the first page's last row, makes the list load the next page, which
		// brings it to seven rows.
		list.setSelection(4);
		waitFor(rows(list, 7));
		list.setSelection(6);
		// Lets the scroll to row 6 settle so that rows 5 and 6 have views to read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Taro in a cropped blazer", ((SnapsMessage) frame(list, 5, 0).getTag()).getName());
		// each page's last row holds one snap: nothing shows beside it
		assertEquals(View.INVISIBLE, frame(list, 4, 1).getVisibility());
		assertEquals(View.INVISIBLE, frame(list, 6, 1).getVisibility());
		assertEquals(View.VISIBLE, frame(list, 5, 1).getVisibility());

		frame(list, 5, 1).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SnapsGallery.class.getName(), next.getComponent().getClassName());
		// The gallery intent carries the tapped snap as the parcelable extra snapsMessage.
		assertEquals("Emi in a puffer scarf", ((SnapsMessage) next.getParcelableExtra("snapsMessage")).getName());
	}

	@Test
	public void noPageIsAskedForPastThePageCount() throws Exception {
		SnapsNew snaps = openSnaps();
		final ListView list = (ListView) snaps.findViewById(R.id.listviewSnaps);
		waitFor(rows(list, 5));
		list.setSelection(4);
		waitFor(rows(list, 7));
		list.setSelection(6);
		// Gives the list about twenty idle passes of 100 ms each, with real time between them for
		// background loads, to ask for a page past the last one if it would.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals(7, list.getAdapter().getCount());
		// The loader's page counter stays at 2, so no third page was asked for once the page count
		// was reached.
		assertEquals(2, (int) ReflectionHelpers.getField(snaps.getSnapsListLoader(), "mApiPageNumber"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void loadErrorOffersRetryAndQuit() throws Exception {
		// With the server stopped, the first page cannot load and the list shows its error dialog.
		StubServer.stop();
		final ListView list = (ListView) openSnaps().findViewById(R.id.listviewSnaps);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Retry", shadowOf(dialog).getItems()[0].toString());
		assertEquals("Quit", shadowOf(dialog).getItems()[1].toString());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: problem loading Snaps"));
		// No page has loaded, so the list has not been given an adapter.
		assertNull(list.getAdapter());

		StubServer.start();
		// Item 0 is Retry; with the server back, the first page loads into the same list.
		shadowOf(dialog).clickOnItem(0);
		waitFor(rows(list, 5));
	}

	@Test
	public void previewShowsTheSnapAndBackReturns6969() throws Exception {
		SnapsGallery snap = openFirstSnap();
		// The preview's second child holds, in order, the image count, the title block, the brand
		// block and the comments heading.
		ViewGroup details = (ViewGroup) ((ViewGroup) snap.findViewById(R.id.linearLayoutSnapsGalleryPreviewInner)).getChildAt(1);
		assertEquals("3 images", ((TextView) details.getChildAt(0)).getText().toString());
		ViewGroup title = (ViewGroup) details.getChildAt(1);
		assertEquals("Mika in layered knits", ((TextView) title.getChildAt(0)).getText().toString());
		assertEquals("Harajuku, Tokyo, Mon 14 Dec 2026", ((TextView) title.getChildAt(1)).getText().toString());
		ViewGroup brandRow = (ViewGroup) ((ViewGroup) details.getChildAt(2)).getChildAt(1);
		assertEquals("Neon Kitsune", ((Button) brandRow.getChildAt(0)).getText().toString());
		// Each brand button gets a view id, which here is 11 for the first brand.
		assertEquals(11, brandRow.getChildAt(0).getId());
		assertEquals("Mori Lane", ((Button) brandRow.getChildAt(1)).getText().toString());
		assertEquals("Comments:", ((TextView) ((ViewGroup) details.getChildAt(3)).getChildAt(0)).getText().toString());

		snap.findViewById(R.id.buttonSnapsGalleryPreviewTitleBarBack).performClick();
		assertTrue(snap.isFinishing());
		// Back finishes the gallery with result code 6969.
		assertEquals(6969, shadowOf(snap).getResultCode());
	}

	/** The star's colour at its centre, as drawn. */
	private static int star(SnapsGallery snap) {
		ImageView star = (ImageView) snap.findViewById(R.id.imageViewFavorites);
		// Draws the star's drawable into a 40 by 40 bitmap, since the ImageView itself holds no
		// pixels to read.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		star.getDrawable().setBounds(0, 0, 40, 40);
		star.getDrawable().draw(new Canvas(bitmap));
		// Reads one pixel near the centre and masks off the alpha byte, so only the RGB value is
		// compared.
		return bitmap.getPixel(20, 22) & 0xFFFFFF;
	}

	@Test
	public void favouriteStarIsKeptOnDisk() throws Exception {
		SnapsGallery snap = openFirstSnap();
		// 0xE6E1D8 is the colour of an unset star and 0xF2B01E that of a set one, as the clicks
		// below show.
		assertEquals(0xE6E1D8, star(snap));
		snap.findViewById(R.id.imageViewFavorites).performClick();
		assertEquals(0xF2B01E, star(snap));
		Intent intent = snap.getIntent();
		snap.finish();

		// Forget the list in memory, so that the reopened snap reads it from disk.
		ReflectionHelpers.setStaticField(FavoritesHelper.class, "mFavoriteMessageList", null);
		// The same intent reopens the same snap.
		SnapsGallery again = Robolectric.buildActivity(SnapsGallery.class, intent).setup().get();
		assertEquals(0xF2B01E, star(again));
		assertEquals("Mika in layered knits", ((SnapsMessage) FavoritesHelper.getFavoriteMessageList(again).getFavoriteMessages().get(0)).getName());

		again.findViewById(R.id.imageViewFavorites).performClick();
		assertEquals(0xE6E1D8, star(again));
		// Clearing the list in memory again shows that the unset star was also written to disk,
		// which leaves it empty.
		ReflectionHelpers.setStaticField(FavoritesHelper.class, "mFavoriteMessageList", null);
		assertEquals(0, FavoritesHelper.getFavoriteMessageList(again).getFavoriteMessages().size());
	}

	@Test
	public void aFileThatIsNoFavouritesListIsSetAsideNotReadOrOverwritten() throws Exception {
		// The favourites file's path comes from the helper's private method, so the test writes
		// exactly where the helper reads.
		File file = ReflectionHelpers.callStaticMethod(FavoritesHelper.class, "getFavoritesFile",
				ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
		// an object of a class that no favourites list holds, and one of a class that it does
		for (Object other : new Object[] { new HashMap<String, String>(), new ArrayList<String>() }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(other);
			out.close();
			Files.write(file.toPath(), bytes.toByteArray());
			// Clears the list in memory so that opening the snap reads the file just written.
			ReflectionHelpers.setStaticField(FavoritesHelper.class, "mFavoriteMessageList", null);

			SnapsGallery snap = openFirstSnap();
			// A file that is not read as a favourites list counts as no favourites, so the star
			// starts unset.
			assertEquals(0xE6E1D8, star(snap));
			snap.findViewById(R.id.imageViewFavorites).performClick();
			assertEquals(0xF2B01E, star(snap));
			// Setting the star writes a new list; the old file's bytes must first be kept
			// unchanged at the path with .unreadable added.
			assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(new File(file.getPath() + ".unreadable").toPath()));
			// Unsets the star again so that the next pass starts from a snap that is no favourite.
			snap.findViewById(R.id.imageViewFavorites).performClick();
		}
	}

	@Test
	public void galleryStepsThroughTheImages() throws Exception {
		final SnapsGallery snap = openFirstSnap();
		openGallery(snap);
		assertEquals("1 of 3", text(snap, R.id.textViewGalleryTitleText));
		assertEquals("Mika, Harajuku", text(snap, R.id.textViewGalleryItemDescription));
		// Back is disabled on image 1 of 3 and forwards on image 3 of 3.
		assertFalse(snap.findViewById(R.id.buttonGalleryBottomBarBack).isEnabled());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Stepping is tried only after the first image has loaded into the selected view's
				// zoom view.
				View selected = snap.getEcoGallery().getSelectedView();
				return selected != null && ((GalleryViewHolder) selected.getTag()).mZoomView.getImage() != null;
			}
		});

		snap.findViewById(R.id.buttonGalleryBottomBarForwards).performClick();
		// Lets the gallery's move to the next image run before its title is read.
		frames(snap, 300);
		assertEquals("2 of 3", text(snap, R.id.textViewGalleryTitleText));
		assertEquals("Front view", text(snap, R.id.textViewGalleryItemDescription));
		snap.findViewById(R.id.buttonGalleryBottomBarForwards).performClick();
		frames(snap, 300);
		assertEquals("3 of 3", text(snap, R.id.textViewGalleryTitleText));
		assertEquals("Back view", text(snap, R.id.textViewGalleryItemDescription));
		assertFalse(snap.findViewById(R.id.buttonGalleryBottomBarForwards).isEnabled());
		snap.findViewById(R.id.buttonGalleryBottomBarBack).performClick();
		frames(snap, 300);
		assertEquals("2 of 3", text(snap, R.id.textViewGalleryTitleText));
	}

	@Test
	public void aDownloadCutShortLeavesNoFileInTheDiskCache() throws Exception {
		// Port 0 lets the system choose a free port; the thread answers one request.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket client = server.accept();
					client.getInputStream().read(new byte[4096]);
					// Chunked encoding announces a chunk of 0x400, which is 1024 bytes, but sends
					// only three before closing, so the body is cut short.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes("US-ASCII"));
					client.close();
				} catch (IOException e) {
				}
			}
		}.start();
		SnapsGallery snap = openFirstSnap();
		openGallery(snap);
		String url = "http://localhost:" + server.getLocalPort() + "/cut.png";
		// getBitmap returns null for the cut-short download instead of a broken bitmap.
		assertNull(ReflectionHelpers.callInstanceMethod(snap.getAdapter().mImageLoader, "getBitmap",
				ReflectionHelpers.ClassParameter.from(String.class, url), ReflectionHelpers.ClassParameter.from(boolean.class, false)));
		File cacheDir = ReflectionHelpers.getField(snap.getAdapter().mImageLoader, "mCacheDir");
		// The disk cache names a file by the URL's hashCode, so this file must not exist after the
		// failed download.
		assertFalse(new File(cacheDir, String.valueOf(url.hashCode())).exists());
		server.close();
	}

	@Test
	public void aServerThatNeverAnswersFailsTheLoadInsteadOfHangingIt() throws Exception {
		// The socket is bound but never accepted, so a connection can be made and no answer ever
		// comes.
		final ServerSocket server = new ServerSocket(0);
		final Throwable[] failure = new Throwable[1];
		Thread load = new Thread() {
			public void run() {
				try {
					RestClient.loadHttpResourceString("http://localhost:" + server.getLocalPort() + "/iphone_feed/", true, "u", "p", null);
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		// As a daemon, a load that hangs cannot keep the test JVM alive; join waits at most 30
		// seconds.
		load.setDaemon(true);
		load.start();
		load.join(30000);
		server.close();
		// The load must fail with an exception caused by SocketTimeoutException; a null failure
		// means it returned or was still waiting after 30 seconds.
		assertTrue(String.valueOf(failure[0]), failure[0] != null && failure[0].getCause() instanceof SocketTimeoutException);
	}

	/** The Snaps list, loaded, and the loader of its images. */
	private static SnapsListImageLoader listImageLoader() throws Exception {
		SnapsNew snaps = openSnaps();
		waitFor(rows((ListView) snaps.findViewById(R.id.listviewSnaps), 5));
		return snaps.getSnapsListLoader().getSnapsAdapter().getSnapsListImageLoader();
	}

	@Test
	public void listLoaderShowsAHighResolutionImageInItsView() throws Exception {
		SnapsListImageLoader loader = listImageLoader();
		final ImageView view = new ImageView(sMain.get());
		String url = "http://streetstyle.example/images/snaps/red.png";
		// The view is tagged with the same URL that the loader is given for it.
		view.setTag(url);
		loader.displayHighResolutionImage(url, view, 200);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getDrawable() != null;
			}
		});
	}

	@Test
	public void listLoaderStoppedWhilePausedEndsItsThread() throws Exception {
		final SnapsListImageLoader loader = listImageLoader();
		final Thread worker = ReflectionHelpers.getField(loader, "photoLoaderThread");
		final String url = "http://streetstyle.example/images/snaps/teal.png";
		// Reaches the loader's private worker thread and request stack through reflection.
		final Stack<?> queue = ReflectionHelpers.getField(ReflectionHelpers.getField(loader, "photosQueue"), "photosToLoad");
		// the list's own images loaded: the worker waits for requests
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return queue.isEmpty() && worker.getState() == Thread.State.WAITING;
			}
		});
		loader.pauseThread();
		loader.loadAndCacheImageOnly(url, 100, false);
		// once that request is cached the worker waits as paused
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loader.getBitmapFromMemCache(url) != null && worker.getState() == Thread.State.WAITING;
			}
		});
		loader.stopThread();
		// stopThread must end a paused worker; join gives it five seconds.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void thumbnailPickSelectsThatImageAndBackStepsOut() throws Exception {
		SnapsGallery snap = openFirstSnap();
		ViewFlipper flipper = openGallery(snap);
		snap.findViewById(R.id.buttonGalleryTitleBarViewAll).performClick();
		frames(snap, 500);
		// View all flips to the third child, the thumbnail grid.
		assertEquals(2, flipper.getDisplayedChild());
		GridView grid = (GridView) snap.findViewById(R.id.gridViewThumbnailImages);
		assertEquals(4, grid.getNumColumns());
		assertEquals(3, grid.getAdapter().getCount());

		// Taps the third thumbnail, at position 2; that image opens in the gallery.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		frames(snap, 500);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("3 of 3", text(snap, R.id.textViewGalleryTitleText));
		GalleryListImageItem picked = snap.getAdapter().getListGalleryListImageItems().get(2);
		// A picked image is switched to its high-resolution URL, which names the source image in a
		// src parameter.
		assertTrue(picked.getIsHighResolutionImage());
		assertTrue(picked.getImageUrl().contains("src=http://streetstyle.example/images/snaps/purple.png&w="));

		// Back steps from the gallery to the preview, and only then finishes the screen.
		snap.onBackPressed();
		frames(snap, 500);
		assertEquals(0, flipper.getDisplayedChild());
		snap.onBackPressed();
		assertTrue(snap.isFinishing());
	}

	/**
	 * A feed post template: $ becomes the post number in its id and name, and the alt and location
	 * elements are left empty to test their defaults.
	 */
	private static final String POST = "<post><id>$</id><url_post>u</url_post><date>2026-12-14 09:30:00 +0900</date><name>n$</name>"
			+ "<image>i</image><image2>i2</image2><image_big>b</image_big><alt>a</alt>"
			+ "<images><image><src>s</src><src_big>sb</src_big><alt/></image></images>"
			+ "<brands><brand><id>11</id><name>Neon Kitsune</name></brand></brands><location/></post>";

	@Test
	public void parserPairsPostsAndFillsEmptyOptionalFields() {
		SnapsMessagesList list = SnapsMessageListParser.parse("<snaps><meta><page_count>4</page_count></meta>"
				+ POST.replace("$", "1") + POST.replace("$", "2") + POST.replace("$", "3") + "</snaps>");
		// Three posts fill two pairs; the second pair has no second snap.
		assertEquals(4, list.getPageCount());
		assertEquals(2, list.getSnapsMessagePairs().size());
		assertEquals("n3", list.getSnapsMessagePairs().get(1).mSnapsMessageOne.getName());
		assertNull(list.getSnapsMessagePairs().get(1).mSnapsMessageTwo);
		SnapsMessage first = list.getSnapsMessages().get(0);
		// An empty alt becomes "None", and an empty location becomes "Location Unknown".
		assertEquals("None", first.getImages().get(0).getAlt());
		assertEquals("sb", first.getImages().get(0).getSrcBig());
		// A brand's name is read back through getCategory.
		assertEquals("Neon Kitsune", first.getBrands().get(0).getCategory());
		assertEquals("Location Unknown", first.getLocation());

		// line breaks between the images and between the brands make none of either
		String indented = POST.replace("<image><src>", "\n\t<image><src>").replace("</image></images>", "</image>\n</images>")
				.replace("<brand>", "\n\t<brand>").replace("</brand></brands>", "</brand>\n</brands>");
		// Whitespace text between the image elements and between the brand elements must not be
		// parsed as extra items.
		SnapsMessage one = SnapsMessageListParser.parse("<snaps><meta><page_count>1</page_count></meta>" + indented.replace("$", "1") + "</snaps>")
				.getSnapsMessages().get(0);
		assertEquals(1, one.getImages().size());
		assertEquals(1, one.getBrands().size());
	}

	@Test
	public void parserRejectsEmptyRequiredFieldAndBrokenXml() {
		// One post has an empty name, which is required; the other string is XML that is never
		// closed.
		for (String xml : new String[] { "<snaps><meta/>" + POST.replace("<name>n$</name>", "<name/>") + "</snaps>", "<snaps><post>" }) {
			try {
				// Each of these must throw a RuntimeException; returning a list fails the test.
				SnapsMessageListParser.parse(xml);
				fail("parsed: " + xml);
			} catch (RuntimeException expected) {
			}
		}
	}
}
