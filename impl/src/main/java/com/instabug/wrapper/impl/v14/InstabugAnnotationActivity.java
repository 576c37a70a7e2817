/*
 * Shows a saved screenshot under a drawing layer where the user can draw in a chosen brush colour,
 * type a comment and an optional email, and send the result as a bug report. onCreate creates
 * idResolver first, because every view, layout, menu, colour and drawable is found by resource
 * name through it. It then styles the bottom bars from the action bar theme, wires the listeners
 * and loads the screenshot named by the SNAPSHOT_FILE_PATH extra on a background task. The done
 * menu item, or the keyboard's done action, runs sendBugReport, which checks the input and
 * finishes the activity once the report callback fires. onDestroy deletes the screenshot file and
 * drops view and drawable references.
 */
package com.instabug.wrapper.impl.v14;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.instabug.library.Instabug;
import com.instabug.library.db.AsyncTasks.DeleteScreenshotTask;
import com.instabug.library.db.AsyncTasks.LoadScreenshotTask;
import com.instabug.library.pref.InstabugPreferences;
import com.instabug.library.util.InstabugIdentifierResolver;
import com.instabug.library.view.AnnotationView;
import com.instabug.library.view.SlidingLayer;

/**
 * An activity which displays an annotation layer on top of a
 * taken screenshot.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class InstabugAnnotationActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

    // Resource names and types
    public static final String ACTIVITY_INSTABUG = "activity_instabug";
    /**
     * Resource type names, passed as the second argument of idResolver.getIdentifier; the other
     * constants are entry names looked up under one of these types.
     */
    public static final String LAYOUT = "layout";
    public static final String ID = "id";
    public static final String ANNOTATION_VIEW = "annotation_view";
    public static final String OPTIONS_HOLDER = "options_holder";
    public static final String COLORS_SLIDING_LAYER = "colors_sliding_layer";
    public static final String COMPOSER_SLIDING_LAYER = "composer_sliding_layer";
    public static final String COLOR_BLUE_BUTTON = "color_blue_button";
    public static final String COLOR_RED_BUTTON = "color_red_button";
    public static final String COLOR_GREEN_BUTTON = "color_green_button";
    public static final String COLOR_YELLOW_BUTTON = "color_yellow_button";
    public static final String COLOR_ORANGE_BUTTON = "color_orange_button";
    public static final String COLOR_GRAY_BUTTON = "color_gray_button";
    public static final String BUTTON_PICK_COLOR = "button_pick_color";
    public static final String BUTTON_ADD_MESSAGE = "button_add_message";
    public static final String BUTTON_CLEAR_ALL = "button_clear_all";
    public static final String PROGRESS_SPINNER = "progress_spinner";
    public static final String USER_EMAIL = "user_email";
    public static final String EMAIL_SEPARATOR = "email_separator";
    public static final String TEXT_COMPOSER = "text_composer";
    public static final String COLOR_SELECTOR_CONTAINER = "color_selector_container";
    public static final String BRUSH_STROKE = "brush_stroke";
    public static final String BRUSH_ICON = "brush_icon";
    public static final String ANNOTATION_VIEW_HOLDER = "annotation_view_holder";
    /**
     * Colour resource names for the six swatches; onClick passes their resolved ids, not ARGB
     * values, to the annotation view and to getColor.
     */
    public static final String IG_BLUE = "ig_blue";
    public static final String COLOR = "color";
    public static final String IG_RED = "ig_red";
    public static final String IG_GREEN = "ig_green";
    public static final String IG_GRAY = "ig_gray";
    public static final String IG_YELLOW = "ig_yellow";
    public static final String IG_ORANGE = "ig_orange";
    public static final String ANNOTATION_ACTIVITY_MENU = "annotation_activity_menu";
    public static final String MENU_ANNOTATION_DONE = "menu_annotation_done";
    public static final String IC_ACTION_BUG = "ic_action_bug";
    public static final String DRAWABLE = "drawable";
    public static final String MENU = "menu";
    
    
    /**
     * Views bound in onCreate and set to null in onDestroy; callbacks that can run after
     * onDestroy, such as the screenshot task, must check for null before touching them.
     */
    AnnotationView mAnnotationView;
    LinearLayout mOptionsHolder;
    LinearLayout mColorSelectorContainer;
    /**
     * The colour panel and the composer panel; each open helper closes the other panel before
     * toggling its own.
     */
    SlidingLayer mColorsSlidingLayer;
    SlidingLayer mComposerSlidingLayer;

    /**
     * The six colour swatches share this activity as their click listener, so onClick tells them
     * apart by comparing the clicked view against each field.
     */
    FrameLayout mBlueButton;
    FrameLayout mRedButton;
    FrameLayout mGreenButton;
    FrameLayout mYellowButton;
    FrameLayout mOrangeButton;
    FrameLayout mGrayButton;
    FrameLayout mOpenColorSelector;
    FrameLayout mAnnotationViewContainer;

    ImageButton mOpenMessageComposer;
    ImageButton mClearAnnotations;

    ImageView mBrushIcon;

    /**
     * Preview of the current brush colour: onCreate sets it to blue and onClick updates it on each
     * swatch tap.
     */
    View mBrushStroke;
    View mEmailSeparator;

    ProgressBar mProgressIndicator;

    EditText mUserEmail;
    EditText mUserText;

    /**
     * Backgrounds read in applyStyle from the theme's action bar style and reused for the bottom
     * option bar and the colour selector bar.
     */
    Drawable actionBarBackground;
    private Drawable actionBarSplitBackground;

    int defaultDoneColor;

    /**
     * Text colour of the platform action bar title, stored by applyStyle; 0 means no title view
     * was found, and onCreateOptionsMenu then leaves the done icon untinted.
     */
    private int doneButtonColor;

    /**
     * True while the composer panel has forced the soft keyboard open; it keeps onOpened and
     * onClosed from toggling the keyboard twice, because a second toggle would reverse the first.
     */
    boolean keyboardOpened = false;

    /**
     * Created at the start of onCreate, before any lookup, and set to null in onDestroy, so no
     * resource lookup may happen after destruction.
     */
    InstabugIdentifierResolver idResolver;

    /**
     * Screenshot file path from the launching intent, used once to load the image and again in
     * onDestroy to delete the file.
     */
    private String path;

    /**
     * Closes the colour panel with animation if it is open, then toggles the composer, so a second
     * tap on the message button closes the composer again.
     */
    public void onOpenComposerLayer() {
        if (mColorsSlidingLayer.isOpened()) {
            mColorsSlidingLayer.closeLayer(true);
        }

        mComposerSlidingLayer.toggle(true);
    }

    /**
     * Mirror of onOpenComposerLayer: closes an open composer first, then toggles the colour panel.
     */
    public void onOpenColorsLayer() {
        if (mComposerSlidingLayer.isOpened()) {
            mComposerSlidingLayer.closeLayer(true);
        }

        mColorsSlidingLayer.toggle(true);
    }


    public void changeColor(Button button) {

    }



    /**
     * Inflates the menu found by name and, when the done item exists and applyStyle stored a
     * nonzero title colour, replaces its icon with the bug drawable tinted to that colour.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(idResolver.getIdentifier(ANNOTATION_ACTIVITY_MENU, MENU), menu);
        final MenuItem item = menu.findItem(idResolver.getIdentifier(MENU_ANNOTATION_DONE, ID));

        if(item != null) {
            if(doneButtonColor != 0) {
                Drawable icon = this.getResources().getDrawable(idResolver.getIdentifier(IC_ACTION_BUG, DRAWABLE));
                // SRC_ATOP keeps the icon's alpha shape and paints it in the title colour, so the
                // icon matches the action bar text.
                icon.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);

                item.setIcon(icon);
            }
        }

        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The home arrow leaves without sending anything; the done item sends the report; any other
     * item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == idResolver.getIdentifier(MENU_ANNOTATION_DONE, ID)) {
            sendBugReport();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in a fixed order: a required comment first, then a required email. On the first
     * failure it opens the composer, shows the library's error text in a centred long toast,
     * focuses the field at fault and returns without sending. For example, a comment of three
     * spaces trims to empty and is rejected when comments are required.
     */
    private void sendBugReport() {
        if(Instabug.getInstance().isCommentRequired() && mUserText.getText().toString().trim().isEmpty()) {
            if(!mComposerSlidingLayer.isOpened())
                mComposerSlidingLayer.openLayer(true);

            Toast t = Toast.makeText(InstabugAnnotationActivity.this, Instabug.getInstance().getCommentRequiredError(), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);

            t.show();

            mUserText.requestFocus();

            return;
        }

        if(Instabug.getInstance().isEmailRequired() && !Patterns.EMAIL_ADDRESS.matcher(mUserEmail.getText().toString()).matches()) {
            if(!mComposerSlidingLayer.isOpened())
                mComposerSlidingLayer.openLayer(true);

            Toast t = Toast.makeText(InstabugAnnotationActivity.this, Instabug.getInstance().getIncorrectEmailError(), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);

            t.show();

            mUserEmail.requestFocus();

            return;
        }

        // Closing the composer fires onClosed, which hides the keyboard if this activity forced it
        // open, before the progress dialog appears.
        if(mComposerSlidingLayer.isOpened())
            mComposerSlidingLayer.closeLayer(true);

        // The dialog has no title, is not indeterminate and cannot be cancelled, so the user
        // cannot dismiss it while the report is in flight.
        final ProgressDialog progressDialog = ProgressDialog.show(InstabugAnnotationActivity.this, null, Instabug.getInstance().getPleaseWaitMessage(), false, false);

        // Renders mAnnotationView into a bitmap through the library, so the report carries what
        // that view displays.
        Bitmap bmp = Instabug.getInstance().viewToBitmap(mAnnotationView);

        // When email is disabled an empty string is sent in place of the field text. The callback
        // dismisses the dialog and finishes the activity whatever the failed flag or message say.
        Instabug.getInstance().reportBug(bmp, mUserText.getText().toString(), Instabug.getInstance().isEmailEnabled() ? mUserEmail.getText().toString() : "", new Instabug.OnSendBugReportListener() {
            @Override
            public void onBugReportSent(boolean failed, String message) {
                progressDialog.dismiss();
                InstabugAnnotationActivity.this.finish();
            }
        });
    }

    /**
     * Order matters: idResolver must exist before any lookup, and the action bar check runs before
     * any view is built. The launching intent must carry an extras bundle holding the screenshot
     * path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        idResolver = new InstabugIdentifierResolver(this);

        // Fails fast with IllegalStateException when the theme supplies no action bar, since the
        // title, the up button and the done menu item all live there.
        if(getActionBar() == null) {
            throw new IllegalStateException("ActionBar not found. Please make sure your theme contains an ActionBar");
        }

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setTitle(Instabug.getInstance().getAnnotationActivityTitle());

        // The orientation is locked before the layout is inflated.
        lockOrientation();

        setContentView(idResolver.getIdentifier(ACTIVITY_INSTABUG, LAYOUT));

        mAnnotationView = (AnnotationView) findViewById(idResolver.getIdentifier(ANNOTATION_VIEW, ID));

        mOptionsHolder = (LinearLayout) findViewById(idResolver.getIdentifier(OPTIONS_HOLDER, ID));

        mColorsSlidingLayer = (SlidingLayer) findViewById(idResolver.getIdentifier(COLORS_SLIDING_LAYER, ID));
        mComposerSlidingLayer = (SlidingLayer) findViewById(idResolver.getIdentifier(COMPOSER_SLIDING_LAYER, ID));

        // Color buttons
        mBlueButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_BLUE_BUTTON, ID));
        mRedButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_RED_BUTTON, ID));
        mGreenButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_GREEN_BUTTON, ID));
        mYellowButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_YELLOW_BUTTON, ID));
        mOrangeButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_ORANGE_BUTTON, ID));
        mGrayButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_GRAY_BUTTON, ID));

        // Options
        mOpenColorSelector = (FrameLayout) findViewById(idResolver.getIdentifier(BUTTON_PICK_COLOR, ID));
        mOpenMessageComposer = (ImageButton) findViewById(idResolver.getIdentifier(BUTTON_ADD_MESSAGE, ID));
        mClearAnnotations = (ImageButton) findViewById(idResolver.getIdentifier(BUTTON_CLEAR_ALL, ID));

        mProgressIndicator = (ProgressBar) findViewById(idResolver.getIdentifier(PROGRESS_SPINNER, ID));

        mUserEmail = (EditText) findViewById(idResolver.getIdentifier(USER_EMAIL, ID));

        mEmailSeparator = findViewById(idResolver.getIdentifier(EMAIL_SEPARATOR, ID));

        // With email disabled the email field and its separator are hidden with GONE, so they take
        // no space; otherwise the field only gets the library's hint.
        if(!Instabug.getInstance().isEmailEnabled()) {
            mUserEmail.setVisibility(View.GONE);
            mEmailSeparator.setVisibility(View.GONE);
        }
        else {
            mUserEmail.setHint(Instabug.getInstance().getEmailHint());
        }

        mUserText = (EditText) findViewById(idResolver.getIdentifier(TEXT_COMPOSER, ID));

        mUserText.setHint(Instabug.getInstance().getCommentHint());

        mColorSelectorContainer = (LinearLayout) findViewById(idResolver.getIdentifier(COLOR_SELECTOR_CONTAINER, ID));
        mBrushStroke = findViewById(idResolver.getIdentifier(BRUSH_STROKE, ID));

        mBrushIcon = (ImageView) findViewById(idResolver.getIdentifier(BRUSH_ICON, ID));

        mAnnotationViewContainer = (FrameLayout) findViewById(idResolver.getIdentifier(ANNOTATION_VIEW_HOLDER, ID));

        // Must run after the option bar, the colour container, the brush icon and both image
        // buttons are bound, because it sets their backgrounds and tints them.
        applyStyle();

        mUserEmail.setOnEditorActionListener(this);
        mUserText.setOnEditorActionListener(this);

        if(Instabug.getInstance().getDefaultEmail() != null && Instabug.getInstance().getDefaultEmail().trim().length() > 0) {
            mUserEmail.setText(Instabug.getInstance().getDefaultEmail().trim());
        }

        mClearAnnotations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes every stroke drawn so far; the brush colour is left unchanged.
                mAnnotationView.deleteAnnotations();
            }
        });

        mOpenColorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenColorsLayer();
            }
        });

        // Set default value for brush
        mBrushStroke.setBackgroundColor(getResources().getColor(idResolver.getIdentifier(IG_BLUE, COLOR)));

        mOpenMessageComposer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenComposerLayer();
            }
        });

        // Only the fully opened and fully closed events are used; the start-of-animation callbacks
        // are empty.
        mComposerSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {

            }

            @Override
            public void onClose() {
            }

            @Override
            public void onOpened() {
                if(Instabug.getInstance().isEmailEnabled()) {
                    if (Instabug.getInstance().getDefaultEmail() == null) {
                        mUserEmail.requestFocus();
                    } else if (!Instabug.getInstance().getDefaultEmail().trim().equals(mUserEmail.getText().toString().trim())) {
                        mUserEmail.requestFocus();
                    } else {
                        mUserText.requestFocus();
                    }
                }
                else {
                    mUserText.requestFocus();
                }

                // Forces the keyboard open against mUserText's window, and only once per opening,
                // tracked by keyboardOpened.
                if (!keyboardOpened) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(mUserText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    keyboardOpened = true;
                }
            }

            @Override
            public void onClosed() {
                // Toggles the keyboard back only when it was forced open here, then clears the
                // flag so the next opening shows it again.
                if (keyboardOpened) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    keyboardOpened = false;
                }
            }
        });

        // All six swatches are handled by onClick(View) below.
        mBlueButton.setOnClickListener(this);
        mRedButton.setOnClickListener(this);
        mGreenButton.setOnClickListener(this);
        mOrangeButton.setOnClickListener(this);
        mYellowButton.setOnClickListener(this);
        mGrayButton.setOnClickListener(this);

        // onPostExecute runs on the main thread; it shows the loaded bitmap, reveals the
        // annotation view and hides the progress spinner.
        LoadScreenshotTask loadScreenshotTask = new LoadScreenshotTask() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Leaving before the screenshot has loaded has already cleared the views.
                if (mAnnotationView == null) {
                    return;
                }
                mAnnotationView.setImageBitmap(bitmap);
                mAnnotationView.setVisibility(View.VISIBLE);
                mProgressIndicator.setVisibility(View.GONE);

                // Posted so it runs after the annotation view has been measured with the new
                // bitmap; the container then takes the view's measured width, so it is exactly as
                // wide as the displayed image.
                mAnnotationView.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams annotationLayoutParams = mAnnotationViewContainer.getLayoutParams();
                        annotationLayoutParams.width = mAnnotationView.getMeasuredWidth();
                        mAnnotationViewContainer.setLayoutParams(annotationLayoutParams);
                    }
                });
            }
        };

        // Without a SNAPSHOT_FILE_PATH entry, path stays null and no screenshot load is started.
        path = getIntent().getExtras().getString("SNAPSHOT_FILE_PATH");

        if (path != null) {
            loadScreenshotTask.execute(path);
        }

        // The tutorial runs only on the first launch: the flag is committed as false synchronously
        // before the tutorial is shown, so a crash during the tutorial does not show it again.
        SharedPreferences preferences = InstabugPreferences.getPrefs(this);
        if (preferences.getBoolean("ib_first_run", true)) {
            preferences.edit().putBoolean("ib_first_run", false).commit();
            Instabug.getInstance().showAnimatedTutorial(this);
        }
    }

    /**
     * Resolves the theme's actionBarStyle attribute to a style resource and reads background and
     * backgroundSplit from it. Indices 0 and 1 follow the order of attrs. It then reads the
     * platform title's text colour and uses it to tint the toolbar icons.
     */
    private void applyStyle() {
        int[] attrs = { android.R.attr.background, android.R.attr.backgroundSplit};
        TypedValue styleValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarStyle, styleValue, true);

        TypedArray ta = getTheme().obtainStyledAttributes(styleValue.resourceId, attrs);

        actionBarBackground = ta.getDrawable(0);
        actionBarSplitBackground = ta.getDrawable(1);

        // View.setBackground exists only from Jelly Bean, so older releases take the deprecated
        // setBackgroundDrawable path.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBottomBarBackgroundGB();
        }
        else {
            setBottomBarBackground();
        }

        // The TypedArray is recycled only after both drawables have been used by the background
        // setters.
        ta.recycle();

        // Looks up the platform's action bar title view id by name in the android package, because
        // it is not a public resource constant.
        int actionBarTitle = getResources().getIdentifier("action_bar_title", ID, "android");
        TextView textView = (TextView) findViewById(actionBarTitle);
        // An action bar without that view leaves doneButtonColor at 0, so the icons keep their colours.
        if (textView == null) {
            return;
        }

        // The title colour then drives the tint of the brush icon, the message and clear buttons,
        // and, in onCreateOptionsMenu, the done icon.
        doneButtonColor = textView.getCurrentTextColor();

        mBrushIcon.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
        mOpenMessageComposer.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
        mClearAnnotations.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Uses the split action bar background when the theme defines one, otherwise the main one, for
     * both the option bar and the colour selector bar.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBottomBarBackground() {
        mOptionsHolder.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
        mColorSelectorContainer.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
    }

    /**
     * Same fallback as setBottomBarBackground, through the older setter for releases before Jelly
     * Bean.
     */
    private void setBottomBarBackgroundGB() {
        mOptionsHolder.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
        mColorSelectorContainer.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
    }

    /**
     * Toggles the colour panel first, so picking a swatch closes the panel that showed it. The
     * preview starts as blue and each matched swatch sets both the brush and the preview. For
     * example, tapping red passes the ig_red colour id to the annotation view and paints the
     * stroke preview red. A view matching no swatch changes no brush and shows blue.
     */
    @Override
    public void onClick(View view) {
        mColorsSlidingLayer.toggle(true);

        int circleColor = idResolver.getIdentifier(IG_BLUE, COLOR);

        if(view.equals(mBlueButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_BLUE, COLOR));
            circleColor = idResolver.getIdentifier(IG_BLUE, COLOR);
        }
        else if(view.equals(mRedButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_RED, COLOR));
            circleColor = idResolver.getIdentifier(IG_RED, COLOR);
        }
        else if(view.equals(mGreenButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_GREEN, COLOR));
            circleColor = idResolver.getIdentifier(IG_GREEN, COLOR);
        }
        else if(view.equals(mGrayButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_GRAY, COLOR));
            circleColor = idResolver.getIdentifier(IG_GRAY, COLOR);
        }
        else if(view.equals(mYellowButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_YELLOW, COLOR));
            circleColor = idResolver.getIdentifier(IG_YELLOW, COLOR);
        }
        else if(view.equals(mOrangeButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_ORANGE, COLOR));
            circleColor = idResolver.getIdentifier(IG_ORANGE, COLOR);
        }

        mBrushStroke.setBackgroundColor(getResources().getColor(circleColor));
    }

    /**
     * Handles the done action from both the email and comment fields. A back key event clears
     * keyboardOpened, because the keyboard is then already gone and onClosed must not toggle it
     * again. Any exception is printed and swallowed, and returning false leaves the editor's
     * default handling in place.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        try {
            if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                keyboardOpened = false;
            }

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendBugReport();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts deleting the screenshot file in the background, then releases views. Each try block
     * nulls its reference even when a view or its drawable is null and the call throws.
     */
    @Override
    protected void onDestroy() {
        DeleteScreenshotTask deleteScreenshot = new DeleteScreenshotTask();
        deleteScreenshot.execute(path);

        try {
            // Clearing the drawable callback stops the drawable from holding a reference back to
            // its view, and through the view to this activity.
            mAnnotationView.getDrawable().setCallback(null);
            mAnnotationView = null;
        }
        catch(Exception e) {
            mAnnotationView = null;
        }

        mOptionsHolder = null;
        mColorsSlidingLayer = null;
        mComposerSlidingLayer = null;

        // One exception in this group skips the remaining setCallback calls, but the catch still
        // nulls all six swatch references.
        try {
            mBlueButton.getBackground().setCallback(null);
            mBlueButton = null;

            mRedButton.getBackground().setCallback(null);
            mRedButton = null;

            mGreenButton.getBackground().setCallback(null);
            mGreenButton = null;

            mYellowButton.getBackground().setCallback(null);
            mYellowButton = null;

            mOrangeButton.getBackground().setCallback(null);
            mOrangeButton = null;

            mGrayButton.getBackground().setCallback(null);
            mGrayButton = null;
        }
        catch(Exception e) {
            mBlueButton = null;
            mRedButton = null;
            mGrayButton = null;
            mGreenButton = null;
            mYellowButton = null;
            mOrangeButton = null;
        }

        mOpenColorSelector = null;

        try {
            mOpenMessageComposer.getDrawable().setCallback(null);
            mOpenMessageComposer = null;
        }
        catch (Exception e) {
            mOpenMessageComposer = null;
        }

        try {
            mClearAnnotations.getDrawable().setCallback(null);
            mClearAnnotations = null;
        }
        catch (Exception e) {
            mClearAnnotations = null;
        }

        // Both the determinate and indeterminate drawables of the spinner hold callbacks, so both
        // are cleared.
        try {

            mProgressIndicator.getProgressDrawable().setCallback(null);
            mProgressIndicator.getIndeterminateDrawable().setCallback(null);

            mProgressIndicator = null;
        }
        catch (Exception e) {
            mProgressIndicator = null;
        }

        mUserEmail = null;

        try {
            mEmailSeparator.getBackground().setCallback(null);
            mEmailSeparator = null;
        }
        catch (Exception e) {
            mEmailSeparator = null;
        }

        mUserText = null;

        mColorSelectorContainer = null;

        try {
            mBrushStroke.getBackground().setCallback(null);
            mBrushStroke = null;
        }
        catch (Exception e) {
            mBrushStroke = null;
        }


        try {
            mBrushIcon.getDrawable().setCallback(null);
            mBrushIcon = null;
        }
        catch (Exception e) {
            mBrushIcon = null;
        }

        try {
            mAnnotationViewContainer.getBackground().setCallback(null);
            mAnnotationViewContainer = null;
        }
        catch (Exception e) {
            mAnnotationViewContainer = null;
        }

        // The action bar drawables are nulled only when clearing their callbacks throws; otherwise
        // the fields keep them.
        try {
            actionBarSplitBackground.setCallback(null);
            actionBarBackground.setCallback(null);
        }
        catch (Exception e) {
            actionBarBackground = null;
            actionBarSplitBackground = null;
        }

        idResolver = null;

        // The superclass is called last, after all references have been released.
        super.onDestroy();
    }

    /**
     * Locks the screen to the orientation in use when the activity starts, so a rotation cannot
     * recreate the activity and lose the drawn annotations or the loaded screenshot. In portrait, a
     * rotation of 90 or 180 degrees is mapped to reverse portrait and any other value to portrait.
     */
    private void lockOrientation() {
        // Orientation values other than portrait and landscape, such as undefined, match neither
        // case, so no lock is requested.
        switch(getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Display rotation is read only from Froyo on; older releases get a plain portrait
                // lock.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else {
                    // In landscape, a rotation of 0 or 90 degrees keeps normal landscape and any
                    // other value becomes reverse landscape. This lets the lock follow whichever
                    // side the device is held on.
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    // For example, a display rotation of 270 degrees falls to the else branch and
                    // locks reverse landscape.
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
                break;
        }
    }
}
