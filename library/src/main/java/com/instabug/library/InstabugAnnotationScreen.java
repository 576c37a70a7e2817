/*
 * Runs the feedback screen for a host activity that it reaches through _InstabugFeedbackActivity.
 * onCreate styles the host's bars from its theme, loads the layout by name, and wires the fields
 * and swatches. It then starts decoding the screenshot and finally calls onViewCreated. onResume
 * pushes the title and current brush colour into the host's bars, and the host's bar actions call
 * the public methods here. brushColor, a colour resource id, links the swatches, the
 * AnnotationView and the host's brush indicator. Sending validates the composer, uploads the drawn
 * view through Instabug and finishes the activity; onDestroy then deletes the screenshot file.
 */
package com.instabug.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.instabug.library.db.AsyncTasks.DeleteScreenshotTask;
import com.instabug.library.db.AsyncTasks.LoadScreenshotTask;
import com.instabug.library.internal.theming.SdkStyle;
import com.instabug.library.util.InstabugIdentifierResolver;
import com.instabug.library.view.AnnotationView;
import com.instabug.library.view.SlidingLayer;

/**
 * The feedback screen's work: the annotated screenshot, the colour and composer layers and the
 * sending of the report. The activity that hosts it brings its own top and bottom bars.
 */
public class InstabugAnnotationScreen implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Each name gives a button id color_<name>_button and a colour resource ig_<name>; the layout
     * and resources must have both for every entry.
     */
    private static final String[] SWATCHES = {"blue", "red", "green", "yellow", "orange", "gray"};

    private final _InstabugFeedbackActivity feedbackActivity;
    private Activity activity;
    /**
     * Set in onCreate; every id helper below goes through it, so none of them may be called before
     * onCreate.
     */
    private InstabugIdentifierResolver idResolver;

    private AnnotationView annotationView;
    private ProgressBar progressIndicator;
    private SlidingLayer colorsSlidingLayer;
    private SlidingLayer composerSlidingLayer;
    private EditText userEmail;
    private EditText userText;

    /**
     * A colour resource id, not a colour value; it starts at ig_blue, the same colour
     * AnnotationView starts with.
     */
    private int brushColor;
    /**
     * The screenshot file path from the intent extra; when null, nothing is decoded and the
     * spinner stays shown.
     */
    private String path;

    public InstabugAnnotationScreen(_InstabugFeedbackActivity feedbackActivity) {
        this.feedbackActivity = feedbackActivity;
    }

    public void onCreate() {
        activity = feedbackActivity.getActivity();
        idResolver = new InstabugIdentifierResolver(activity);

        feedbackActivity.setStyle(readStyle());
        activity.setContentView(idResolver.getIdentifier("instabug_feedback", "layout"));

        annotationView = (AnnotationView) activity.findViewById(id("annotation_view"));
        progressIndicator = (ProgressBar) activity.findViewById(id("progress_spinner"));
        colorsSlidingLayer = (SlidingLayer) activity.findViewById(id("colors_sliding_layer"));
        composerSlidingLayer = (SlidingLayer) activity.findViewById(id("composer_sliding_layer"));
        userEmail = (EditText) activity.findViewById(id("user_email"));
        userText = (EditText) activity.findViewById(id("text_composer"));

        Instabug instabug = Instabug.getInstance();
        if (!instabug.isEmailEnabled()) {
            userEmail.setVisibility(View.GONE);
            activity.findViewById(id("email_separator")).setVisibility(View.GONE);
        } else {
            userEmail.setHint(instabug.getEmailHint());
        }
        userText.setHint(instabug.getCommentHint());
        if (instabug.getDefaultEmail() != null && instabug.getDefaultEmail().trim().length() > 0) {
            userEmail.setText(instabug.getDefaultEmail().trim());
        }
        // Both fields send on the keyboard's Done action through onEditorAction.
        userEmail.setOnEditorActionListener(this);
        userText.setOnEditorActionListener(this);

        for (String swatch : SWATCHES) {
            View swatchButton = activity.findViewById(id("color_" + swatch + "_button"));
            // The tag holds the colour resource id that onClick reads back as the new brushColor.
            swatchButton.setTag(idResolver.getIdentifier("ig_" + swatch, "color"));
            swatchButton.setOnClickListener(this);
        }
        brushColor = idResolver.getIdentifier("ig_blue", "color");

        // getExtras() is null for an intent without extras, so the host must start this screen
        // with an extras bundle.
        path = activity.getIntent().getExtras().getString("SNAPSHOT_FILE_PATH");
        if (path != null) {
            // Decoding runs off the main thread; the image appears and the spinner hides only once
            // it finishes.
            new LoadScreenshotTask() {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    annotationView.setImageBitmap(bitmap);
                    annotationView.setVisibility(View.VISIBLE);
                    progressIndicator.setVisibility(View.GONE);
                }
            }.execute(path);
        }

        // Called last, once every view has been found and set up.
        feedbackActivity.onViewCreated();
    }

    /**
     * Reads the bars' look from the action bar style of the activity's theme, so they match the
     * host app. The attributes are in ascending order, as obtainStyledAttributes needs them.
     */
    private SdkStyle readStyle() {
        SdkStyle style = new SdkStyle();
        Resources.Theme theme = activity.getTheme();
        TypedValue value = new TypedValue();
        // Resolves the theme's action bar style to a resource id, following references to the
        // final style.
        theme.resolveAttribute(android.R.attr.actionBarStyle, value, true);

        TypedArray actionBarStyle = theme.obtainStyledAttributes(value.resourceId,
                new int[]{android.R.attr.background, android.R.attr.titleTextStyle, android.R.attr.backgroundSplit});
        style.headerBackgroundDrawable = actionBarStyle.getDrawable(0);
        Drawable splitBackground = actionBarStyle.getDrawable(2);
        // The bottom bar takes the split background when the style sets one; otherwise it takes
        // the header background, fetched a second time from index 0.
        style.toolbarBackgroundDrawable = splitBackground == null ? actionBarStyle.getDrawable(0) : splitBackground;
        // The title text style's resource id, or 0 when the style sets none.
        int titleTextStyle = actionBarStyle.getResourceId(1, 0);
        // All three values are read before recycling; the array must not be touched afterwards.
        actionBarStyle.recycle();

        // Where the theme colours its action bar through an overlay theme, the title's text
        // appearance would take the activity's colours, so the title gets the overlay's colour.
        Resources.Theme barTheme = activity.getResources().newTheme();
        // A copy of the activity theme, so an overlay can be applied to it without changing the
        // activity's own theme.
        barTheme.setTo(theme);
        if (theme.resolveAttribute(android.R.attr.actionBarTheme, value, true)) {
            barTheme.applyStyle(value.resourceId, true);
        } else {
            // Without an overlay the title text appearance is passed on whole; with one, only its
            // colour below is used.
            style.headerTextAppearanceResId = titleTextStyle;
        }
        // The colour is resolved in barTheme so that overlay colour attributes apply; white is
        // used when the title style has no text colour.
        TypedArray titleStyle = barTheme.obtainStyledAttributes(titleTextStyle, new int[]{android.R.attr.textColor});
        style.headerForegroundColor = titleStyle.getColor(0, Color.WHITE);
        titleStyle.recycle();
        return style;
    }

    private int id(String name) {
        return idResolver.getIdentifier(name, "id");
    }

    public int getTopBarLayoutId() {
        return idResolver.getIdentifier("instabug_top_bar", "layout");
    }

    public int getBottomBarLayoutId() {
        return idResolver.getIdentifier("instabug_bottom_bar", "layout");
    }

    public int getTopBarContainerId() {
        return id("top_bar_container");
    }

    public int getBottomBarContainerId() {
        return id("bottom_bar_container");
    }

    public int getTopBarId() {
        return id("top_bar");
    }

    public int getBackActionId() {
        return id("button_back");
    }

    public int getSendActionId() {
        return id("button_send");
    }

    public int getPickColorActionId() {
        return id("button_pick_color");
    }

    public int getOpenComposerActionId() {
        return id("button_add_message");
    }

    public int getClearAnnotationsActionId() {
        return id("button_clear_all");
    }

    public int getBrushStrokeId() {
        return id("brush_stroke");
    }

    /**
     * The bars exist from here on: they show the title and the brush colour.
     */
    public void onResume() {
        // This runs on every resume, so the bars get the title and the current colour again when
        // the activity comes back.
        feedbackActivity.setTitle(Instabug.getInstance().getAnnotationActivityTitle());
        feedbackActivity.onBrushColorChanged(brushColor);
    }

    public void onBackPressed() {
        // Nothing to keep: the activity finishes and onDestroy deletes the screenshot.
    }

    public void onDestroy() {
        // Runs however the screen ends, sent or cancelled; the task skips a null path.
        new DeleteScreenshotTask().execute(path);
    }

    public void onCancelClicked() {
        activity.finish();
    }

    public void clearAnnotations() {
        annotationView.deleteAnnotations();
    }

    /**
     * Only one layer is open at a time: the colours layer closes before the composer toggles.
     */
    public void openComposer() {
        if (colorsSlidingLayer.isOpened()) {
            colorsSlidingLayer.closeLayer(true);
        }
        composerSlidingLayer.toggle(true);
    }

    /**
     * Mirrors openComposer: the composer closes before the colours layer toggles.
     */
    public void toggleColorPicker() {
        if (composerSlidingLayer.isOpened()) {
            composerSlidingLayer.closeLayer(true);
        }
        colorsSlidingLayer.toggle(true);
    }

    /**
     * A swatch was picked: the colours layer closes and the brush takes the swatch's colour.
     */
    @Override
    public void onClick(View swatch) {
        colorsSlidingLayer.toggle(true);
        // The tag set in onCreate becomes the brush colour for the canvas and for the host's
        // indicator, and onResume pushes it again later.
        brushColor = (Integer) swatch.getTag();
        annotationView.changeColor(brushColor);
        feedbackActivity.onBrushColorChanged(brushColor);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only Done sends; other actions fall through. Returning false leaves the event
        // unconsumed, so the editor still runs its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onSendClicked();
        }
        return false;
    }

    /**
     * The comment is checked first, then the email; a failure shows its error in the composer and
     * sends nothing. Otherwise the annotated screenshot is sent and the screen closes, whether the
     * send went or failed.
     */
    public void onSendClicked() {
        Instabug instabug = Instabug.getInstance();
        // Whitespace counts as blank, e.g. "   " trims to empty and fails when a comment is
        // required.
        if (instabug.isCommentRequired() && userText.getText().toString().trim().isEmpty()) {
            showError(instabug.getCommentRequiredError(), userText);
            return;
        }
        // The platform email pattern must match the whole text untrimmed, so surrounding spaces
        // fail the check.
        if (instabug.isEmailRequired() && !Patterns.EMAIL_ADDRESS.matcher(userEmail.getText().toString()).matches()) {
            showError(instabug.getIncorrectEmailError(), userEmail);
            return;
        }
        if (composerSlidingLayer.isOpened()) {
            composerSlidingLayer.closeLayer(true);
        }

        // Not cancelable, so the user cannot dismiss it during the upload; only the listener below
        // dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, instabug.getPleaseWaitMessage(), false, false);
        // The picture is taken from the AnnotationView as drawn now, strokes included; with email
        // off, "" is sent instead of the field's text.
        instabug.reportBug(instabug.viewToBitmap(annotationView), userText.getText().toString(),
                instabug.isEmailEnabled() ? userEmail.getText().toString() : "", new Instabug.OnSendBugReportListener() {
                    @Override
                    public void onBugReportSent(boolean sent, String message) {
                        // The outcome is not checked: success and failure both dismiss the dialog
                        // and finish the activity.
                        progressDialog.dismiss();
                        activity.finish();
                    }
                });
    }

    private void showError(String error, EditText field) {
        // The composer is opened if closed, so the field in error can be seen and focused.
        if (!composerSlidingLayer.isOpened()) {
            openComposer();
        }
        Toast toast = Toast.makeText(activity, error, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        field.requestFocus();
    }
}
