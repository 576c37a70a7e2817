package com.instabug.library.internal.theming;

import android.graphics.drawable.Drawable;

/**
 * The look of the feedback screen's bars, taken from the host app's theme.
 */
public class SdkStyle {

    public Drawable headerBackgroundDrawable;
    public Drawable toolbarBackgroundDrawable;
    /**
     * Stays 0 when the theme colours the title through an action bar overlay theme.
     */
    public int headerTextAppearanceResId;
    public int headerForegroundColor;
}
