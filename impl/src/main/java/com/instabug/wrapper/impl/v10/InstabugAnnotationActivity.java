/*
 * Shows a saved screenshot for the user to draw on, collects a comment and an optional email, and
 * sends them as a bug report through the Instabug singleton. onCreate resolves its layout, views,
 * colours and menu by name through idResolver, wires click, editor-action and sliding-layer
 * listeners, then loads the screenshot named by the SNAPSHOT_FILE_PATH extra on a background task.
 * Two sliding layers hold the colour swatches and the text composer, and opening either through
 * its button closes the other. sendBugReport validates the fields, renders the annotation view to
 * a bitmap and finishes once the report callback fires. onDestroy starts DeleteScreenshotTask on
 * the same path and drops drawable callbacks and view references.
 */
package com.instabug.wrapper.impl.v10;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.instabug.library.Instabug;
import com.instabug.library.Instabug.OnSendBugReportListener;
import com.instabug.library.db.AsyncTasks.DeleteScreenshotTask;
import com.instabug.library.db.AsyncTasks.LoadScreenshotTask;
import com.instabug.library.pref.InstabugPreferences;
import com.instabug.library.util.InstabugIdentifierResolver;
import com.instabug.library.view.AnnotationView;
import com.instabug.library.view.SlidingLayer;
import com.instabug.library.view.SlidingLayer.OnInteractListener;

/**
 * Serves as the click listener for the six colour swatches and as the editor-action listener for
 * both text fields, so onClick and onEditorAction below receive those events.
 */
public class InstabugAnnotationActivity extends ActionBarActivity implements OnClickListener, OnEditorActionListener {
	
	/**
	 * Resource names, each passed to idResolver.getIdentifier with a type string such as LAYOUT,
	 * ID, COLOR, DRAWABLE or MENU; they must match the names of resources bundled with the app.
	 */
	public final static String ACTIVITY_INSTABUG = "activity_instabug";
	public static final String LAYOUT = "layout";
	public static final String ID = "id";
	public final static String ANNOTATION_VIEW  = "annotation_view";
	public final static String OPTIONS_HOLDER = "options_holder";
	public final static String COLORS_SLIDING_LAYER = "colors_sliding_layer";
	public final static String COMPOSER_SLIDING_LAYER = "composer_sliding_layer";
	public final static String COLOR_BLUE_BUTTON = "color_blue_button";
	public final static String COLOR_RED_BUTTON = "color_red_button";
	public final static String COLOR_GREEN_BUTTON = "color_green_button";
	public final static String COLOR_YELLOW_BUTTON = "color_yellow_button";
	public final static String COLOR_ORANGE_BUTTON = "color_orange_button";
	public final static String COLOR_GRAY_BUTTON = "color_gray_button";
	public final static String BUTTON_PICK_COLOR = "button_pick_color";
	public final static String BUTTON_ADD_MESSAGE = "button_add_message";
	public final static String BUTTON_CLEAR_ALL = "button_clear_all";
	public final static String PROGRESS_SPINNER = "progress_spinner";
	public final static String USER_EMAIL = "user_email";
	public final static String EMAIL_SEPARATOR = "email_separator";
	public final static String TEXT_COMPOSER = "text_composer";
	public final static String COLOR_SELECTOR_CONTAINER = "color_selector_container";
	public final static String BRUSH_STROKE = "brush_stroke";
	public final static String BRUSH_ICON = "brush_icon";
	public final static String ANNOTATION_VIEW_HOLDER = "annotation_view_holder";
	public final static String IG_BLUE = "ig_blue";
	public final static String COLOR = "color";
	public final static String IG_RED = "ig_red";
	public final static String IG_GREEN = "ig_green";
	public final static String IG_GRAY = "ig_gray";
	public final static String IG_YELLOW = "ig_yellow";
	public final static String IG_ORANGE = "ig_orange";
	public final static String ANNOTATION_ACTIVITY_MENU = "annotation_activity_menu";
	public final static String MENU_ANNOTATION_DONE = "menu_annotation_done";
	public final static String IC_ACTION_BUG = "ic_action_bug";
	public final static String DRAWABLE = "drawable";
	public final static String MENU = "menu";
	
