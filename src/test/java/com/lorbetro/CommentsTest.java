/*
 * Robolectric tests for the comment screens and their parsers: ListComment loads and shows a
 * post's comments, AddComment posts one, and two XML parsers turn the server's answers into a
 * comment list or an error text. Each screen test starts the stub server and opens screens through
 * open, passing the post id as an extra. It then uses Device.waitFor or Device.alertOf to run the
 * main looper until the list fills or the screen's alert appears. The failure tests stop the
 * server, wait for the alert, start the server again and tap item 0 of the dialog, which these
 * tests treat as the retry. A post is checked by opening ListComment for the same post id
 * afterwards and reading the new comment back.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbetro.comments.CommentMessage;
import com.lorbetro.comments.CommentMessageListParser;
import com.lorbetro.comments.ErrorMessageParser;
import com.lorbetro.screens.AddComment;
import com.lorbetro.screens.ListComment;
import com.lorbetro.stubs.StubServer;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	/**
	 * Several tests stop the server, so every test ends by starting it again and the next test
	 * does not begin with it down.
	 */
	@After
	public void startServerAgain() throws Exception {
		StubServer.start();
	}

	/** Starts a screen the way CommonActions.startCommentActivity does: the post id under "id". */
	private static <T extends Activity> T open(Class<T> screen, String postId) {
		// setup() runs the screen through create, start and resume, so it has already sent its
		// request when this returns. The intent carries nothing but the "id" extra.
		return Robolectric.buildActivity(screen, new Intent().putExtra("id", postId)).setup().get();
	}

	/**
	 * Finds the comment layout and waits until it is filled, then returns it. For a comments value
	 * of 0, the condition already holds while the layout is still empty.
	 */
	private static LinearLayout loadedList(ListComment screen, final int comments) throws Exception {
		final LinearLayout list = (LinearLayout) screen.findViewById(R.id.linearLayoutListCommentInner);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each comment adds two children: a "Comment n of m" header and then the comment's
				// box. Three comments therefore give 6 children, with the headers at 0, 2 and 4
				// and the boxes at 1, 3 and 5.
				return list.getChildCount() == 2 * comments;
			}
		});
		return list;
	}

	/**
	 * The view must be a TextView. EditText fields pass too, which is how the tests read the
	 * refilled form fields.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Opens AddComment for the post, writes the comment as Rin with that e-mail and taps Post Comment. */
	private static AddComment post(String postId, String comment, String email) {
		// The web site field is left empty and the save checkbox is left as the screen sets it.
		AddComment add = open(AddComment.class, postId);
		type(add, R.id.editTextComment, comment);
		type(add, R.id.editTextName, "Rin");
		type(add, R.id.editTextEmail, email);
		add.findViewById(R.id.buttonPostComment).performClick();
		return add;
	}

	@Test
	public void viewsCommentsWithCountOrNoCommentsMessage() throws Exception {
		StubServer.start();
		// The stub server answers three comments for this post id.
		ListComment help = open(ListComment.class, "22784");
		LinearLayout list = loadedList(help, 3);
		assertEquals("Comments (3)", text(help.findViewById(R.id.textViewListCommentTitleText)));
		assertEquals("Comment 1 of 3", text(list.getChildAt(0)));
		// A comment box holds the text at child 0 and a footer layout at child 1. The footer holds
		// the author, shown with a leading "- ", and the date, shown in parentheses after a space.
		LinearLayout first = (LinearLayout) list.getChildAt(1);
		assertEquals("How do I save a snap as my wallpaper?", text(first.getChildAt(0)));
		LinearLayout footer = (LinearLayout) first.getChildAt(1);
		assertEquals("- Mika", text(footer.getChildAt(0)));
		assertEquals(" (2026-11-28 09:14)", text(footer.getChildAt(1)));
		// a line break in a comment is kept
		assertTrue(text(((LinearLayout) list.getChildAt(5)).getChildAt(0)).contains("update.\nThank you!"));

		// This post has no comments. The screen shows the no-comments message and hides the scroll
		// view that would hold the list.
		final ListComment none = open(ListComment.class, "4711");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return none.findViewById(R.id.linearLayoutNoCommentsMessage).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, none.findViewById(R.id.scrollViewListComment).getVisibility());
	}

	/**
	 * Checks that ticking the save box makes AddComment keep the name, e-mail and web site: a
	 * fresh AddComment for the same post shows them and has the box ticked again.
	 */
	@Test
	public void addsCommentThatIsListedAndRemembersTheAuthor() throws Exception {
		StubServer.start();
		AddComment add = open(AddComment.class, "1002");
		type(add, R.id.editTextComment, "Great colours");
		type(add, R.id.editTextName, "Rin");
		type(add, R.id.editTextEmail, "rin@example.com");
		type(add, R.id.editTextWebSite, "http://rin.example");
		((CheckBox) add.findViewById(R.id.checkboxSaveUserInfo)).setChecked(true);
		add.findViewById(R.id.buttonPostComment).performClick();
		// alertOf returns only once the server has answered the post and the screen has shown its
		// confirmation.
		AlertDialog posted = alertOf(add);
		assertEquals("Your comment has been posted!", shadowOf(posted).getMessage().toString());
		// Tapping OK and then idling the looper lets the dialog's click handler run. That handler
		// finishes the screen.
		posted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(add.isFinishing());

		// This post id gets no other comment in these tests, so the list must hold exactly the one
		// just posted.
		ListComment list = open(ListComment.class, "1002");
		LinearLayout comments = loadedList(list, 1);
		LinearLayout box = (LinearLayout) comments.getChildAt(1);
		assertEquals("Great colours", text(box.getChildAt(0)));
		assertEquals("- Rin", text(((LinearLayout) box.getChildAt(1)).getChildAt(0)));

		AddComment again = open(AddComment.class, "1002");
		assertEquals("Rin", text(again.findViewById(R.id.editTextName)));
		assertEquals("rin@example.com", text(again.findViewById(R.id.editTextEmail)));
		assertEquals("http://rin.example", text(again.findViewById(R.id.editTextWebSite)));
		assertTrue(((CheckBox) again.findViewById(R.id.checkboxSaveUserInfo)).isChecked());
	}

	@Test
	public void refusedCommentShowsServerErrorAndStaysOpen() throws Exception {
		StubServer.start();
		// The e-mail has no "@". The alert's message is the text of the error element in the
		// server's answer.
		AddComment add = post("1003", "Nice", "rin.example.com");
		AlertDialog refused = alertOf(add);
		assertEquals("Please enter a valid e-mail address.", shadowOf(refused).getMessage().toString());
		// After the error alert is dismissed, the form stays open so the user can correct it. The
		// list for the post stays empty.
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refused.isShowing());
		assertFalse(add.isFinishing());
		loadedList(open(ListComment.class, "1003"), 0);
	}

	@Test
	public void failedLoadOffersRetry() throws Exception {
		// With the server down, the first load fails. The screen's alert offers a retry at item 0,
		// and the same screen then loads all three comments.
		StubServer.stop();
		ListComment help = open(ListComment.class, "22784");
		AlertDialog failed = alertOf(help);
		StubServer.start();
		shadowOf(failed).clickOnItem(0);
		loadedList(help, 3);
	}

	@Test
	public void failedPostOffersRetryThatPostsTheSameComment() throws Exception {
		StubServer.stop();
		// The dialog lists a retry at item 0 and "Quit" at item 1.
		AlertDialog failed = alertOf(post("1004", "Second try", "rin@example.com"));
		assertEquals("Quit", shadowOf(failed).getItems()[1].toString());
		StubServer.start();
		shadowOf(failed).clickOnItem(0);
		// The retry can show a new dialog, so the test waits on the latest alert rather than on
		// the failed one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Your comment has been posted!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			}
		});
		LinearLayout comments = loadedList(open(ListComment.class, "1004"), 1);
		assertEquals("Second try", text(((LinearLayout) comments.getChildAt(1)).getChildAt(0)));
	}

	@Test
	public void reloadAfterTheFirstCommentShowsItInsteadOfTheNoCommentsMessage() throws Exception {
		StubServer.start();
		final ListComment list = open(ListComment.class, "1005");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.findViewById(R.id.linearLayoutNoCommentsMessage).getVisibility() == View.VISIBLE;
			}
		});
		// Waiting for the post's alert makes sure the server holds the comment before the list is
		// reloaded.
		alertOf(post("1005", "First!", "rin@example.com"));
		shadowOf(list).clickMenuItem(0);
		loadedList(list, 1);
		assertEquals("Comments (1)", text(list.findViewById(R.id.textViewListCommentTitleText)));
		assertEquals(View.VISIBLE, list.findViewById(R.id.scrollViewListComment).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.linearLayoutNoCommentsMessage).getVisibility());
	}

	@Test
	public void reCreatedScreensKeepTheirPost() throws Exception {
		StubServer.start();
		// recreate() destroys and rebuilds each screen. Both screens must still use the post id
		// from the intent: the list loads its three comments, and the post succeeds.
		loadedList(Robolectric.buildActivity(ListComment.class, new Intent().putExtra("id", "22784")).setup().recreate().get(), 3);
		AddComment add = Robolectric.buildActivity(AddComment.class, new Intent().putExtra("id", "1006")).setup().recreate().get();
		type(add, R.id.editTextComment, "Kept");
		type(add, R.id.editTextName, "Rin");
		type(add, R.id.editTextEmail, "rin@example.com");
		add.findViewById(R.id.buttonPostComment).performClick();
		assertEquals("Your comment has been posted!", shadowOf(alertOf(add)).getMessage().toString());
	}

	@Test
	public void parserEdges() throws Exception {
		// A channel with no comment elements gives an empty list, not a failure.
		ArrayList<CommentMessage> comments = CommentMessageListParser.parse("<channel></channel>").getCommentMessages();
		assertEquals(0, comments.size());
		// Entities in the text are decoded, and comments keep their document order.
		comments = CommentMessageListParser.parse("<channel><comment><comment_content>a &amp; b</comment_content>"
				+ "<author>Mika</author><date>d1</date></comment><comment><comment_content>c</comment_content>"
				+ "<author>Jun</author><date>d2</date></comment></channel>").getCommentMessages();
		assertEquals(2, comments.size());
		assertEquals("a & b", comments.get(0).getCommentContent());
		assertEquals("Jun", comments.get(1).getAuthor());
		assertEquals("d2", comments.get(1).getDate());
		// no answer, a cut one or another document: the screen then offers a retry
		for (String bad : new String[] { null, "<channel><comment>", "<html></html>" }) {
			try {
				CommentMessageListParser.parse(bad);
				fail("must fail: " + bad);
			} catch (RuntimeException expected) {
			}
			try {
				ErrorMessageParser.parse(bad);
				fail("must fail: " + bad);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void errorMessageEdges() throws Exception {
		// The error text is read only from an error element that is a direct child of the channel.
		// When there is none, getError returns null.
		assertEquals("Please enter your name.", ErrorMessageParser.parse("<channel><error>Please enter your name.</error></channel>").getError());
		// no error element means the comment was taken
		assertNull(ErrorMessageParser.parse("<channel></channel>").getError());
		// only a direct child of the channel counts
		assertNull(ErrorMessageParser.parse("<channel><post><error>x</error></post></channel>").getError());
	}
}
