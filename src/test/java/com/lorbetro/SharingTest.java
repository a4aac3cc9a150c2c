/*
 * Robolectric tests that drive the news post's share icons through sharing to Twitter, Facebook
 * and e-mail, with the app's HTTP calls answered by a stub server. Each test builds its own
 * screens and then follows the intents they start: it takes each one with nextStarted and builds
 * the activity it names. It then hands results back to the screen that asked for them. Helpers
 * open the post's share icons, read the latest alert dialog, fetch a URL without following
 * redirects and read back the shared text from the Twitter tab or the Facebook feed. setUp clears
 * the static Facebook session so that every test starts logged out.
 */
package com.lorbetro;

import static com.lorbetro.Device.waitFor;
import static com.lorbetro.Device.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.lorbetro.feeds.twitter.SharedPreferencesCredentialStore;
import com.lorbetro.screens.FacebookLogin;
import com.lorbetro.screens.FacebookShare;
import com.lorbetro.screens.Main;
import com.lorbetro.screens.OAuthAccessTokenActivity;
import com.lorbetro.screens.TwitterShare;
import com.lorbetro.stubs.StubServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	private static final String TITLE = "Layered knits take over Harajuku";

	@Before
	public void setUp() throws Exception {
		// Every test talks to the stub server, so it is started before each one.
		StubServer.start();
		// The active Session is static and outlives a test; clearing it makes the Facebook test go
		// through login again.
		Session.setActiveSession(null);
	}

	/**
	 * Waits until some alert dialog has been shown, then returns the latest one's message, so
	 * callers can compare it with a string resource.
	 */
	private static String dialogMessage() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Walks the view tree depth first and collects ImageButtons in child order, so their order in
	 * the list follows the layout.
	 */
	private static void findImageButtons(View view, List<ImageButton> into) {
		if (view instanceof ImageButton) {
			into.add((ImageButton) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findImageButtons(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	/** Opens the first featured news post from the main screen; its share box's Twitter, Facebook and e-mail icons. */
	private static List<ImageButton> openPostShareIcons() throws Exception {
		// The main screen's tab 1 holds the news activity, which is itself a TabActivity; the
		// summary list is in its current child activity.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Activity news = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		final ViewGroup list = (ViewGroup) ((TabActivity) news).getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.linearLayoutNewsSummary);
		// The list fills in asynchronously; more than one child means the posts have arrived and
		// child 0 can be tapped.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 1;
			}
		});
		list.getChildAt(0).performClick();
		final TextView title = (TextView) main.findViewById(R.id.textViewPostDetailsTitleText);
		// The post details load after the tap; a non-empty title shows they are in place before
		// the icons are searched.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		List<ImageButton> icons = new ArrayList<ImageButton>();
		findImageButtons(main.findViewById(R.id.linearLayoutCommentsOuterContainer), icons);
		// Callers index this list as 0 Twitter, 1 Facebook, 2 e-mail, so exactly three icons must
		// be found.
		assertEquals(3, icons.size());
		// Takes the intent started by the row tap, so the caller's next nextStarted returns the
		// intent that its icon tap starts.
		nextStarted();
		return icons;
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		return connection.getResponseCode() + " " + connection.getHeaderField("Location");
	}

	/** The rows of the Twitter tab (main screen, Social, Twitter) that hold the text. */
	private static List<String> twitterTabRows(String text) throws Exception {
		// Tab 3 of the main screen is the Social TabActivity, and its tab 0 holds the Twitter
		// list.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		TabActivity social = (TabActivity) main.getLocalActivityManager().getCurrentActivity();
		social.getTabHost().setCurrentTab(0);
		final ListView list = (ListView) social.getLocalActivityManager().getCurrentActivity().findViewById(R.id.listviewTwitter);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row from the adapter instead of reading the ListView's children, so rows
			// that are off screen are checked too.
			View row = list.getAdapter().getView(i, null, list);
			String title = ((TextView) row.findViewById(R.id.twitterTitle)).getText().toString();
			if (title.contains(text)) {
				rows.add(title);
			}
		}
		return rows;
	}

	/** The user's own feed (me/feed) with the session's token. */
	private static JSONObject facebookFeed() throws Exception {
		// Asks for the graph path me/feed with the active session and waits for the answer, so the
		// caller sees what the share just posted.
		return new Request(Session.getActiveSession(), "me/feed").executeAndWait().getGraphObject().getInnerJSONObject();
	}

	/**
	 * Builds a Twitter share screen directly, without the news post, with only the description and
	 * link extras that it reads.
	 */
	private static TwitterShare twitterShare(String description) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterShare.class);
		intent.putExtra("description", description);
		intent.putExtra("link", "http://news.example/2026/11/layered-knits/");
		return Robolectric.buildActivity(TwitterShare.class, intent).setup().get();
	}

	@Test
	public void sharesToTwitterAfterAuthorising() throws Exception {
		// Icon 0 is Twitter; its tap starts the share screen, whose intent carries the post's
		// title and link.
		openPostShareIcons().get(0).performClick();
		Intent shareIntent = nextStarted();
		ActivityController<TwitterShare> controller = Robolectric.buildActivity(TwitterShare.class, shareIntent).setup();
		TwitterShare share = controller.get();
		EditText comment = (EditText) share.findViewById(R.id.editTextSocialShareComment);
		// The comment box starts with the post's title.
		assertEquals(TITLE, comment.getText().toString());
		comment.setText("Three knits at once");
		share.findViewById(R.id.buttonPostSocialShare).performClick();

		// Nothing is stored for Twitter yet, so posting starts the OAuth activity instead of
		// tweeting.
		Intent authIntent = nextStarted();
		assertEquals(OAuthAccessTokenActivity.class.getName(), authIntent.getComponent().getClassName());
		ActivityController<OAuthAccessTokenActivity> auth = Robolectric.buildActivity(OAuthAccessTokenActivity.class, authIntent).setup();
		final Intent[] browser = new Intent[1];
		// The OAuth activity starts the browser intent once it has fetched its request token, so
		// the test waits for a non-null intent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				browser[0] = nextStarted();
				return browser[0] != null;
			}
		});
		// the browser: the authorisation page grants at once and sends it on to the app's callback
		String redirect = get(browser[0].getDataString());
		assertTrue(redirect, redirect.startsWith("302 x-lorbetro-oauth-twitter://callback?"));
		// substring(4) drops the "302 " prefix of the get result, leaving the callback URI that is
		// handed to the OAuth activity as a new VIEW intent.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.substring(4))));
		final Activity authActivity = auth.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return authActivity.isFinishing();
			}
		});
		// The OAuth activity finishes with result code 6969, which the share screen is given
		// below.
		assertEquals(6969, shadowOf(authActivity).getResultCode());

		// the share screen may have been re-created while it was hidden
		share = controller.recreate().get();
		// The result is matched to the request that started authIntent, which makes the share
		// screen post the tweet it kept.
		shadowOf(share).receiveResult(authIntent, 6969, null);
		assertEquals(share.getString(R.string.twitter_tweet_successful_text), dialogMessage());

		// the tweet is on the account's timeline, its short link leads to the post
		List<String> rows = twitterTabRows("Three knits at once");
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("Three knits at once http://bit\\.ly/\\w+ via @SampleStyleMag"));
		String shortLink = rows.get(0).split(" ")[4];
		// The short link answers with a 301 to the link that the share intent carried.
		assertEquals("301 " + shareIntent.getStringExtra("link"), get(shortLink));
	}

	@Test
	public void refusedTweetShowsFailureAndKeepsText() throws Exception {
		TwitterShare share = twitterShare("Washed denim");
		// Stores a token pair, so posting skips authorisation; the stub server refuses this pair
		// and the tweet fails.
		new SharedPreferencesCredentialStore(share.getSharedPreferences("twitter-session", 0))
				.write(new String[] { "1296-revoked", "secret" });
		share.findViewById(R.id.buttonPostSocialShare).performClick();
		assertEquals(share.getString(R.string.share_failed_text), dialogMessage());
		// No screen is started on failure, not even the OAuth one.
		assertNull(nextStarted());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissing the failure dialog leaves the share screen open with its text, so the user
		// can try again.
		assertFalse(share.isFinishing());
		assertEquals("Washed denim", ((EditText) share.findViewById(R.id.editTextSocialShareComment)).getText().toString());
	}

	@Test
	public void blankCommentSharesNothing() throws Exception {
		// A description of spaces only gives a blank comment.
		TwitterShare twitter = twitterShare("   ");
		twitter.findViewById(R.id.buttonPostSocialShare).performClick();
		// The Facebook screen gets no extras at all, so its comment is empty.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookShare.class);
		FacebookShare facebook = Robolectric.buildActivity(FacebookShare.class, intent).setup().get();
		facebook.findViewById(R.id.buttonPostSocialShare).performClick();
		// Lets anything the taps posted to the main looper run, so a late dialog or started screen
		// would be caught below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(nextStarted());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sharesToFacebookAfterLoginAndPermission() throws Exception {
		// Icon 1 is Facebook.
		openPostShareIcons().get(1).performClick();
		Intent shareIntent = nextStarted();
		ActivityController<FacebookShare> controller = Robolectric.buildActivity(FacebookShare.class, shareIntent).setup();
		FacebookShare share = controller.get();
		((EditText) share.findViewById(R.id.editTextSocialShareComment)).setText("Kimono jackets");
		share.findViewById(R.id.buttonPostSocialShare).performClick();

		Intent loginIntent = nextStarted();
		assertEquals(FacebookLogin.class.getName(), loginIntent.getComponent().getClassName());
		// The share screen is paused and stopped as if covered by the login screen, and restarted
		// and resumed around the result below.
		controller.pause().stop();
		final Activity login = Robolectric.buildActivity(FacebookLogin.class, loginIntent).setup().get();
		((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(6969, shadowOf(login).getResultCode());
		// Login alone grants read permissions; publish_actions is asked for only when the post is
		// sent.
		assertFalse(Session.getActiveSession().getPermissions().contains("publish_actions"));
		controller.restart();
		shadowOf(share).receiveResult(loginIntent, 6969, null);
		controller.resume();

		assertEquals(share.getString(R.string.facebook_share_successful_text), dialogMessage());
		// After the result, the share screen has asked for publish_actions and posted.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		// The newest entry in the feed, at index 0, is the one just shared.
		JSONObject post = facebookFeed().getJSONArray("data").getJSONObject(0);
		assertEquals("Kimono jackets", post.getString("message"));
		assertEquals(shareIntent.getStringExtra("link"), post.getString("link"));
	}

	@Test
	public void emailsPostWithImageAttached() throws Exception {
		// Icon 2 is e-mail; its tap starts a chooser that wraps the SEND intent.
		openPostShareIcons().get(2).performClick();
		final Intent[] chooser = new Intent[1];
		// The chooser may start only once the image has been written, so the test waits for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				chooser[0] = nextStarted();
				return chooser[0] != null;
			}
		});
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent mail = (Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(TITLE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(TITLE));
		Uri attachment = (Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a file URI; its file must exist under the name featured.png and be
		// non-empty.
		File image = new File(attachment.getPath());
		assertEquals("featured.png", image.getName());
		assertTrue(image.length() > 0);
	}
}
