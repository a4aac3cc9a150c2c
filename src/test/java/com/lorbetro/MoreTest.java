/*
 * Robolectric tests for the More screen and its neighbours: the menu pages, settings logins, links
 * and mail, search, favorites, wallpapers and the tabbed variant. Most tests reach More as tab 4
 * of Main and drive it by clicking views. They then read the intent the app started through next,
 * which idles the main looper before taking the next started activity from the shadow application.
 * setUp starts the stub server before each test. The favorites test ties several screens together:
 * it adds parsed snaps, opens Favorites and SnapsGallery, and passes the gallery's result back to
 * Favorites so the list reloads.
 */
package com.lorbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.lorbetro.favorites.FavoritesHelper;
import com.lorbetro.feeds.RestClient;
import com.lorbetro.feeds.snaps.SnapsMessage;
import com.lorbetro.feeds.snaps.SnapsMessageListParser;
import com.lorbetro.feeds.twitter.SharedPreferencesCredentialStore;
import com.lorbetro.feeds.twitter.TwitterUtils;
import com.lorbetro.screens.AddComment;
import com.lorbetro.screens.BrandsPopup;
import com.lorbetro.screens.Favorites;
import com.lorbetro.screens.Friends;
import com.lorbetro.screens.Main;
import com.lorbetro.screens.More;
import com.lorbetro.screens.MoreTabbed;
import com.lorbetro.screens.SnapsGallery;
import com.lorbetro.stubs.StubServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Shadow of the application. Its queue of started intents is what next reads.
	 */
	private ShadowApplication device;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		device = shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Sign-in and favorites live in static fields that outlast a test. */
	@After
	public void tearDown() {
		Session.setActiveSession(null);
		// Empties, in place, the list the helper holds, so the next test starts with no favorites.
		FavoritesHelper.getFavoriteMessageList(RuntimeEnvironment.getApplication()).getFavoriteMessages().clear();
	}

	/** The More tab of the started main screen. */
	private static More openMore() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		return (More) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void offlineOpeningOffersSettingsOrQuitAndBackCloses() {
		// A null active network makes the device look offline. More then shows an alert titled
		// with the no-connectivity string as soon as it is created.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		More more = Robolectric.buildActivity(More.class).setup().get();
		assertEquals(more.getString(R.string.alert_no_connectivity), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		more.onBackPressed();
		assertTrue(more.isFinishing());
	}

	/**
	 * Returns null when nothing was started. The blank search at 496 relies on that.
	 */
	private Intent next() {
		shadowOf(Looper.getMainLooper()).idle();
		return device.getNextStartedActivity();
	}

	@Test
	public void menuEntriesFlipToTheirPagesAndBackReturnsToTheMenu() {
		More more = openMore();
		ViewFlipper flipper = (ViewFlipper) more.findViewById(R.id.viewFlipperMore);
		// Each pair is a menu entry and the back button on its page. Page i is flipper child i +
		// 1, because child 0 is the menu itself.
		int[][] pages = { { R.id.linearLayoutSettingsButtonContainer, R.id.buttonSettingsTitleBarBack },
				{ R.id.linearLayoutAboutButtonContainer, R.id.buttonAboutTitleBarBack },
				{ R.id.linearLayoutHelpButtonContainer, R.id.buttonHelpTitleBarBack },
				{ R.id.linearLayoutJoinUsButtonContainer, R.id.buttonJoinUsTitleBarBack },
				{ R.id.linearLayoutContributorsButtonContainer, R.id.buttonContributorsTitleBarBack },
				{ R.id.linearLayoutFriendsButtonContainer, R.id.buttonFriendsTitleBarBack } };
		for (int i = 0; i < pages.length; i++) {
			more.findViewById(pages[i][0]).performClick();
			assertEquals(i + 1, flipper.getDisplayedChild());
			assertTrue(flipper.getCurrentView().findViewById(pages[i][1]).isShown());
			more.findViewById(pages[i][1]).performClick();
			assertEquals(0, flipper.getDisplayedChild());
		}
		// With a page open, the first back press returns to the menu without finishing. Only the
		// second back press finishes the screen.
		more.findViewById(R.id.linearLayoutFriendsButtonContainer).performClick();
		more.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(more.isFinishing());
		more.onBackPressed();
		assertTrue(more.isFinishing());
	}

	@Test
	public void settingsClearButtonsFollowTheLogins() {
		Context app = RuntimeEnvironment.getApplication();
		// Saving a token and secret under "twitter-session", and opening an active Facebook
		// session, makes both logins present. Both clear buttons are then enabled, and the
		// Facebook one carries the text3 label.
		new SharedPreferencesCredentialStore(app.getSharedPreferences("twitter-session", 0)).write(new String[] { "token", "secret" });
		Session session = new Session(app);
		Session.setActiveSession(session);
		session.openForRead(null);
		More more = openMore();
		Button facebook = (Button) more.findViewById(R.id.buttonSettingsFacebookClear);
		Button twitter = (Button) more.findViewById(R.id.buttonSettingsTwitterClear);
		assertTrue(facebook.isEnabled() && twitter.isEnabled());
		assertEquals(app.getString(R.string.more_settings_title_text3), facebook.getText().toString());

		// Clearing closes the session and removes the saved Twitter preferences. Both buttons are
		// then disabled, and the text2 label is shown.
		facebook.performClick();
		twitter.performClick();
		assertTrue(session.isClosed());
		assertFalse(TwitterUtils.savedPreferencesExist(app.getSharedPreferences("twitter-session", 0)));
		assertFalse(facebook.isEnabled() || twitter.isEnabled());
		assertEquals(app.getString(R.string.more_settings_title_text2), twitter.getText().toString());
	}

	@Test
	public void pageButtonsOpenLinksMailAndHelpComments() {
		More more = openMore();
		more.findViewById(R.id.linearLayoutHelpButtonContainer).performClick();
		TextView intro = (TextView) more.findViewById(R.id.textViewIntroTitleText2);
		// The help intro is built from HTML, so its shown text must carry no raw bold tags.
		assertFalse(intro.getText().toString().contains("<b>"));

		more.findViewById(R.id.buttonEmailLorbeTro).performClick();
		// The mail button starts a chooser. The chooser wraps an ACTION_SEND whose first recipient
		// is the address from the string resource.
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(more.getString(R.string.link_url_tokyo_fashion_on_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// The help page's comment button opens AddComment for post 22784, the same post whose
		// comments CommentsTest lists.
		more.findViewById(R.id.buttonPostHelpComment).performClick();
		Intent post = next();
		assertEquals(AddComment.class.getName(), post.getComponent().getClassName());
		assertEquals("22784", post.getStringExtra("id"));

		more.findViewById(R.id.buttonHelpTitleBarBack).performClick();
		more.findViewById(R.id.linearLayoutJoinUsButtonContainer).performClick();
		// The Join Us image button opens its link as an ACTION_VIEW intent with the https URL from
		// resources.
		more.findViewById(R.id.imageButtonFlickr).performClick();
		Intent link = next();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(more.getString(R.string.link_url_tokyo_fashion_on_flickr), link.getDataString());
		assertTrue(link.getDataString().startsWith("https://"));
	}

	@Test
	public void searchOpensBrandsWithEncodedWordsAndCancelEmptiesTheBox() {
		More more = openMore();
		EditText box = (EditText) more.findViewById(R.id.editTextSearchBox);
		// A query of spaces only starts nothing.
		box.setText("   ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(next());

		box.setText("pink dress");
		// The action is taken from the box's own IME options, so the test follows whatever action
		// the layout sets.
		box.onEditorAction(box.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		Intent search = next();
		assertEquals(BrandsPopup.class.getName(), search.getComponent().getClassName());
		assertTrue(search.getBooleanExtra("isSearch", false));
		// Words are URL-encoded, with the space turned into "+". The intent's isSearch flag marks
		// the call as a search.
		assertEquals("pink+dress", search.getStringExtra("searchString"));

		more.findViewById(R.id.buttonCancelSearchLorbeTro).performClick();
		assertEquals("", box.getText().toString());
	}

	@Test
	public void favoritesListStarredSnapsAndReloadWhenOneIsUnstarred() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Cleared before More opens, so Favorites first shows its no-favorites message.
		FavoritesHelper.getFavoriteMessageList(app).getFavoriteMessages().clear();
		More more = openMore();
		more.findViewById(R.id.linearLayoutFavoritesButtonContainer).performClick();
		Intent open = next();
		assertEquals(Favorites.class.getName(), open.getComponent().getClassName());
		Favorites empty = Robolectric.buildActivity(Favorites.class, open).setup().get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.linearLayoutNoFavoritesMessage).getVisibility());

		// Fetches the first page of snaps from the stub server's feed with the API credentials
		// from resources, and stars the first two. addOrRemoveSnapsFavorite toggles, so calling it
		// twice for the same snap would unstar it.
		List<SnapsMessage> snaps = SnapsMessageListParser.parse(RestClient.loadHttpResourceString(
				"http://feed-host.example/iphone_feed/?articleType=StreetSnaps&perPage=9&page=1", true,
				app.getString(R.string.api_credentials_username), app.getString(R.string.api_credentials_password), null)).getSnapsMessages();
		FavoritesHelper.addOrRemoveSnapsFavorite(app, snaps.get(0));
		FavoritesHelper.addOrRemoveSnapsFavorite(app, snaps.get(1));
		Favorites favorites = Robolectric.buildActivity(Favorites.class, open).setup().get();
		LinearLayout list = (LinearLayout) favorites.findViewById(R.id.linearLayoutFavoritesList);
		assertEquals(View.INVISIBLE, favorites.findViewById(R.id.linearLayoutNoFavoritesMessage).getVisibility());
		// The list's last child is the row of snap frames, one frame per starred snap.
		assertEquals(2, ((LinearLayout) list.getChildAt(list.getChildCount() - 1)).getChildCount());

		((LinearLayout) list.getChildAt(list.getChildCount() - 1)).getChildAt(1).performClick();
		Intent snap = next();
		assertEquals(SnapsGallery.class.getName(), snap.getComponent().getClassName());
		SnapsMessage shown = snap.getParcelableExtra("snapsMessage");
		assertEquals(snaps.get(1).getId(), shown.getId());
		Activity gallery = Robolectric.buildActivity(SnapsGallery.class, snap).setup().get();
		// The gallery's favorite icon unstars the snap, and its back button sets the result.
		// receiveResult hands that result to Favorites, which rebuilds the row with one frame
		// left.
		gallery.findViewById(R.id.imageViewFavorites).performClick();
		gallery.findViewById(R.id.buttonSnapsGalleryPreviewTitleBarBack).performClick();
		shadowOf(favorites).receiveResult(snap, shadowOf(gallery).getResultCode(), null);
		View frames = list.getChildAt(list.getChildCount() - 1);
		assertEquals(1, ((LinearLayout) frames).getChildCount());
		// Each frame's view id is "90" followed by the snap id, parsed as an int. For a snap id of
		// 123, that gives 90123.
		assertEquals(Integer.parseInt("90" + snaps.get(0).getId()), ((LinearLayout) frames).getChildAt(0).getId());
	}

	@Test
	public void wallpapersEntryOpensTheLiveWallpaperChooser() {
		More more = openMore();
		more.findViewById(R.id.linearLayoutWallpapersButtonContainer).performClick();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, next().getAction());
	}

	@Test
	public void moreTabbedSwitchesTabsAndHighlightsTheSelectedTitle() {
		// In MoreTabbed, tab 2 holds Friends. The selected tab's title turns white, and the others
		// keep the brown text colour.
		MoreTabbed tabbed = Robolectric.buildActivity(MoreTabbed.class).setup().get();
		TabHost host = (TabHost) tabbed.findViewById(android.R.id.tabhost);
		int white = tabbed.getResources().getColor(R.color.white);
		host.setCurrentTab(2);
		assertTrue(tabbed.getLocalActivityManager().getCurrentActivity() instanceof Friends);
		assertEquals(white, title(host, 2).getCurrentTextColor());
		assertEquals(tabbed.getResources().getColor(R.color.tokyofashiontextone), title(host, 0).getCurrentTextColor());
		host.setCurrentTab(1);
		assertEquals(white, title(host, 1).getCurrentTextColor());
	}

	private static TextView title(TabHost host, int tab) {
		return (TextView) host.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.tabsText);
	}
}
