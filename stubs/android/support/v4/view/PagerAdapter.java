/*
 * Stand-in for the Android Support Library (support-v4) class of this name, which the banner slider
 * (com.daimajia.slider 1.1.5) is built against; its releases come from no registry reached here.
 * Only the members the slider calls, each doing the platform call it stands for.
 */
package android.support.v4.view;

/** The same adapter contract as AndroidX's PagerAdapter, whose members the slider calls. */
public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
}