	//Views
	AnnotationView mAnnotationView;
	LinearLayout   mOptionsHolder;
	LinearLayout   mColorSelectorContainer;
	SlidingLayer   mColorsSlidingLayer;
	SlidingLayer   mComposerSlidingLayer;
	FrameLayout    mBlueButton;
	FrameLayout    mRedButton;
	FrameLayout    mGreenButton;
	FrameLayout    mYellowButton;
	FrameLayout    mOrangeButton;
	FrameLayout    mGrayButton;
	FrameLayout    mOpenColorSelector;
	FrameLayout    mAnnotationViewContainer;
	ImageButton    mOpenMessageComposer;
	ImageButton    mClearAnnotations;
	ImageView      mBrushIcon;
	View           mBrushStroke;
	View           mEmailSeparator;
	ProgressBar    mProgressIndicator;
	EditText       mUserEmail;
	EditText       mUserText;
	int            defaultDoneColor;
	/**
	 * Read from the theme's action bar style in applyStyle; used for the bottom bars when that
	 * style has no split background.
	 */
	Drawable 	   actionBarBackground;
	InstabugIdentifierResolver idResolver;
	
	/**
	 * Set once the composer's onOpened has forced the soft keyboard up; onClosed toggles the
	 * keyboard back only while this is set, and a back key in either field clears it.
	 */
	boolean keyboardOpened = false;
	
	/**
	 * Text colour of the action bar title, copied in applyStyle; 0 means no title view was found,
	 * and onCreateOptionsMenu then leaves the done icon untinted.
	 */
	private int    doneButtonColor;
	private Drawable actionBarSplitBackground;
	
	/**
	 * Screenshot path from the intent extra; onDestroy passes it to DeleteScreenshotTask, and it
	 * stays null when the extra is absent.
	 */
	private String path;
	
	/**
	 * Closing the colour layer first stops both layers being open at once; toggle then opens the
	 * composer, or closes it if it was already open.
	 */
	public void onOpenComposerLayer() {
		if (mColorsSlidingLayer.isOpened())
			mColorsSlidingLayer.closeLayer(true);
		mComposerSlidingLayer.toggle(true);
	}

	/**
	 * Mirror of onOpenComposerLayer with the roles of the two layers swapped.
	 */
	public void onOpenColorsLayer() {
		if (mComposerSlidingLayer.isOpened())
			mComposerSlidingLayer.closeLayer(true);
		mColorsSlidingLayer.toggle(true);
	}
	
