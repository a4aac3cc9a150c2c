/*
 * Robolectric tests of the start of the app: Splash, the change log dialog it shows on first run,
 * the SnapsSlideShow it starts on a touch, and the Main tab screen the slideshow starts after a
 * delay. Splash starts its next activity from its own thread, so nextStarted polls for it and runs
 * main-looper messages between tries. The second test runs Splash twice in one test, so the
 * first-run record kept by the first launch is what removes the dialog from the second.
 */
package com.lorbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TabHost;

import com.lorbetro.screens.Main;
import com.lorbetro.screens.SnapsNew;
import com.lorbetro.screens.SnapsSlideShow;
import com.lorbetro.screens.Splash;
import com.lorbetro.stubs.StubServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: Splash (with the change log on first run), the slideshow, the main tab screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        // Robolectric resets the stub server for each test, so it is started here before any
        // screen is built.
        StubServer.start();
    }

    /** The activity the app started next; Splash starts it from its own thread. */
    private Intent nextStarted() throws InterruptedException {
        // The method polls up to 100 times with 50 ms sleeps, about 5 s in all. It idles the main
        // looper each time so that messages posted from Splash's thread run. It returns null if
        // nothing was started.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    private static void touch(Splash splash) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (10, 10) is sent, with the down time and event time both set to
        // now.
        splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void startChainEndsOnTheMainTabScreen() throws Exception {
        Splash first = Robolectric.buildActivity(Splash.class).setup().get();
        // The change log is closed first; until then, touching Splash starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        touch(first);
        Intent slideShow = nextStarted();
        assertEquals(SnapsSlideShow.class.getName(), slideShow.getComponent().getClassName());

        SnapsSlideShow show = Robolectric.buildActivity(SnapsSlideShow.class, slideShow).setup().get();
        // Right after setup the slideshow has started nothing yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        // idleFor moves Robolectric's clock on 5 s, which runs the slideshow's delayed start of
        // Main.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(show.isFinishing());

        Main screen = Robolectric.buildActivity(Main.class, main).setup().get();
        TabHost tabs = screen.getTabHost();
        // Main has five tabs. The first shows SnapsNew and index 4 carries the tag "More".
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertTrue(screen.getLocalActivityManager().getCurrentActivity() instanceof SnapsNew);
        tabs.setCurrentTab(4);
        assertEquals("More", tabs.getCurrentTabTag());
    }

    @Test
    public void changeLogShowsOnFirstRunOnly() throws Exception {
        Splash first = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(log);
        assertTrue(log.isShowing());
        // The slideshow waits for the change log to close.
        Thread.sleep(300);
        // Even after 300 ms with the log open, no activity has been started.
        assertNull(shadowOf(app).getNextStartedActivity());
        log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        touch(first);
        assertEquals(SnapsSlideShow.class.getName(), nextStarted().getComponent().getClassName());

        // The reset means that getLatestAlertDialog afterwards can only return a dialog shown by
        // the second Splash.
        ShadowAlertDialog.reset();
        Splash later = Robolectric.buildActivity(Splash.class).setup().get();
        // This is the same application in the same test, so the first launch's record is seen and
        // no change log shows.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        touch(later);
        assertNotNull(nextStarted());
    }
}
