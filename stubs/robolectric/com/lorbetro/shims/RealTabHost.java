// Robolectric shim (the host's part): Robolectric's own TabHost shadow is a fake that starts no tab
// content, so this empty shadow lets the real TabHost run.
package com.lorbetro.shims;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
