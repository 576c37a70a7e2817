/*
 * Hosts the annotation screen for captured feedback. An InstabugAnnotationScreen helper is created
 * in onCreate and receives the activity's lifecycle, back and click events. The activity inflates
 * the helper's top and bottom bar layouts into the helper's containers, colors them from an
 * SdkStyle, and routes button clicks back to the helper by view id. mSdkStyle is read right after
 * annotationScreen.onCreate(), so setStyle has to have been called by then.
 */
package com.instabug.library;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.instabug.library.internal.theming.SdkStyle;

/*
* In this activity feedback is captured.
* */
public class InstabugFeedbackActivity extends Activity implements _InstabugFeedbackActivity, View.OnClickListener {

    /**
     * Colors and drawables for the bars; null until setStyle runs.
     */
    private SdkStyle mSdkStyle;
    /**
     * Title view cached by findTitleView so the top bar is scanned at most until a match is found.
     */
    private TextView mTitleTextView;

    private InstabugAnnotationScreen annotationScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before anything else, since Android only accepts window features before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        annotationScreen = new InstabugAnnotationScreen(this);
        annotationScreen.onCreate();

        // The bar layouts go into containers looked up by id, so those containers must exist once
        // annotationScreen.onCreate() returns.
        getLayoutInflater().inflate(annotationScreen.getTopBarLayoutId(), (ViewGroup) findViewById(annotationScreen.getTopBarContainerId()));
        getLayoutInflater().inflate(annotationScreen.getBottomBarLayoutId(), (ViewGroup) findViewById(annotationScreen.getBottomBarContainerId()));

        setTopBarBackground(mSdkStyle.headerBackgroundDrawable);
        setToolBarBackground(mSdkStyle.toolbarBackgroundDrawable);

        // top bar
        if (findTitleView() != null) {
            // A nonzero text appearance resource takes precedence; 0 means none is set, so only
            // the foreground color is applied.
            if (mSdkStyle.headerTextAppearanceResId != 0) {
                mTitleTextView.setTextAppearance(this, mSdkStyle.headerTextAppearanceResId);
            } else {
                mTitleTextView.setTextColor(mSdkStyle.headerForegroundColor);
            }
        }

        ((ImageButton) findViewById(annotationScreen.getSendActionId())).setColorFilter(mSdkStyle.headerForegroundColor, PorterDuff.Mode.SRC_ATOP);
        ((ImageButton) findViewById(annotationScreen.getOpenComposerActionId())).setColorFilter(mSdkStyle.headerForegroundColor, PorterDuff.Mode.SRC_ATOP);
        ((ImageButton) findViewById(annotationScreen.getPickColorActionId())).setColorFilter(mSdkStyle.headerForegroundColor, PorterDuff.Mode.SRC_ATOP);
        ((ImageButton) findViewById(annotationScreen.getClearAnnotationsActionId())).setColorFilter(mSdkStyle.headerForegroundColor, PorterDuff.Mode.SRC_ATOP);
        ((ImageButton) findViewById(annotationScreen.getBackActionId())).setColorFilter(mSdkStyle.headerForegroundColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onResume() {
        super.onResume();
        annotationScreen.onResume();
    }

    @Override
    public void onBackPressed() {
        // The helper is told before super.onBackPressed() finishes the activity.
        annotationScreen.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The helper releases its state before the activity itself is torn down.
        annotationScreen.onDestroy();
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Returns the first direct TextView child of the top bar and caches it; nested views are not
     * searched, and null is returned when no child matches.
     */
    TextView findTitleView() {
        if (mTitleTextView != null) {
            return mTitleTextView;
        }

        ViewGroup titleBarViewGroup = (ViewGroup) findViewById(annotationScreen.getTopBarId());
        for (int i = 0; i < titleBarViewGroup.getChildCount(); i++) {
            View childView = titleBarViewGroup.getChildAt(i);
            if (childView instanceof TextView) {
                mTitleTextView = (TextView) childView;
                return mTitleTextView;
            }
        }
        return null;
    }

    @Override
    public void setTitle(String title) {
        if (findTitleView() != null) {
            findTitleView().setText(title);
        }
    }

    @Override
    public void setTopBarBackground(Drawable headerBackgroundDrawable) {
        // The top bar view itself gets the header drawable.
        findViewById(annotationScreen.getTopBarId()).setBackgroundDrawable(headerBackgroundDrawable);
    }

    @Override
    public void setToolBarBackground(Drawable toolbarBackgroundDrawable) {
        // The bottom bar's container, not the inflated bar, gets the toolbar drawable.
        findViewById(annotationScreen.getBottomBarContainerId()).setBackgroundDrawable(toolbarBackgroundDrawable);
    }

    @Override
    public void setStyle(SdkStyle style) {
        this.mSdkStyle = style;
    }

    /**
     * No work is needed when the helper reports its view as created.
     */
    @Override
    public void onViewCreated() {
    }

    @Override
    public void onBrushColorChanged(int currentColor) {
        View brushStrokeView = findViewById(annotationScreen.getBrushStrokeId());
        // currentColor is a color resource id, resolved through getResources() before being
        // applied to the stroke preview.
        brushStrokeView.setBackgroundColor(getResources().getColor(currentColor));
    }

    @Override
    public void onClick(View view) {
        // Any id other than the four listed, such as the back button, falls through to cancel.
        if (view.getId() == annotationScreen.getSendActionId()) {
            annotationScreen.onSendClicked();
        } else if (view.getId() == annotationScreen.getOpenComposerActionId()) {
            annotationScreen.openComposer();
        } else if (view.getId() == annotationScreen.getClearAnnotationsActionId()) {
            annotationScreen.clearAnnotations();
        } else if (view.getId() == annotationScreen.getPickColorActionId()) {
            annotationScreen.toggleColorPicker();
        } else{
            annotationScreen.onCancelClicked();
        }

    }
}
