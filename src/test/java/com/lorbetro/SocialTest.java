/*
 * Robolectric tests of the Social tab of the main screen and its Twitter, Facebook and Flickr
 * sub-tabs, run against StubServer in place of the real hosts. setUp clears static state (the
 * active Facebook session, the Facebook status code and the Twitter access token) so that no test
 * sees another's values. openSocial walks down two nested TabActivities to reach one sub-tab's
 * activity. login runs the Facebook sign-in screen as a separate activity, then hands its result
 * back to the Social tab activity. The tests then wait for lists, dialogs or page loads that are
 * filled in after the screen starts.
 */
package com.lorbetro;

import static com.lorbetro.Device.waitFor;
import static com.lorbetro.Device.rows;
import static com.lorbetro.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.Session;
import com.lorbetro.feeds.flickr.FlickrFeedParser;
import com.lorbetro.feeds.twitter.TwitterFeedBuilder;
import com.lorbetro.screens.Facebook;
import com.lorbetro.screens.FacebookLogin;
import com.lorbetro.screens.Flickr;
import com.lorbetro.screens.Main;
import com.lorbetro.screens.Twitter;
import com.lorbetro.stubs.StubServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/**
	 * The Flickr public photo feed URL in RSS 2.0 format, ending at "id=". Tests append a feed id
	 * to it.
	 */
	private static final String FEED = "https://api.flickr.com/services/feeds/photos_public.gne?format=rss_200&id=";
	/**
	 * The main screen's controller is kept so that login() can pause, stop, restart and resume it
	 * around the sign-in activity.
	 */
	private ActivityController<Main> mMain;
	/**
	 * The Social tab's own TabActivity. assertWhiteTab reads its tab titles, and login() delivers
	 * the sign-in result to it.
	 */
	private TabActivity mSocial;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// The active session is static in Session, so without this a session opened in one test
		// would still be open in the next.
		Session.setActiveSession(null);
		// This field is static, so it is reset to the same starting value before every test.
		Facebook.mCurrentActivityStatusCode = 1010;
		// This static token is cleared so a token set in one test cannot reach the next.
		TwitterFeedBuilder.mAccessToken = null;
	}

	/** Starts the main screen, opens its Social tab and that screen's tab; returns the tab's activity. */
	private Activity openSocial(int tab) {
		mMain = Robolectric.buildActivity(Main.class).setup();
		((TabHost) mMain.get().findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// The main screen hosts each tab's activity in its LocalActivityManager, so the current
		// activity there is the Social screen.
		mSocial = (TabActivity) mMain.get().getLocalActivityManager().getCurrentActivity();
		mSocial.getTabHost().setCurrentTab(tab);
		return mSocial.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(ListView list, int row, int id) {
		// A row view is built straight from the adapter instead of being read from the list's
		// children. This works even when the list has laid out no rows.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void assertWhiteTab(int selected) {
		// Exactly three sub-tabs are checked. The selected title must be white and the other two
		// must use tokyofashiontextone.
		for (int i = 0; i < 3; i++) {
			TextView title = (TextView) mSocial.getTabHost().getTabWidget().getChildAt(i).findViewById(R.id.tabsText);
			assertEquals(mSocial.getResources().getColor(i == selected ? R.color.white : R.color.tokyofashiontextone),
					title.getCurrentTextColor());
		}
	}

	/** The Facebook tab asked for the login: runs it as the device does (log in, or back out), hands its result back. */
	private Activity login(boolean backOut) throws Exception {
		// This is the intent the Facebook tab started. It must name FacebookLogin.
		Intent intent = nextStarted();
		assertEquals(FacebookLogin.class.getName(), intent.getComponent().getClassName());
		// The main screen is paused and stopped, as it would be when another activity covers it.
		// It is restarted and resumed once the login has finished.
		mMain.pause().stop();
		// The sign-in screen is built from the very intent that was started, so it sees the same
		// extras.
		final Activity login = Robolectric.buildActivity(FacebookLogin.class, intent).setup().get();
		// Backing out and clicking the first view of the content are the two ways out. The tests
		// expect result code 9999 after backing out and 6969 after logging in.
		if (backOut) {
			login.onBackPressed();
		} else {
			((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0).performClick();
		}
		// The sign-in screen may finish only after work it starts, so the test waits until it is
		// finishing instead of checking right away.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		((ShadowActivity) Shadow.extract(mSocial)).receiveResult(intent, shadowOf(login).getResultCode(), null);
		mMain.restart().resume();
		return login;
	}

	@Test
	public void twitterTabListsNewestTweets() throws Exception {
		Activity twitter = openSocial(0);
		assertTrue(twitter instanceof Twitter);
		assertWhiteTab(0);
		ListView list = (ListView) twitter.findViewById(R.id.listviewTwitter);
		// The list is expected to fill with 20 rows from the stub Twitter feed.
		waitFor(rows(list, 20));
		assertEquals("Tomorrow: the winter issue http://lorbetro.example/?p=1011", text(list, 0, R.id.twitterTitle));
		assertTrue(text(list, 0, R.id.twitterPubDate).contains("Dec 2026"));
		// Clicking the first row must open the link found in the tweet's text as the data of a new
		// intent.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals("http://lorbetro.example/?p=1011", nextStarted().getDataString());
	}

	@Test
	public void refusedConsumerPairShowsRetryThatLoads() throws Exception {
		String authorization = TwitterFeedBuilder.mAuthorization;
		// The consumer key is paired with a wrong secret. NO_WRAP keeps the Base64 text on one
		// line so the header stays a single line.
		TwitterFeedBuilder.mAuthorization = "Basic " + Base64.encodeToString("TWITTER_CONSUMER_KEY:wrong".getBytes(), Base64.NO_WRAP);
		try {
			ListView list = (ListView) openSocial(0).findViewById(R.id.listviewTwitter);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
			// No adapter means the refused request produced no rows.
			assertNull(list.getAdapter());
			// The real pair is restored before Retry is clicked, so the retried request can
			// succeed and fill 20 rows.
			TwitterFeedBuilder.mAuthorization = authorization;
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Retry", shadowOf(dialog).getItems()[0].toString());
			shadowOf(dialog).clickOnItem(0);
			waitFor(rows(list, 20));
		} finally {
			// mAuthorization is static, so it is restored even when an assertion fails, to keep
			// the wrong pair out of later tests.
			TwitterFeedBuilder.mAuthorization = authorization;
		}
	}

	@Test
	public void facebookTabLogsInThenListsPageFeed() throws Exception {
		final Activity facebook = openSocial(1);
		assertTrue(facebook instanceof Facebook);
		assertWhiteTab(1);
		Activity login = login(false);
		assertEquals(6969, shadowOf(login).getResultCode());
		ListView list = (ListView) facebook.findViewById(R.id.listviewFacebook);
		// Eight posts are expected from the stub page feed once the session opens.
		waitFor(rows(list, 8));
		assertEquals("The winter issue is out tomorrow.", text(list, 0, R.id.facebookTitle));
		// Once the feed shows, the login message is hidden.
		assertEquals(View.INVISIBLE, facebook.findViewById(R.id.linearLayoutFacebookLoginMessage).getVisibility());
	}

	@Test
	public void backingOutOfLoginShowsMessageAndRetryOpensLogin() throws Exception {
		Activity facebook = openSocial(1);
		assertEquals(9999, shadowOf(login(true)).getResultCode());
		// After backing out, the login message shows and the list stays empty.
		assertEquals(View.VISIBLE, facebook.findViewById(R.id.linearLayoutFacebookLoginMessage).getVisibility());
		assertNull(((ListView) facebook.findViewById(R.id.listviewFacebook)).getAdapter());
		// The message's button must start FacebookLogin again.
		facebook.findViewById(R.id.buttonFacebookLoginMessage).performClick();
		assertEquals(FacebookLogin.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void refusedFacebookTokenShowsRetryDialog() throws Exception {
		// The token is written where the Session stub reads it ("facebook-session", key "token").
		// A new Session therefore starts in CREATED_TOKEN_LOADED and opens without a sign-in
		// screen, so the stub server sees this token on the feed request.
		RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", 0).edit()
				.putString("token", "EAA-revoked").commit();
		ListView list = (ListView) openSocial(1).findViewById(R.id.listviewFacebook);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals("Retry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		assertNull(list.getAdapter());
		// With a stored token, no sign-in activity is started even though the token is refused.
		assertNull(nextStarted());
	}

	@Test
	public void flickrTabShowsEachPhoto() throws Exception {
		Activity flickr = openSocial(2);
		assertTrue(flickr instanceof Flickr);
		assertWhiteTab(2);
		final WebView web = (WebView) flickr.findViewById(R.id.flickrWebview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The page is read only once loadDataWithBaseURL has been called.
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		// the page as it is: no "#" that a data URL would cut it at
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("a { color:#1C6DAA; }"));
		// newest first, each title over its description with the photo it links
		assertTrue(html, html.contains("<body><h3>Kimono jacket</h3><p><a href=\"https://api.flickr.com/photos/orange.png\""));
		// split gives one more piece than there are headings. For example, "a<h3>b<h3>c" gives 3
		// pieces and 2 headings, so 4 here means four photos.
		assertEquals(4, html.split("<h3>").length - 1);
	}

	@Test
	public void flickrParserReadsEmptyFeedAndFailsOnMissingOne() throws Exception {
		// An id with no photos must give an empty list rather than fail.
		assertEquals(0, new FlickrFeedParser(FEED + "nobody@N00").parse().size());
		assertEquals(4, new FlickrFeedParser(FEED + "00000000@N00").parse().size());
		try {
			// A feed path that cannot be read must end in a RuntimeException.
			new FlickrFeedParser("https://api.flickr.com/services/feeds/missing.gne").parse();
			fail("a feed that cannot be read must fail");
		} catch (RuntimeException expected) {
		}
	}
}
