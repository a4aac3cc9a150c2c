// Robolectric shim (the host's part): Robolectric's own ViewAnimator shadow is a fake that only counts
// the displayed child (no visibility change, no in/out animations), so this empty shadow lets the real
// ViewAnimator (and ViewFlipper) run.
package com.lorbetro.shims;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
