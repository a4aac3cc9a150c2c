// Robolectric shim (the host's part): Android starts a tab's activity through the system, which
// Robolectric lacks. This LocalActivityManager builds each child with Robolectric, gives it the
// manager's parent, hands its window to the TabHost and passes the parent's pause, stop and resume on
// to the current tab's activity.
package com.lorbetro.shims;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalActivityManager.class)
public class TabChildren {

    @RealObject
    private LocalActivityManager manager;

    /** A tab's activity and where it stands in its life. */
    private static final class Child {
        final ActivityController<? extends Activity> controller;
        boolean resumed;
        boolean stopped;

        Child(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        void resume() {
            if (stopped) {
                controller.restart();
                stopped = false;
            }
            if (!resumed) {
                controller.resume();
                resumed = true;
            }
        }

        void pause() {
            if (resumed) {
                controller.pause();
                resumed = false;
            }
        }
    }

    private final Map<String, Child> children = new LinkedHashMap<String, Child>();
    private String currentId;
    /** Whether the parent is resumed: only then is the current tab's activity resumed too. */
    private boolean resumed;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        Child child = children.get(id);
        if (child == null) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            child = new Child(Robolectric.buildActivity(type, intent));
            Activity parent = ReflectionHelpers.getField(manager, "mParent");
            ((ShadowActivity) Shadow.extract(child.controller.get())).setParent(parent);
            // Not made visible on its own: the TabHost puts the child's window into its content.
            child.controller.create().start().postCreate(null);
            children.put(id, child);
        }
        if (currentId != null && !currentId.equals(id)) {
            children.get(currentId).pause();
        }
        currentId = id;
        if (resumed) {
            child.resume();
        }
        return child.controller.get().getWindow();
    }

    @Implementation
    protected void dispatchResume() {
        resumed = true;
        if (currentId != null) {
            children.get(currentId).resume();
        }
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        resumed = false;
        if (currentId != null) {
            children.get(currentId).pause();
        }
    }

    @Implementation
    protected void dispatchStop() {
        for (Child child : children.values()) {
            if (!child.stopped) {
                child.pause();
                child.controller.stop();
                child.stopped = true;
            }
        }
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return currentId == null ? null : children.get(currentId).controller.get();
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected Activity getActivity(String id) {
        Child child = children.get(id);
        return child == null ? null : child.controller.get();
    }
}
