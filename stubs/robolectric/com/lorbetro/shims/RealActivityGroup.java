// Robolectric shim (the host's part): Robolectric's ActivityGroup shadow is a fake; this one lets the
// real ActivityGroup and its LocalActivityManager run.
package com.lorbetro.shims;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class RealActivityGroup extends HostActivity {
}
