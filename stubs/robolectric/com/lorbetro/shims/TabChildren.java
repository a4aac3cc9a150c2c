// Robolectric shim (the host's part): Android starts a tab's activity through the system, which
// Robolectric lacks. This LocalActivityManager builds each child with Robolectric, gives it the
// manager's parent and hands its window to the TabHost.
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

    private final Map<String, ActivityController<? extends Activity>> children =
            new LinkedHashMap<String, ActivityController<? extends Activity>>();
    private String currentId;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        ActivityController<? extends Activity> child = children.get(id);
        if (child == null) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            child = Robolectric.buildActivity(type, intent);
            Activity parent = ReflectionHelpers.getField(manager, "mParent");
            ((ShadowActivity) Shadow.extract(child.get())).setParent(parent);
            child.setup();
            children.put(id, child);
        }
        currentId = id;
        return child.get().getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return currentId == null ? null : children.get(currentId).get();
    }

    @Implementation
    protected String getCurrentId() {
        return currentId;
    }

    @Implementation
    protected Activity getActivity(String id) {
        ActivityController<? extends Activity> child = children.get(id);
        return child == null ? null : child.get();
    }
}
