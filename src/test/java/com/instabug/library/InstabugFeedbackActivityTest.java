/*
 * Robolectric tests that open InstabugFeedbackActivity on a white screenshot, with a local report
 * server from Screens, and drive it through its views. The first test checks the shown image, the
 * styled title bar, and that a send finishes the screen and stores the PNG. The second walks the
 * bar buttons through colour picking, drawing, clearing, the composer, a required-comment error
 * and back.
 */
package com.instabug.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.instabug.library.view.SlidingLayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InstabugFeedbackActivityTest {

    /**
     * The rule starts the server and resets the shared Instabug settings before each test, and
     * stops the server afterwards.
     */
    @Rule
    public final Screens screens = new Screens();
    private InstabugFeedbackActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = screens.open(InstabugFeedbackActivity.class).get();
    }

    @Test
    public void opensWithTheScreenshotUnderAStyledTitleBarAndSendsTheReport() {
        ImageView annotationView = activity.findViewById(R.id.annotation_view);
        assertNotNull(annotationView.getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
        View topBar = activity.findViewById(R.id.top_bar);
        assertNotNull(topBar.getBackground());
        assertEquals("Report a bug", activity.findTitleView().getText().toString());
        // A luminance above 0.5 accepts any light colour, such as the white fallback in readStyle,
        // without fixing an exact value.
        assertTrue(Color.luminance(activity.findTitleView().getCurrentTextColor()) > 0.5f);

        ((EditText) activity.findViewById(R.id.text_composer)).setText("Button does nothing");
        activity.findViewById(R.id.button_send).performClick();
        // Idling delivers the upload result on the main thread, which dismisses the dialog and
        // finishes the activity.
        Screens.idle();
        assertTrue(activity.isFinishing());
        assertTrue(new File(screens.reports, "1.png").exists());
    }

    @Test
    public void theBarButtonsReachTheirJobs() {
        SlidingLayer colors = activity.findViewById(R.id.colors_sliding_layer);
        SlidingLayer composer = activity.findViewById(R.id.composer_sliding_layer);
        View annotationView = activity.findViewById(R.id.annotation_view);
        // The unmarked view, kept to show later that clearing removes every stroke.
        Bitmap plain = Instabug.getInstance().viewToBitmap(annotationView);

        activity.findViewById(R.id.button_pick_color).performClick();
        assertTrue(colors.isOpened());
        activity.findViewById(R.id.color_green_button).performClick();
        assertFalse(colors.isOpened());
        // The brush indicator's background must carry the swatch colour, so onBrushColorChanged
        // has to reach the bottom bar.
        assertEquals(activity.getColor(R.color.ig_green), ((ColorDrawable) activity.findViewById(R.id.brush_stroke).getBackground()).getColor());

        // A horizontal line at y 20 from x 5 to x 35, so pixel (20, 20) lies on it.
        Screens.stroke(annotationView, 5, 20, 35, 20);
        assertEquals(activity.getColor(R.color.ig_green), Instabug.getInstance().viewToBitmap(annotationView).getPixel(20, 20));
        activity.findViewById(R.id.button_clear_all).performClick();
        assertTrue(plain.sameAs(Instabug.getInstance().viewToBitmap(annotationView)));

        activity.findViewById(R.id.button_add_message).performClick();
        assertTrue(composer.isOpened());

        // Turned on only after the composer is open, so the failing send finds the composer
        // already showing.
        Instabug.getInstance().setCommentRequired(true);
        activity.findViewById(R.id.button_send).performClick();
        assertEquals("Please write a comment", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
