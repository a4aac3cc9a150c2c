/*
 * Robolectric tests for the News tab: article lists with load more, post details in a view
 * flipper, reload, retry after failed loads, and the news XML parser. openNews starts Main,
 * selects tab 1 and keeps Main in mMain. The news screen is itself a tab activity, so
 * current(current(mMain)) reaches the article screen inside it. Lists start as one row per post
 * plus a trailing Load more button, and waitFor(childCount) runs the main looper until the stub
 * server's answer has filled them. The parser is reached by reflection, and its
 * InvocationTargetException is unwrapped so tests catch the parser's own exception.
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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorbetro.feeds.news.NewsMessage;
import com.lorbetro.feeds.news.NewsMessagesList;
import com.lorbetro.screens.Main;
import com.lorbetro.screens.NewsFeaturedArticles;
import com.lorbetro.screens.NewsOtherStuffArticles;
import com.lorbetro.stubs.StubServer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Set by openNews. Tests read Main's content flipper from it and reach the nested tab
	 * activities through it.
	 */
	private Main mMain;

	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	/** Starts the app's main screen and selects its News tab; returns the news screen's tab host. */
	private TabHost openNews() throws Exception {
		mMain = Robolectric.buildActivity(Main.class).setup().get();
		((TabHost) mMain.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		return (TabHost) current(mMain).findViewById(android.R.id.tabhost);
	}

	private static Activity current(Activity tabs) {
		return ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity();
	}

	private static LinearLayout list(Activity articles) {
		return (LinearLayout) articles.findViewById(R.id.linearLayoutNewsSummary);
	}

	private static Callable<Boolean> childCount(final LinearLayout layout, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return layout.getChildCount() == count;
			}
		};
	}

	private static String title(LinearLayout list, int row) {
		// Each post row is a RelativeLayout whose child 1 is the title TextView.
		return ((TextView) ((RelativeLayout) list.getChildAt(row)).getChildAt(1)).getText().toString();
	}

	@Test
	public void listsEachTabWithLoadMore() throws Exception {
		TabHost tabs = openNews();
		Activity featured = current(current(mMain));
		assertTrue(featured instanceof NewsFeaturedArticles);
		final LinearLayout list = list(featured);
		// The first page gives 7 children: six post rows and the Load more button at index 6.
		// After the button is tapped, the layout has 8 children, and child 7 is a post row.
		waitFor(childCount(list, 7));
		assertEquals("Layered knits take over Harajuku", title(list, 0));
		Button loadMore = (Button) list.getChildAt(6);
		assertEquals("Load more", loadMore.getText().toString());
		loadMore.performClick();
		waitFor(childCount(list, 8));
		assertEquals("How to wear wide trousers", title(list, 7));

		int white = mMain.getResources().getColor(R.color.white);
		int brown = mMain.getResources().getColor(R.color.tokyofashiontextone);
		// Tab 2 holds NewsOtherStuffArticles, which loads its own list. The selected tab's title
		// is white, and the other two are brown.
		tabs.setCurrentTab(2);
		Activity other = current(current(mMain));
		assertTrue(other instanceof NewsOtherStuffArticles);
		waitFor(childCount(list(other), 7));
		assertEquals("Best cafes near Cat Street", title(list(other), 0));
		for (int i = 0; i < 3; i++) {
			TextView text = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(R.id.tabsText);
			assertEquals(i == 2 ? white : brown, text.getCurrentTextColor());
		}
	}

	/** Waits for the post page's title, then returns the HTML that its web view was handed. */
	private static String postHtml(ViewFlipper flipper) throws Exception {
		final TextView title = (TextView) flipper.findViewById(R.id.textViewPostDetailsTitleText);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		// getLastLoadData returns the data most recently passed to the web view's loadData.
		return shadowOf((WebView) flipper.findViewById(R.id.webviewPostDetails)).getLastLoadData().data;
	}

	@Test
	public void opensPostAndGoesBack() throws Exception {
		openNews();
		Activity featured = current(current(mMain));
		LinearLayout list = list(featured);
		waitFor(childCount(list, 7));
		final ViewFlipper flipper = (ViewFlipper) mMain.findViewById(R.id.viewFlipperContent);
		// Child 1 is the second post row. Tapping it flips to child 1 of the content flipper, the
		// post page.
		list.getChildAt(1).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		String html = postHtml(flipper);
		assertEquals("Featured Article", ((TextView) flipper.findViewById(R.id.textViewPostDetailsTitleText)).getText().toString());
		// (?s) lets .* cross line breaks. The title heading must be followed directly by an em
		// element holding a numeric day and a month name.
		assertTrue(html, html.matches("(?s).*<h3>A week of pastel denim</h3><em>\\d+ November 2026</em>.*"));
		View comments = flipper.findViewById(R.id.linearLayoutCommentsOuterContainer);
		assertEquals(1, ((ViewGroup) comments).getChildCount());
		// The control shows the comments container. Going back flips to the list and leaves the
		// container INVISIBLE again.
		flipper.findViewById(R.id.buttonPostDetailsTitleBarShowHideCommentsControl).performClick();
		assertEquals(View.VISIBLE, comments.getVisibility());
		flipper.findViewById(R.id.buttonPostDetailsTitleBarBack).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(View.INVISIBLE, comments.getVisibility());
	}

	@Test
	public void reloadClearsCacheAndLoadsFirstPage() throws Exception {
		openNews();
		Activity featured = current(current(mMain));
		LinearLayout list = list(featured);
		waitFor(childCount(list, 7));
		list.getChildAt(6).performClick();
		waitFor(childCount(list, 8));
		// An extra file is placed in the cache dir, dated one minute back. Reloading through menu
		// item 0 must delete it and return the list to the first page of seven children.
		File cached = new File(featured.getCacheDir(), "page.html");
		assertTrue(cached.createNewFile() && cached.setLastModified(System.currentTimeMillis() - 60000));
		shadowOf(featured).clickMenuItem(0);
		waitFor(childCount(list, 7));
		assertEquals("Layered knits take over Harajuku", title(list, 0));
		assertFalse(cached.exists());
	}

	@Test
	public void retryAfterFailedLoad() throws Exception {
		StubServer.stop();
		openNews();
		Activity news = current(mMain);
		LinearLayout list = list(current(news));
		// The failed-load alert belongs to the news tab activity (current(mMain)), not to the
		// inner article screen, so alertOf must be given that activity.
		AlertDialog failed = alertOf(news);
		assertEquals(0, list.getChildCount());
		StubServer.start();
		shadowOf(failed).clickOnItem(0);
		waitFor(childCount(list, 7));
	}

	@Test
	public void retryAfterFailedPostLoadsThatPost() throws Exception {
		openNews();
		LinearLayout list = list(current(current(mMain)));
		waitFor(childCount(list, 7));
		ViewFlipper flipper = (ViewFlipper) mMain.findViewById(R.id.viewFlipperContent);
		// The server is stopped only after the list has loaded, so only the post request fails.
		// The retry loads that post, and the list keeps its seven children.
		StubServer.stop();
		list.getChildAt(1).performClick();
		AlertDialog failed = alertOf(current(mMain));
		StubServer.start();
		shadowOf(failed).clickOnItem(0);
		String html = postHtml(flipper);
		assertTrue(html, html.contains("<h3>A week of pastel denim</h3>"));
		assertEquals(7, list.getChildCount());
	}

	private static NewsMessagesList parseList(String xml) throws Exception {
		Method parse = Class.forName("com.lorbetro.feeds.news.NewsMessageListParser").getMethod("parse", String.class);
		parse.setAccessible(true);
		try {
			// Method.invoke wraps anything the parser throws. The cause is rethrown so that
			// callers see the parser's own exception.
			return (NewsMessagesList) parse.invoke(null, xml);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void parserEdges() throws Exception {
		try {
			// A page_count that is not a number must throw while parsing.
			parseList("<channel><page_count>two</page_count></channel>");
			fail("a page_count that is no number must fail the list");
		} catch (RuntimeException expected) {
		}
		// a truncated zone is padded; a post without a date is listed with the previous post's date
		ArrayList<NewsMessage> posts = parseList("<channel><page_count>1</page_count>"
				+ "<post><id>1</id><date>2026-11-28 21:00:00 +09</date></post><post><id>2</id></post></channel>").getNewsMessages();
		// The expected date goes through the same setDate and getDate as the parsed posts, so the
		// comparison does not depend on how the date is stored.
		NewsMessage full = new NewsMessage();
		full.setDate("2026-11-28 21:00:00 +0900");
		assertEquals(2, posts.size());
		assertEquals(full.getDate(), posts.get(0).getDate());
		assertEquals(full.getDate(), posts.get(1).getDate());

		// a post without a list image or snippet gets none of the previous post's
		posts = parseList("<channel><page_count>1</page_count><post><id>1</id><list_img>a.png</list_img><snippet-intro>s</snippet-intro></post>"
				+ "<post><id>2</id></post></channel>").getNewsMessages();
		// The first post's list image and snippet must not carry over, so the second post has null
		// for both.
		assertEquals("a.png", posts.get(0).getListImage());
		assertNull(posts.get(1).getListImage());
		assertNull(posts.get(1).getSnippetIntro());
	}
}