	public void changeColor(Button color) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(idResolver.getIdentifier(ANNOTATION_ACTIVITY_MENU, MENU), menu);
		// Tinting happens only when the done item exists and applyStyle found a title colour;
		// SRC_ATOP paints that colour over the icon's opaque pixels, so the icon keeps its shape.
		MenuItem sendItem = menu.findItem(idResolver.getIdentifier(MENU_ANNOTATION_DONE, ID));
		if (sendItem != null && doneButtonColor != 0) {
			Drawable d = getResources().getDrawable(idResolver.getIdentifier(IC_ACTION_BUG, DRAWABLE));
			d.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
			sendItem.setIcon(d);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up arrow enabled in onCreate closes the screen without sending anything.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == idResolver.getIdentifier(MENU_ANNOTATION_DONE, ID)) {
			sendBugReport();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Validation checks the comment first, then the email; the first failure opens the composer,
	 * shows a centred long toast with the library's error text, focuses the offending field and
	 * returns without sending.
	 */
	private void sendBugReport() {
		// Check if user has filled text message
		if (Instabug.getInstance().isCommentRequired() && mUserText.getText().toString().trim().isEmpty()) {
			if (!mComposerSlidingLayer.isOpened())
				mComposerSlidingLayer.openLayer(true);
			Toast t = Toast.makeText(InstabugAnnotationActivity.this, Instabug.getInstance().getCommentRequiredError(), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			mUserText.requestFocus();
			return;
		}
		if (Instabug.getInstance().isEmailRequired() && !Patterns.EMAIL_ADDRESS.matcher(mUserEmail.getText().toString()).matches()) {
			if (!mComposerSlidingLayer.isOpened())
				mComposerSlidingLayer.openLayer(true);
			Toast t = Toast.makeText(InstabugAnnotationActivity.this, Instabug.getInstance().getIncorrectEmailError(), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			mUserEmail.requestFocus();
			return;
		}
		if (mComposerSlidingLayer.isOpened())
			mComposerSlidingLayer.closeLayer(true);
		// The last two false arguments make the dialog indeterminate and not cancelable, so the
		// user cannot act again until the report callback dismisses it.
		final ProgressDialog d = ProgressDialog.show(InstabugAnnotationActivity.this, null, Instabug.getInstance().getPleaseWaitMessage(), false, false);
		Bitmap snapshot = Instabug.getInstance().viewToBitmap(mAnnotationView);
		// The email goes out as an empty string when email is disabled, whatever the hidden field
		// holds.
		Instabug.getInstance().reportBug(snapshot, mUserText.getText().toString(), Instabug.getInstance().isEmailEnabled() ? mUserEmail.getText().toString() : "", new OnSendBugReportListener() {

					@Override
					public void onBugReportSent(boolean sent, String errorMessage) {
						// Both outcomes dismiss the dialog and finish the activity; sent and
						// errorMessage are not inspected, so a failed send also closes the screen.
						d.dismiss();
						finish();
					}
				});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before any lookup below, because the layout, the views, the menu and the
		// colours all get their ids through it.
		idResolver = new InstabugIdentifierResolver(this);
		
		// Home/up handling and the title need a support action bar, so a theme without one fails
		// here before any view is set up.
		if (getSupportActionBar() == null)
			throw new IllegalStateException("ActionBar not found. Please make sure your theme contains an ActionBar");
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(Instabug.getInstance().getAnnotationActivityTitle());
		
		// Pins the current orientation, reverse variants included, before the layout is set, so
		// rotating the device does not change the screen while annotating.
		lockOrientation();

		setContentView(idResolver.getIdentifier(ACTIVITY_INSTABUG, LAYOUT));
		mAnnotationView      	  = (AnnotationView)  findViewById(idResolver.getIdentifier(ANNOTATION_VIEW, ID));
		mOptionsHolder       	  = (LinearLayout) findViewById(idResolver.getIdentifier(OPTIONS_HOLDER, ID));
		mColorsSlidingLayer  	  = (SlidingLayer) findViewById(idResolver.getIdentifier(COLORS_SLIDING_LAYER, ID));
		mComposerSlidingLayer     = (SlidingLayer) findViewById(idResolver.getIdentifier(COMPOSER_SLIDING_LAYER, ID));
		mBlueButton          	  = (FrameLayout)  findViewById(idResolver.getIdentifier(COLOR_BLUE_BUTTON, ID));
		mRedButton           	  = (FrameLayout)  findViewById(idResolver.getIdentifier(COLOR_RED_BUTTON, ID));
		mGreenButton              = (FrameLayout)  findViewById(idResolver.getIdentifier(COLOR_GREEN_BUTTON, ID));
		mYellowButton        	  = (FrameLayout)  findViewById(idResolver.getIdentifier(COLOR_YELLOW_BUTTON, ID));
		mOrangeButton        	  = (FrameLayout)  findViewById(idResolver.getIdentifier(COLOR_ORANGE_BUTTON, ID));
		mGrayButton          	  = (FrameLayout)  findViewById(idResolver.getIdentifier(COLOR_GRAY_BUTTON, ID));
		mOpenColorSelector   	  = (FrameLayout)  findViewById(idResolver.getIdentifier(BUTTON_PICK_COLOR, ID));
		mOpenMessageComposer 	  = (ImageButton)  findViewById(idResolver.getIdentifier(BUTTON_ADD_MESSAGE, ID));
		mClearAnnotations         = (ImageButton)  findViewById(idResolver.getIdentifier(BUTTON_CLEAR_ALL, ID));
		mProgressIndicator        = (ProgressBar)	 findViewById(idResolver.getIdentifier(PROGRESS_SPINNER, ID));
		mUserEmail            	  = (EditText)     findViewById(idResolver.getIdentifier(USER_EMAIL, ID));
		mEmailSeparator           = findViewById(idResolver.getIdentifier(EMAIL_SEPARATOR, ID));
		// When email is disabled, the field and its separator are both hidden; onOpened and
		// reportBug check isEmailEnabled again, so the hidden field is neither focused nor sent.
		if (!Instabug.getInstance().isEmailEnabled()) {
			mUserEmail.setVisibility(View.GONE);
			mEmailSeparator.setVisibility(View.GONE);
		} else {
			mUserEmail.setHint(Instabug.getInstance().getEmailHint());
		}
		mUserText		          = (EditText)     findViewById(idResolver.getIdentifier(TEXT_COMPOSER, ID));
		mUserText.setHint(Instabug.getInstance().getCommentHint());
		mColorSelectorContainer   = (LinearLayout) findViewById(idResolver.getIdentifier(COLOR_SELECTOR_CONTAINER, ID));
		mBrushStroke        	  = findViewById(idResolver.getIdentifier(BRUSH_STROKE, ID));
		mBrushIcon          	  = (ImageView)    findViewById(idResolver.getIdentifier(BRUSH_ICON, ID));
		mAnnotationViewContainer  = (FrameLayout)  findViewById(idResolver.getIdentifier(ANNOTATION_VIEW_HOLDER, ID));
		
		// Needs the bottom bars, brush icon and buttons found above, and sets doneButtonColor,
		// which onCreateOptionsMenu reads later.
		applyStyle();

		// Handle editor action
		mUserEmail.setOnEditorActionListener(this);
		mUserText.setOnEditorActionListener(this);
		
		if (Instabug.getInstance().getDefaultEmail() != null && Instabug.getInstance().getDefaultEmail().trim().length() > 0) {
			mUserEmail.setText(Instabug.getInstance().getDefaultEmail().trim());
		}
		
		// Delete all annotations
		mClearAnnotations.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAnnotationView.deleteAnnotations();
			}
		});

		// Color selector layer
		mOpenColorSelector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onOpenColorsLayer();
			}
		});
		// The stroke preview starts blue, the same colour onClick falls back to.
		mBrushStroke.setBackgroundColor(getResources().getColor(idResolver.getIdentifier(IG_BLUE, COLOR)));

		mOpenMessageComposer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onOpenComposerLayer();
			}
		});

		mComposerSlidingLayer.setOnInteractListener(new OnInteractListener() {
			
			@Override
			public void onOpen() {
			}

			@Override
			public void onClose() {
			}

			@Override
			public void onOpened() {
				if (Instabug.getInstance().isEmailEnabled()) {
					if (Instabug.getInstance().getDefaultEmail() == null)
						mUserEmail.requestFocus();
					else {
						if (!Instabug.getInstance().getDefaultEmail().trim().equals(mUserEmail.getText().toString().trim()))
							mUserEmail.requestFocus();
						else 
							mUserText.requestFocus();
					}
				}
				else 
					mUserText.requestFocus();
				// toggleSoftInputFromWindow flips the keyboard, so the flag stops a second open
				// from toggling a keyboard that is already up back down.
				if (!keyboardOpened) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(mUserText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
					keyboardOpened = true;
				}
			}

			@Override
			public void onClosed() {
				// toggleSoftInput also flips state, so it runs only when this layer forced the
				// keyboard open; otherwise it could bring the keyboard up on close.
				if (keyboardOpened) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					keyboardOpened = false;
				}
			}
		});

		// All six swatches share onClick, which tells them apart by view identity.
		mBlueButton.setOnClickListener(this);
		mRedButton.setOnClickListener(this);
		mGreenButton.setOnClickListener(this);
		mOrangeButton.setOnClickListener(this);
		mYellowButton.setOnClickListener(this);
		mGrayButton.setOnClickListener(this);
		
		// Load the screenshot in the background
		LoadScreenshotTask task = new LoadScreenshotTask() {
			
			@Override
			protected void onPostExecute(Bitmap result) {
				// Leaving before the screenshot has loaded has already cleared the views.
				if (mAnnotationView == null)
					return;
				mAnnotationView.setImageBitmap(result);
				mAnnotationView.setVisibility(View.VISIBLE);
				mProgressIndicator.setVisibility(View.GONE);
				// Posted so it runs after a layout pass has measured the now-visible view; the
				// container then takes the image view's measured width, so a view measured at
				// 720px gives a 720px-wide container.
				mAnnotationView.post(new Runnable() {
					
					@Override
					public void run() {
						ViewGroup.LayoutParams layoutParams = mAnnotationViewContainer.getLayoutParams();
						layoutParams.width = mAnnotationView.getMeasuredWidth();
						mAnnotationViewContainer.setLayoutParams(layoutParams);
					}
				});
			}
		};
		// getExtras() must be non-null here; without the path extra nothing loads, and the spinner
		// and hidden annotation view stay as they are.
		path = getIntent().getExtras().getString("SNAPSHOT_FILE_PATH");
		if (path != null)
		 task.execute(path);
			
		// ib_first_run defaults to true, so the animated tutorial shows only while the flag is
		// unset, and the flag is committed synchronously before the tutorial starts.
		SharedPreferences prefs = InstabugPreferences.getPrefs(InstabugAnnotationActivity.this);
		if (prefs.getBoolean("ib_first_run", true)) {
			prefs.edit().putBoolean("ib_first_run", false).commit();
			Instabug.getInstance().showAnimatedTutorial(this);
		}
	}
	
	@SuppressLint("NewApi") 
	private void applyStyle() {
		int background = 0;
		int splitBackground = 0;
		int actionBarStyle = 0;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	background = android.R.attr.background;
	    	splitBackground = android.R.attr.backgroundSplit;
	    	actionBarStyle = android.R.attr.actionBarStyle;
	    } else {
	    	Resources res = getResources();
		    background = res.getIdentifier("background", "attr", this.getPackageName());
		    splitBackground = res.getIdentifier("backgroundSplit","attr",this.getPackageName());
		    actionBarStyle = res.getIdentifier("actionBarStyle","attr",this.getPackageName());
	    }
	    // The order here fixes the indexes read below: 0 is the background and 1 the split
	    // background.
	    int[] attrs = new int[] { background, splitBackground }; 
		TypedValue outValue = new TypedValue();
		getTheme().resolveAttribute(actionBarStyle, outValue, true);
		// resolveAttribute turns the actionBarStyle attribute into the style resource whose two
		// values are then read.
		TypedArray abStyle = getTheme().obtainStyledAttributes(outValue.resourceId, attrs);
		actionBarBackground = abStyle.getDrawable(0);
		actionBarSplitBackground = abStyle.getDrawable(1);
		abStyle.recycle();
		
		// View.setBackground exists only from Jelly Bean, so older releases go through the
		// deprecated setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			setBottomBarBackgroundGB();    		
		else 
			setBottomBarBackground();
		
		// From API 11 on the action bar title view belongs to the android package
		int titleId = 0;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        titleId = getResources().getIdentifier("action_bar_title", "id", "android");
	    }
	    else {
	        titleId =  getResources().getIdentifier("action_bar_title", "id", this.getPackageName());
	    }
	    TextView abTitle = (TextView) findViewById(titleId);
	    // An action bar without that view leaves doneButtonColor at 0, so the icons keep their colours.
	    if (abTitle == null)
	    	return;
		// The title colour tints the bottom-bar icons here and the done menu icon through
		// doneButtonColor, so they all match the action bar text.
		doneButtonColor = abTitle.getCurrentTextColor();
		mBrushIcon.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
		mOpenMessageComposer.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
		mClearAnnotations.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBottomBarBackground() {
		// Falls back to the plain action bar background when there is no split background; both
		// bars get the same drawable instance.
		mOptionsHolder.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
		mColorSelectorContainer.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
	}

	
	@SuppressWarnings("deprecation")
	private void setBottomBarBackgroundGB() {
		mOptionsHolder.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
		mColorSelectorContainer.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
	}
	
	@Override
	public void onClick(View view) {
		// Every swatch click toggles the colour layer, closing it after a pick made from it.
		mColorsSlidingLayer.toggle(true);
		// Starts as blue, so a view matching no swatch still leaves a valid colour resource for
		// the stroke preview; changeColor receives the colour resource id, not a resolved colour
		// value.
		int color = idResolver.getIdentifier(IG_BLUE, COLOR);
		if (view.equals(mBlueButton)) {
			mAnnotationView.changeColor(idResolver.getIdentifier(IG_BLUE, COLOR));
			color = idResolver.getIdentifier(IG_BLUE, COLOR);
		} else if (view.equals(mRedButton)) {
			mAnnotationView.changeColor(idResolver.getIdentifier(IG_RED, COLOR));
			color = idResolver.getIdentifier(IG_RED, COLOR);
		} else if (view.equals(mGreenButton)) {
			mAnnotationView.changeColor(idResolver.getIdentifier(IG_GREEN, COLOR));
			color = idResolver.getIdentifier(IG_GREEN, COLOR);
		} else if (view.equals(mGrayButton)) {
			mAnnotationView.changeColor(idResolver.getIdentifier(IG_GRAY, COLOR));
			color = idResolver.getIdentifier(IG_GRAY, COLOR);
		} else if (view.equals(mYellowButton)) {
			mAnnotationView.changeColor(idResolver.getIdentifier(IG_YELLOW, COLOR));
			color = idResolver.getIdentifier(IG_YELLOW, COLOR);
		} else if (view.equals(mOrangeButton)) {
			mAnnotationView.changeColor(idResolver.getIdentifier(IG_ORANGE, COLOR));
			color = idResolver.getIdentifier(IG_ORANGE, COLOR);
		}
		mBrushStroke.setBackgroundColor(getResources().getColor(color));
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
		try {
			// A back key in either field counts as the keyboard being dismissed, so the composer's
			// onClosed will not toggle it again.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				keyboardOpened = false;
			}
			// The Done action in either field submits the report, running the same validation as
			// the menu item.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				sendBugReport();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning false also leaves the action to the field's default handling.
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Given the same path LoadScreenshotTask read in onCreate.
		DeleteScreenshotTask task = new DeleteScreenshotTask();
		task.execute(path);
		
		//Views
		try {
			mAnnotationView.getDrawable().setCallback(null);
			// onPostExecute checks this field for null, so a screenshot that finishes loading
			// after this point is ignored.
			mAnnotationView = null;
		} catch (Exception e) {
			mAnnotationView = null;
		}
		mOptionsHolder          = null;
		mColorsSlidingLayer     = null;
		mComposerSlidingLayer   = null;
		// One try covers all six swatches: a failure on any one skips the remaining callback
		// resets, but the catch still nulls every swatch field.
		try {
			mBlueButton.getBackground().setCallback(null);
			mBlueButton          	  	 = null;
			mRedButton.getBackground().setCallback(null);
			mRedButton           	  	 = null;
			mGreenButton.getBackground().setCallback(null);
			mGreenButton           	  	 = null;
			mYellowButton.getBackground().setCallback(null);
			mYellowButton           	 = null;
			mOrangeButton.getBackground().setCallback(null);
			mOrangeButton           	 = null;
			mGrayButton.getBackground().setCallback(null);
			mGrayButton           		 = null;
		} catch (Exception e) {
			mBlueButton          	  	 = null;
			mRedButton           	  	 = null;
			mGrayButton          	  	 = null;
			mGreenButton             	 = null;
			mYellowButton        	  	 = null;
			mOrangeButton        	  	 = null;
		}
		mOpenColorSelector             = null;
		try {
			mOpenMessageComposer.getDrawable().setCallback(null);
			mOpenMessageComposer           = null;
		} catch (Exception e) {
			mOpenMessageComposer           = null;
		}
		try {
			mClearAnnotations.getDrawable().setCallback(null);
			mClearAnnotations              = null;
		} catch (Exception e) {
			mClearAnnotations              = null;
		}
		try {
			mProgressIndicator.getProgressDrawable().setCallback(null);
			mProgressIndicator.getIndeterminateDrawable().setCallback(null);
			mProgressIndicator             = null;
		} catch(Exception e) {
			mProgressIndicator             = null;
		}
		mUserEmail                         = null;
		try {
			mEmailSeparator.getBackground().setCallback(null);
			mEmailSeparator                = null;
		} catch (Exception e) {
			mEmailSeparator                = null;
		}
		mUserText 						   = null;
		mColorSelectorContainer            = null;
		try {
			mBrushStroke.getBackground().setCallback(null);
			mBrushStroke                   = null;
		} catch (Exception e) {
			mBrushStroke                   = null;
		}
		try {
			mBrushIcon.getDrawable().setCallback(null);
			mBrushIcon                     = null;
		}catch (Exception e) {
			mBrushIcon                     = null;
		}
		try {
			mAnnotationViewContainer.getBackground().setCallback(null);
			mAnnotationViewContainer       = null;
		} catch (Exception e) {
			mAnnotationViewContainer       = null;
		}
		
		// If either action bar drawable is null, the catch nulls both fields; otherwise the fields
		// keep their drawables with callbacks cleared.
		try {
			actionBarSplitBackground.setCallback(null);
			actionBarBackground.setCallback(null);
		} catch (Exception e) {
			actionBarBackground = null;
			actionBarSplitBackground = null;
		}
		
		idResolver = null;
		
		// Called last, after every field above is released.
		super.onDestroy();
	}

	/**
	 * Combines the configuration orientation with the display rotation. Before Froyo only plain
	 * portrait or landscape is requested; from Froyo, portrait at 90 or 180 degrees becomes
	 * reverse portrait, and landscape at 180 or 270 becomes reverse landscape. Any other
	 * configuration orientation leaves the request unchanged.
	 */
	@SuppressLint("NewApi") 
	private void lockOrientation() {
	    switch(getResources().getConfiguration().orientation) {
	    case Configuration.ORIENTATION_PORTRAIT:
	           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	           else {
	                int rotation = getWindowManager().getDefaultDisplay().getRotation();
	                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
	                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	                else
	                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	           }
	           break;
	    case Configuration.ORIENTATION_LANDSCAPE:
	           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	           else {
	                int rotation = getWindowManager().getDefaultDisplay().getRotation();
	                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
	                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	                else 
	                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	           }
	           break;
	    }
	}
}
