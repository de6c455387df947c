package com.weldaro.slideshow;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the framework's ViewAnimator run: Robolectric's shadow of it breaks getNextView(). */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
