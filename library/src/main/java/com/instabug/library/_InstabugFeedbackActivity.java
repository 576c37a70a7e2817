package com.instabug.library;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.instabug.library.internal.theming.SdkStyle;

/**
 * What InstabugAnnotationScreen needs from the activity that hosts it.
 */
public interface _InstabugFeedbackActivity {

    /**
     * onCreate calls this first and keeps the result for all later work.
     */
    Activity getActivity();

    void setTitle(String title);

    void setTopBarBackground(Drawable headerBackgroundDrawable);

    void setToolBarBackground(Drawable toolbarBackgroundDrawable);

    void setStyle(SdkStyle style);

    /**
     * Called at the end of onCreate, once the layout is set and its views are found.
     */
    void onViewCreated();

    /**
     * @param currentColor a colour resource id
     */
    void onBrushColorChanged(int currentColor);
}
