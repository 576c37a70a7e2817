/*
 * Robolectric tests that drive both versions of the screenshot annotation activity, each opened
 * through the Screens rule. The tests check that the screenshot is shown under the "Report a bug"
 * title and that its file is removed once the screen is destroyed. They also check that destroying
 * the screen before its background loading runs does not throw. The rest cover what a stroke and
 * Clear do to the picture, the colour and composer sliding layers, and a tutorial dialog shown
 * only once.
 */
package com.instabug.wrapper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.instabug.library.Instabug;
import com.instabug.library.R;
import com.instabug.library.Screens;
import com.instabug.library.view.SlidingLayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnnotationActivitiesTest {

    /**
     * Loop tests run the same assertions on every class listed here. The unchecked warning is
     * suppressed because Java cannot create a generic array directly.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] BOTH_SCREENS = new Class[]{
            com.instabug.wrapper.impl.v14.InstabugAnnotationActivity.class,
            com.instabug.wrapper.impl.v10.InstabugAnnotationActivity.class};

    /**
     * JUnit applies this rule around every test, and its screenshot file is the one the first test
     * expects to disappear.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void bothScreensShowTheScreenshotUnderTheTitleAndUpClosesAndDeletesIt() throws Exception {
        for (Class<? extends Activity> screen : BOTH_SCREENS) {
            ActivityController<? extends Activity> controller = screens.open(screen);
            Activity activity = controller.get();

            ImageView annotationView = activity.findViewById(R.id.annotation_view);
            assertNotNull(annotationView.getDrawable());
            assertEquals(View.VISIBLE, annotationView.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
            assertEquals("Report a bug", activity.getActionBar().getTitle());

            // Pressing Up only marks the activity as finishing, so the file must still exist until
            // the controller has destroyed it.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());
            assertTrue(screens.screenshot.exists());
            controller.pause().stop().destroy();
            assertFalse(screens.screenshot.exists());
        }
    }

    @Test
    public void leavingBeforeTheScreenshotHasLoadedDoesNotCrash() throws Exception {
        for (Class<? extends Activity> screen : BOTH_SCREENS) {
            List<Runnable> background = new ArrayList<>();
            // Background tasks are queued in this list instead of running, so the screen is
            // destroyed before its screenshot has loaded.
            ShadowPausedAsyncTask.overrideExecutor(background::add);
            screens.open(screen).pause().stop().destroy();
            // The queued work runs only after destroy, and idle then delivers its results to the
            // main thread. The test passes as long as nothing throws.
            background.forEach(Runnable::run);
            Screens.idle();
        }
    }

    @Test
    public void bothScreensOpenUnderAnActionBarWithoutTheTitleView() throws Exception {
        for (Class<? extends Activity> screen : BOTH_SCREENS) {
            // This test bypasses the rule and builds the activity with an empty extras bundle. The
            // theme must be set before setup runs onCreate, so that the window has an action bar.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent().putExtras(new Bundle()));
            controller.get().setTheme(android.R.style.Theme_Material_Light_DarkActionBar);
            assertEquals("Report a bug", controller.setup().get().getActionBar().getTitle());
        }
    }

    @Test
    public void aStrokeChangesThePictureAndClearBringsThePlainScreenshotBack() throws Exception {
        Activity activity = screens.open(com.instabug.wrapper.impl.v14.InstabugAnnotationActivity.class).get();
        View annotationView = activity.findViewById(R.id.annotation_view);
        // The untouched picture is kept as a bitmap so later renderings can be compared pixel by
        // pixel with sameAs.
        android.graphics.Bitmap plain = Instabug.getInstance().viewToBitmap(annotationView);

        // The stroke is a diagonal from (5,5) to (30,30) in view coordinates.
        Screens.stroke(annotationView, 5, 5, 30, 30);
        assertFalse(plain.sameAs(Instabug.getInstance().viewToBitmap(annotationView)));

        activity.findViewById(R.id.button_clear_all).performClick();
        assertTrue(plain.sameAs(Instabug.getInstance().viewToBitmap(annotationView)));
    }

    @Test
    public void aSwatchSetsTheBrushAndItsPreviewAndClosesTheColours() throws Exception {
        Activity activity = screens.open(com.instabug.wrapper.impl.v14.InstabugAnnotationActivity.class).get();
        SlidingLayer colors = activity.findViewById(R.id.colors_sliding_layer);
        int red = activity.getColor(R.color.ig_red);

        activity.findViewById(R.id.button_pick_color).performClick();
        assertTrue(colors.isOpened());
        activity.findViewById(R.id.color_red_button).performClick();
        // Runs pending main-thread work so the colour layer has finished closing before it is
        // checked.
        Screens.idle();
        assertFalse(colors.isOpened());
        assertEquals(View.INVISIBLE, colors.getVisibility());
        assertEquals(red, ((ColorDrawable) activity.findViewById(R.id.brush_stroke).getBackground()).getColor());

        View annotationView = activity.findViewById(R.id.annotation_view);
        // This is a horizontal stroke along y=20 from x=5 to x=35, so pixel (20,20) lies on it and
        // must carry the chosen red.
        Screens.stroke(annotationView, 5, 20, 35, 20);
        assertEquals(red, Instabug.getInstance().viewToBitmap(annotationView).getPixel(20, 20));
    }

    @Test
    public void theComposerClosesTheColoursAndTakesTheFocus() throws Exception {
        Activity activity = screens.open(com.instabug.wrapper.impl.v14.InstabugAnnotationActivity.class).get();
        SlidingLayer colors = activity.findViewById(R.id.colors_sliding_layer);
        SlidingLayer composer = activity.findViewById(R.id.composer_sliding_layer);

        // With the colours open, opening the composer must close them. Picking a colour afterwards
        // must close the composer again, so at most one layer is open at a time.
        activity.findViewById(R.id.button_pick_color).performClick();
        activity.findViewById(R.id.button_add_message).performClick();
        Screens.idle();
        assertFalse(colors.isOpened());
        assertTrue(composer.isOpened());
        assertTrue(activity.findViewById(R.id.user_email).hasFocus());

        activity.findViewById(R.id.button_pick_color).performClick();
        assertFalse(composer.isOpened());
        assertTrue(colors.isOpened());
    }

    @Test
    public void theTutorialShowsOnTheFirstOpeningOnly() throws Exception {
        screens.open(com.instabug.wrapper.impl.v14.InstabugAnnotationActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The dialog count stays at one even though the other version is opened, so the "first
        // opening" is shared by both classes.
        screens.open(com.instabug.wrapper.impl.v10.InstabugAnnotationActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
