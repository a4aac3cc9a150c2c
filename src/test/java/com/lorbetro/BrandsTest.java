/*
 * Robolectric tests of the brand screens, run against StubServer. They cover the Brands tab inside
 * Main, BrandsPopup opened for a brand id or a search, the brand button in SnapsGallery, retry
 * after a failed load, and the brand parsers on partial or malformed XML. Screens load
 * asynchronously, so each check first waits through Device.waitFor for a condition, such as a
 * layout gaining children or a title showing some text. Buttons, snap frames and article rows are
 * found by the numeric view ids that the tests expect the screens to assign.
 */
package com.lorbetro;

import static com.lorbetro.Device.alertOf;
import static com.lorbetro.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorbetro.feeds.RestClient;
import com.lorbetro.feeds.brands.BrandDetailsMessage;
import com.lorbetro.feeds.brands.BrandDetailsParser;
import com.lorbetro.feeds.brands.PopularBrandParser;
import com.lorbetro.feeds.snaps.SnapsMessage;
import com.lorbetro.feeds.snaps.SnapsMessageListParser;
import com.lorbetro.screens.BrandsPopup;
import com.lorbetro.screens.Main;
import com.lorbetro.screens.SnapsGallery;
import com.lorbetro.stubs.StubServer;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric runs the activities on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandsTest {

	/**
	 * The server is started before each test and again after it, so a test that stops it, such as
	 * retryAfterFailedLoad, leaves it running for the next test.
	 */
	@Before
	@After
	public void startServer() throws Exception {
		StubServer.start();
	}

	/** The main screen on its Brands tab; returns the Brands screen. */
	private static Activity openBrands() {
		// setup() takes Main through create, start and resume, so the tabs and their child
		// activities exist.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// The returned screen is the tab's child activity, not Main.
		return ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	private static Callable<Boolean> hasChildren(final Activity activity, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// waitFor polls this until it holds; it stays false while the layout is empty.
				return ((LinearLayout) activity.findViewById(id)).getChildCount() > 0;
			}
		};
	}

	private static Callable<Boolean> shows(final TextView view, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getText().toString().equals(text);
			}
		};
	}

	/** The next activity that this one (or a tab child of it) started. */
	private static Intent nextStarted(final Activity activity) throws Exception {
		// A one-element array lets the anonymous Callable hand the intent back out.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent from the shadow's queue, so each call
				// sees a later start.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** The brand page of BrandsPopup started with these extras, once loaded. */
	private static Activity popup(Intent intent) throws Exception {
		Activity popup = Robolectric.buildActivity(BrandsPopup.class, intent).setup().get();
		// The popup counts as loaded once its details layout has children.
		waitFor(hasChildren(popup, R.id.linearLayoutBrandDetailsInner));
		return popup;
	}

	@Test
	public void listsPopularBrandsSizedByCount() throws Exception {
		Activity brands = openBrands();
		waitFor(hasChildren(brands, R.id.linearLayoutPopularBrands));
		LinearLayout firstRow = (LinearLayout) ((LinearLayout) brands.findViewById(R.id.linearLayoutPopularBrands)).getChildAt(0);
		Button most = (Button) firstRow.getChildAt(0);
		// The test expects view 17 to be the brand with the fewest entries, shown in smaller text
		// than the first button of the first row.
		Button fewest = (Button) brands.findViewById(17);
		assertEquals("Koenji Thread", most.getText().toString());
		assertEquals("Tin Soldier", fewest.getText().toString());
		assertTrue(most.getTextSize() > fewest.getTextSize());
	}

	@Test
	public void brandPageOpensSnapAndArticle() throws Exception {
		Activity brands = openBrands();
		waitFor(hasChildren(brands, R.id.linearLayoutPopularBrands));
		// Clicking view 11 is expected to open that brand's page inside the same tab screen.
		brands.findViewById(11).performClick();
		waitFor(shows((TextView) brands.findViewById(R.id.textViewBrandDetailsTitleText), "Neon Kitsune"));

		brands.findViewById(4112).performClick();
		// The start is looked for on the parent Main, where the test expects the tab child's
		// startActivity to land.
		Intent gallery = nextStarted(brands.getParent());
		assertEquals(SnapsGallery.class.getName(), gallery.getComponent().getClassName());
		SnapsMessage snap = gallery.getParcelableExtra("snapsMessage");
		assertEquals("112", snap.getId());
		assertEquals(0, snap.getActiveLinks());

		// The content flipper belongs to Main's layout, not to the Brands child, so it is looked
		// up through the parent.
		ViewFlipper content = (ViewFlipper) brands.getParent().findViewById(R.id.viewFlipperContent);
		brands.findViewById(31001).performClick();
		waitFor(shows((TextView) content.findViewById(R.id.textViewPostDetailsTitleText), brands.getString(R.string.brand_articles_title)));
		// back leaves the article for the brand's page
		brands.onBackPressed();
		// Back returns Main's flipper to child 0, the tab host, while the Brands flipper still
		// shows the brand page as child 1.
		assertEquals(0, content.getDisplayedChild());
		assertEquals(1, ((ViewFlipper) brands.findViewById(R.id.viewFlipperPopularBrands)).getDisplayedChild());
		brands.findViewById(R.id.buttonBrandDetailsTitleBarBack).performClick();
		// The title-bar back button takes the Brands flipper from the brand page back to the list
		// at child 0.
		assertEquals(0, ((ViewFlipper) brands.findViewById(R.id.viewFlipperPopularBrands)).getDisplayedChild());
	}

	/** How many rows the snap frames of a brand page take. */
	private static int snapRows(Activity screen) {
		LinearLayout inner = (LinearLayout) screen.findViewById(R.id.linearLayoutBrandDetailsInner);
		int rows = 0;
		for (int i = 0; i < inner.getChildCount(); i++) {
			// The class is compared exactly, so LinearLayout subclasses and other row types are
			// not counted as snap rows.
			rows += inner.getChildAt(i).getClass() == LinearLayout.class ? 1 : 0;
		}
		return rows;
	}

	@Test
	@Config(qualifiers = "w200dp-xhdpi")
	public void fiveSnapsWrapOnANarrowDenseScreen() throws Exception {
		Activity brands = openBrands();
		waitFor(hasChildren(brands, R.id.linearLayoutPopularBrands));
		brands.findViewById(12).performClick();
		waitFor(shows((TextView) brands.findViewById(R.id.textViewBrandDetailsTitleText), "Koenji Thread"));
		assertEquals(2, snapRows(brands));
		// The popup for brand id 14 is expected to wrap its snaps into the same two rows.
		assertEquals(2, snapRows(popup(new Intent().putExtra("id", "14"))));
	}

	@Test
	public void articleLoadsIntoItsOwnPageAfterABrandPopupWasOpened() throws Exception {
		Activity brands = openBrands();
		waitFor(hasChildren(brands, R.id.linearLayoutPopularBrands));
		// The test opens a popup first, then checks that the tab's article still loads into Main's
		// flipper.
		popup(new Intent().putExtra("id", "14"));
		brands.findViewById(11).performClick();
		waitFor(shows((TextView) brands.findViewById(R.id.textViewBrandDetailsTitleText), "Neon Kitsune"));
		ViewFlipper content = (ViewFlipper) brands.getParent().findViewById(R.id.viewFlipperContent);
		brands.findViewById(31001).performClick();
		waitFor(shows((TextView) content.findViewById(R.id.textViewPostDetailsTitleText), brands.getString(R.string.brand_articles_title)));
		// The shadow keeps the last string passed to loadData, which is the article HTML.
		String html = shadowOf((WebView) content.findViewById(R.id.webviewPostDetails)).getLastLoadData().data;
		assertTrue(html, html.contains("<h3>Layered knits take over Harajuku</h3>"));
	}

	@Test
	public void snapBrandButtonOpensBrandPopup() throws Exception {
		// The stub server answers this feed URL; the first parsed message supplies the snap for
		// the gallery.
		String feed = RestClient.loadHttpResourceString("http://feed-host.example/iphone_feed/?articleType=StreetSnaps&id=112", true, "u", "p", null);
		SnapsMessage snap = (SnapsMessage) SnapsMessageListParser.parse(feed).getSnapsMessages().get(0);
		// The cast picks the Parcelable overload of putExtra.
		Activity gallery = Robolectric.buildActivity(SnapsGallery.class, new Intent().putExtra("snapsMessage", (android.os.Parcelable) snap)).setup().get();
		// The test expects view 14 in the gallery to start BrandsPopup for the snap's brand.
		gallery.findViewById(14).performClick();
		Intent intent = nextStarted(gallery);
		assertEquals(BrandsPopup.class.getName(), intent.getComponent().getClassName());
		Activity popup = popup(intent);
		assertEquals("Mori Lane", ((TextView) popup.findViewById(R.id.textViewBrandDetailsTitleText)).getText().toString());
		assertTrue(popup.findViewById(4112) != null);
		// a brand without articles ends with its snaps: no article rows
		LinearLayout inner = (LinearLayout) popup.findViewById(R.id.linearLayoutBrandDetailsInner);
		// The test treats article rows as RelativeLayouts, so a page without articles must not end
		// with one.
		assertFalse(inner.getChildAt(inner.getChildCount() - 1) instanceof RelativeLayout);
	}

	@Test
	public void searchShowsMatchesOrNoResults() throws Exception {
		// The single-argument URLEncoder.encode turns "pastel denim" into "pastel+denim", and the
		// popup's title is expected to show it decoded.
		Intent search = new Intent().putExtra("isSearch", true).putExtra("searchString", URLEncoder.encode("pastel denim"));
		Activity found = popup(search);
		assertEquals("pastel denim", ((TextView) found.findViewById(R.id.textViewBrandDetailsTitleText)).getText().toString());
		assertTrue(found.findViewById(4111) != null);
		assertTrue(found.findViewById(31002) != null);
		assertNull(found.findViewById(4112));

		// "zebra" needs no encoding and matches nothing in the stub.
		Activity none = popup(new Intent().putExtra("isSearch", true).putExtra("searchString", "zebra"));
		LinearLayout inner = (LinearLayout) none.findViewById(R.id.linearLayoutBrandDetailsInner);
		// When nothing matches, the no-results text is the only child.
		assertEquals(1, inner.getChildCount());
		assertEquals(none.getString(R.string.search_no_results), ((TextView) inner.getChildAt(0)).getText().toString());
	}

	@Test
	public void retryAfterFailedLoad() throws Exception {
		// Stopping the server first makes the initial load fail, so an alert appears.
		StubServer.stop();
		Activity brands = openBrands();
		AlertDialog failed = alertOf(brands);
		StubServer.start();
		// The test expects item 0 of the failure dialog to retry the load.
		shadowOf(failed).clickOnItem(0);
		waitFor(hasChildren(brands, R.id.linearLayoutPopularBrands));
	}

	@Test
	public void parserEdges() throws Exception {
		String post = "<post><id>7</id><image>i</image><post_title>t</post_title><post_excerpt>e</post_excerpt></post>";
		BrandDetailsMessage noArticles = BrandDetailsParser.parse("<channel><brand_name>B</brand_name><category_street_snaps>" + post
				+ "</category_street_snaps></channel>", "1");
		// A page with only street snaps parses with no article category at all.
		assertEquals("7", noArticles.getCategoryStreetSnapsMessage().getBrandDetailsPostMessages().get(0).getId());
		assertNull(noArticles.getCategoryOtherMessage());
		// Without brand_name the name is null, and both posts appear under category_other.
		BrandDetailsMessage noSnaps = BrandDetailsParser.parse("<channel><category_other>" + post + post + "</category_other></channel>", "b");
		assertNull(noSnaps.getCategoryStreetSnapsMessage());
		assertNull(noSnaps.getBrandName());
		assertEquals(2, noSnaps.getCategoryOtherMessage().getBrandDetailsPostMessages().size());
		// Both malformed XML and a null answer must throw a RuntimeException from each parser.
		for (String bad : new String[] { "<channel><brand>", null }) {
			try {
				PopularBrandParser.parse(bad);
				fail("a popular brands answer that is no XML must fail");
			} catch (RuntimeException expected) {
			}
			try {
				BrandDetailsParser.parse(bad, "1");
				fail("a brand page that is no XML must fail");
			} catch (RuntimeException expected) {
			}
		}
	}
}
