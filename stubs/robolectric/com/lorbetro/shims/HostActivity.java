// Robolectric shim (the host's part): Robolectric's activity shadow, which also notes which activity
// asked for each result, so that the start harness can hand the result back to it as Android does.
package com.lorbetro.shims;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

    /** A startActivityForResult call: who asked, for what, under which code. */
    public static final class Request {
        public final Activity caller;
        public final Intent intent;
        public final int requestCode;

        Request(Activity caller, Intent intent, int requestCode) {
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    public static final List<Request> REQUESTS = new ArrayList<Request>();

    @RealObject
    private Activity activity;

    @Implementation
    protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        REQUESTS.add(new Request(activity, intent, requestCode));
        reflector(ActivityForResult.class, activity).startActivityForResult(intent, requestCode, options);
    }

    @ForType(Activity.class)
    interface ActivityForResult {
        @Direct
        void startActivityForResult(Intent intent, int requestCode, Bundle options);
    }
}
