// The start harness (the host's part): runs the app inside Robolectric from its launcher activity,
// with the server stand-in up, and plays the device: it starts the activities that the app starts,
// hands results back, shows the screen as text and takes typed commands, one a line (see HELP).
package com.lorbetro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.text.Html;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbetro.screens.Splash;
import com.lorbetro.shims.HostActivity;
import com.lorbetro.shims.WallpaperHost;
import com.lorbetro.stubs.StubServer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static final String HELP = "commands: tap ID|TEXT|image N · touch X Y · swipe X1 Y1 X2 Y2 · pinch X Y FACTOR · type ID TEXT · ime ID · item [ID] N · back · menu [N] · "
            + "wait MS · show · screenshot FILE · wallpaper settings|FILE · start ACTIVITY · server stop|start · quit";

    /** An activity on the device's stack, with the request that started it, if it was for a result. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final HostActivity.Request request;

        Entry(ActivityController<? extends Activity> controller, HostActivity.Request request) {
            this.controller = controller;
            this.request = request;
        }
    }

    final List<Entry> stack = new ArrayList<Entry>();
    final Application app = RuntimeEnvironment.getApplication();
    int toastsSeen;

    @Test
    public void run() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's SD card
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(app, Splash.class);
        launch(launcher, null);
        settle(300);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(300);
            show();
        }
        StubServer.stop();
    }

    void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String verb = words[0];
        String arg = words.length > 1 ? line.substring(verb.length()).trim() : "";
        if (verb.equals("tap")) {
            View view = arg.matches("image \\d+") ? image(top().controller.get().getWindow().getDecorView(),
                    new int[] { Integer.parseInt(words[2]) }) : find(arg);
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                // A list's row: the list hears the click, as on a touch screen.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        } else if (verb.equals("type")) {
            ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
        } else if (verb.equals("ime")) {
            TextView field = (TextView) find(arg);
            int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        } else if (verb.equals("item")) {
            AdapterView<?> list = words.length > 2 ? (AdapterView<?>) find(words[1]) : null;
            for (View window : windows()) {
                list = list != null ? list : firstOf(window, AdapterView.class);
            }
            int position = Integer.parseInt(words[words.length - 1]);
            // The row handed to the click is a fresh view from the adapter, not the row the list
            // shows; on a device the listener gets the touched row's own view.
            View item = list.getAdapter().getView(position, null, list);
            list.setSelection(position);
            if (!list.performItemClick(item, position, list.getAdapter().getItemId(position))
                    && list.getOnItemSelectedListener() == null) {
                System.out.println("! nothing listens to that list's clicks");
            }
        } else if (verb.equals("touch")) {
            // A finger's tap at a point of the top window (for views that show neither an id nor a text).
            View decor = windows().get(0);
            long now = android.os.SystemClock.uptimeMillis();
            float x = Float.parseFloat(words[1]);
            float y = Float.parseFloat(words[2]);
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        } else if (verb.equals("swipe")) {
            // A finger's drag from X1,Y1 to X2,Y2.
            String[] at = arg.split("\\s+");
            fingers(new float[][] { { Float.parseFloat(at[0]), Float.parseFloat(at[1]) } },
                    new float[][] { { Float.parseFloat(at[2]), Float.parseFloat(at[3]) } });
        } else if (verb.equals("pinch")) {
            // Two fingers, one above the other about X,Y, 100 px apart, then FACTOR times as far apart.
            String[] at = arg.split("\\s+");
            float x = Float.parseFloat(at[0]);
            float y = Float.parseFloat(at[1]);
            float apart = 50 * Float.parseFloat(at[2]);
            fingers(new float[][] { { x, y - 50 }, { x, y + 50 } }, new float[][] { { x, y - apart }, { x, y + apart } });
        } else if (verb.equals("back")) {
            back();
        } else if (verb.equals("menu")) {
            menu(arg);
        } else if (verb.equals("wait")) {
            settle(Integer.parseInt(arg));
        } else if (verb.equals("screenshot")) {
            screenshot(arg);
        } else if (verb.equals("wallpaper")) {
            wallpaper(arg);
        } else if (verb.equals("server")) {
            // The server stand-in goes away ("server stop") and comes back ("server start").
            if (arg.equals("stop")) {
                StubServer.stop();
            } else {
                StubServer.start();
            }
        } else if (verb.equals("start")) {
            // An activity that nothing in the app starts, as the device starts it (by its class name in screens).
            launch(new Intent().setClassName(app, "com.lorbetro.screens." + arg), null);
        } else if (!verb.equals("show")) {
            System.out.println(HELP);
        }
    }

    // ---- the device: starting, finishing and results

    void launch(Intent intent, HostActivity.Request request) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("! no such activity: " + intent.getComponent());
            return;
        }
        // The old top is paused and stopped before the new activity is even built; on Android the
        // new one is created, started and resumed between the old one's onPause and its onStop.
        if (!stack.isEmpty()) {
            top().controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Entry(controller, request));
        controller.setup();
    }

    /** Lets loopers and background work run for about ms, then serves what the app asked of the device. */
    void settle(int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            frame();
        } while (System.currentTimeMillis() < end | serve());
    }

    /** Draws the top window as a device's frame does, at the frame's time, so that view animations run and end. */
    void frame() {
        if (stack.isEmpty()) {
            return;
        }
        View decor = top().controller.get().getWindow().getDecorView();
        Object attachInfo = org.robolectric.util.ReflectionHelpers.getField(decor, "mAttachInfo");
        if (attachInfo == null || decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        org.robolectric.util.ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Starts what was started and finishes what finished; true when it did anything. */
    boolean serve() {
        boolean acted = false;
        if (!stack.isEmpty() && focused().isFinishing() && focused() != top().controller.get()) {
            // A tab's activity that finishes takes its hosts with it, as on Android (finishFromChild).
            top().controller.get().finish();
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            acted = true;
            HostActivity.Request request = null;
            for (HostActivity.Request r : HostActivity.REQUESTS) {
                if (r.intent == next || r.intent.filterEquals(next)) {
                    request = r;
                }
            }
            HostActivity.REQUESTS.remove(request);
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(next, request);
            } else if (Intent.ACTION_VIEW.equals(next.getAction()) && next.getData() != null
                    && String.valueOf(next.getData().getScheme()).matches("https?")) {
                browse(next.getDataString());
            } else {
                System.out.println("[device] " + describe(next));
            }
        }
        while (!stack.isEmpty() && top().controller.get().isFinishing()) {
            acted = true;
            Entry done = stack.remove(stack.size() - 1);
            Activity finished = done.controller.get();
            // The finished activity is stopped and destroyed before its caller restarts; on
            // Android the caller resumes first, and the finished one's onStop and onDestroy come
            // after.
            done.controller.pause().stop().destroy();
            if (!stack.isEmpty()) {
                // As on Android: the caller restarts (onRestart, onStart), gets the result, then resumes.
                top().controller.restart();
                if (done.request != null) {
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, done.request.caller,
                            "onActivityResult",
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, done.request.requestCode),
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()));
                }
                top().controller.resume();
            }
        }
        return acted;
    }

    /** The device's browser: opens the page and follows its redirects; one to an app's address goes to the activity that filters it. */
    void browse(String url) {
        try {
            for (int hops = 0; hops < 10; hops++) {
                HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
                page.setInstanceFollowRedirects(false);
                int status = page.getResponseCode();
                String location = page.getHeaderField("Location");
                // The page itself is never shown: only each hop's address and status are printed,
                // and after ten redirects the loop ends without a message.
                System.out.println("[browser] " + url + " -> " + status);
                if (status / 100 != 3 || location == null) {
                    return;
                }
                Uri target = Uri.parse(location);
                if (target.getScheme() != null && !target.getScheme().matches("https?")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, target);
                    ResolveInfo filter = app.getPackageManager().resolveActivity(intent, 0);
                    if (filter == null) {
                        System.out.println("[browser] no app opens " + location);
                        return;
                    }
                    intent.setClassName(app, filter.activityInfo.name);
                    // Any activity of the filtering class already on the stack gets onNewIntent,
                    // whatever its launch mode; on Android that happens only for singleTop,
                    // singleTask or singleInstance activities, and a standard one is started anew.
                    for (Entry entry : stack) {
                        if (entry.controller.get().getClass().getName().equals(filter.activityInfo.name)) {
                            entry.controller.newIntent(intent);
                            return;
                        }
                    }
                    launch(intent, null);
                    return;
                }
                url = new URL(new URL(url), location).toString();
            }
        } catch (IOException e) {
            System.out.println("[browser] " + e);
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(" ").append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                text.append(" ").append(key).append("=").append(value instanceof Intent ? "{" + describe((Intent) value) + "}"
                        : value instanceof String[] ? java.util.Arrays.toString((String[]) value) : value);
            }
        }
        return text.toString();
    }

    Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity that has the user's attention: the top one, or its current tab's, all the way down. */
    Activity focused() {
        Activity activity = top().controller.get();
        while (activity instanceof ActivityGroup && ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity() != null) {
            activity = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
        }
        return activity;
    }

    void back() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (onTop(dialogs.get(i))) {
                // The top dialog takes the key, as on a device (a cancelable one closes).
                dialogs.get(i).dispatchKeyEvent(down);
                dialogs.get(i).dispatchKeyEvent(up);
                return;
            }
        }
        focused().dispatchKeyEvent(down);
        focused().dispatchKeyEvent(up);
    }

    /** Fingers that touch the top window at their start points, move to their end points together, and lift. */
    void fingers(float[][] from, float[][] to) {
        View decor = windows().get(0);
        int count = from.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        long downTime = SystemClock.uptimeMillis();
        int steps = 10;
        // The first finger goes down, then the others; each step moves all; the others lift, then the first.
        for (int event = 0; event <= steps + 2 * count; event++) {
            int step = Math.max(0, Math.min(steps, event - count + 1));
            for (int i = 0; i < count; i++) {
                coords[i].x = from[i][0] + (to[i][0] - from[i][0]) * step / steps;
                coords[i].y = from[i][1] + (to[i][1] - from[i][1]) * step / steps;
            }
            int action = MotionEvent.ACTION_MOVE;
            int pointers = count;
            if (event < count) {
                action = event == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | event << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                pointers = event + 1;
            } else if (event > steps + count) {
                pointers = steps + 2 * count - event + 1;
                action = pointers == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | (pointers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                    0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    void menu(String arg) {
        Activity activity = focused();
        // A new menu is made and onCreateOptionsMenu runs on every menu command; Android calls it
        // once per activity until the menu is invalidated, and only onPrepareOptionsMenu each time
        // the menu opens.
        Menu menu = new RoboMenu(activity);
        if (!activity.onCreateOptionsMenu(menu) | !activity.onPrepareOptionsMenu(menu) || menu.size() == 0) {
            System.out.println("! no options menu here");
            return;
        }
        if (arg.length() == 0) {
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("  menu " + menu.getItem(i).getItemId() + ": " + menu.getItem(i).getTitle());
            }
            return;
        }
        MenuItem item = menu.findItem(Integer.parseInt(arg));
        if (item == null) {
            System.out.println("! no such menu item");
        } else {
            activity.onOptionsItemSelected(item);
        }
    }

    // ---- the device's live wallpaper

    Bitmap[] wallpaperScreens;

    /** The app's live wallpaper as the device's chooser finds it: "wallpaper settings" opens its settings;
     *  "wallpaper FILE" sets it (once) and saves its portrait and landscape screens side by side. */
    void wallpaper(String arg) throws Exception {
        ResolveInfo service = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        WallpaperInfo info = new WallpaperInfo(app, service);
        if (arg.equals("settings")) {
            launch(new Intent().setClassName(app, info.getSettingsActivity()), null);
            return;
        }
        if (wallpaperScreens == null) {
            WallpaperService host = Robolectric.setupService(Class.forName(info.getServiceName()).asSubclass(WallpaperService.class));
            // The surfaces are fixed at 480x800 and 800x480, whatever the display metrics say,
            // while a device gives the engine a surface of the screen's size. Both engines are
            // made only once, so a later call saves whatever those two engines have drawn into
            // their bitmaps since.
            wallpaperScreens = new Bitmap[] { WallpaperHost.show(host, 480, 800).bitmap, WallpaperHost.show(host, 800, 480).bitmap };
        }
        Bitmap both = Bitmap.createBitmap(480 + 800, 800, Bitmap.Config.ARGB_8888);
        both.eraseColor(0xFF808080);
        Canvas canvas = new Canvas(both);
        canvas.drawBitmap(wallpaperScreens[0], 0, 0, null);
        canvas.drawBitmap(wallpaperScreens[1], 480, 0, null);
        FileOutputStream out = new FileOutputStream(arg);
        both.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[wallpaper] " + info.loadLabel(app.getPackageManager()) + " " + arg + ": portrait 480x800, landscape 800x480");
    }

    // ---- the screen

    /** The windows, topmost first: the dialogs that show, then the top activity's. */
    List<View> windows() {
        List<View> windows = new ArrayList<View>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (onTop(dialogs.get(i))) {
                windows.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        windows.add(top().controller.get().getWindow().getDecorView());
        return windows;
    }

    /** A dialog that shows over the top activity (or its tabs), not one left over an activity below. */
    boolean onTop(Dialog dialog) {
        // The activity that the dialog was made for: AlertDialog.Builder's dialogs have no owner, only its context.
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Activity owner = context instanceof Activity ? (Activity) context : dialog.getOwnerActivity();
        for (Activity a = owner; a != null; a = a.getParent()) {
            if (a == top().controller.get()) {
                return dialog.isShowing();
            }
        }
        return owner == null && dialog.isShowing();
    }

    View find(String key) {
        for (View window : windows()) {
            View found = find(window, key);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("nothing shows as " + key);
    }

    View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || key.equals(drawableName(view))
                || (view instanceof TextView && key.equals(String.valueOf(((TextView) view).getText())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The image view shown n-th (from 0) under view, for pictures that have no id, text or resource (a snap's frame). */
    static View image(View view, int[] n) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ImageView && n[0]-- == 0) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = image(((ViewGroup) view).getChildAt(i), n);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() < 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId()); // an id the code made (e.g. a favorite's frame): tap it by number
        }
    }

    /** "@name" of the resource an image button without id shows (the share box's icons), to tap it by. */
    static String drawableName(View view) {
        if (!(view instanceof ImageButton) || ((ImageButton) view).getDrawable() == null) {
            return null;
        }
        int resId = shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId();
        return resId <= 0 ? null : "@" + view.getResources().getResourceEntryName(resId);
    }

    void show() {
        if (stack.isEmpty()) {
            System.out.println("== (no activity: the app has ended)");
            return;
        }
        StringBuilder title = new StringBuilder("== " + top().controller.get().getClass().getSimpleName());
        for (Activity a = top().controller.get(); a instanceof ActivityGroup
                && ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() != null;) {
            a = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
            title.append(" > ").append(a.getClass().getSimpleName());
        }
        System.out.println(title);
        StringBuilder text = new StringBuilder();
        dump(top().controller.get().getWindow().getDecorView(), "", text);
        System.out.print(text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (onTop(dialog)) {
                System.out.println("-- dialog");
                StringBuilder dialogText = new StringBuilder();
                dump(dialog.getWindow().getDecorView(), "", dialogText);
                System.out.print(dialogText);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only the latest toast's text is printed, however many toasts came since the last screen;
        // a device shows each one in turn.
        if (toasts.size() > toastsSeen) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = toasts.size();
    }

    void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String line = null;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            line = view.getClass().getSimpleName() + (id == null ? "" : " #" + id) + " \"" + text + "\""
                    + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " [checked]" : "")
                    + (!view.isEnabled() ? " [disabled]" : "");
        } else if (view instanceof WebView) {
            line = "WebView" + (id == null ? "" : " #" + id) + " " + webText((WebView) view);
        } else if (id != null || view instanceof ImageView || view instanceof AdapterView || view instanceof ProgressBar) {
            line = view.getClass().getSimpleName() + (id == null ? "" : " #" + id)
                    + (view instanceof AdapterView ? " (" + ((AdapterView<?>) view).getCount() + " items)" : "")
                    + (view.getContentDescription() != null ? " '" + view.getContentDescription() + "'" : "")
                    + (id == null && drawableName(view) != null ? " " + drawableName(view) : "");
        }
        String childIndent = indent;
        if (line != null) {
            out.append(indent).append(line).append('\n');
            childIndent = indent + "  ";
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView && ((AdapterView<?>) view).getChildCount() == 0)) {
            ViewGroup group = (ViewGroup) view;
            if (group instanceof android.widget.ViewAnimator) {
                View current = ((android.widget.ViewAnimator) group).getCurrentView();
                if (current != null) {
                    dump(current, childIndent, out);
                }
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), childIndent, out);
            }
        }
    }

    /** A web view's page as text: the HTML it was handed, else the address it loaded. */
    static String webText(WebView web) {
        ShadowWebView shadow = shadowOf(web);
        String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
                : shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : null;
        if (html == null) {
            return "<" + shadow.getLastLoadedUrl() + ">";
        }
        String text = Html.fromHtml(html).toString().replaceAll("\\s+", " ").trim();
        return "\"" + (text.length() > 400 ? text.substring(0, 400) + "..." : text) + "\"";
    }

    void screenshot(String file) throws Exception {
        View decor = top().controller.get().getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        // Only the activity's window is drawn: dialogs and toasts that show over it are left out,
        // unlike a device's screenshot.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[screenshot] " + file + " " + width + "x" + height);
    }
}
