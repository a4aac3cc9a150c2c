// Robolectric shim (the host's part): lets the real TabHost.TabSpec run.
package com.lorbetro.shims;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
