// Robolectric shim (the host's part): Robolectric's TabActivity shadow is a fake; this one lets the
// real TabActivity run.
package com.lorbetro.shims;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

@Implements(TabActivity.class)
public class RealTabActivity extends HostActivity {
}
