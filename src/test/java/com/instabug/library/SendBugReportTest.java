/*
 * Robolectric tests of sending from InstabugAnnotationActivity, opened through the Screens rule
 * with a local report server. They cover an upload with the trimmed default email and the drawn
 * picture, and the two validation errors that keep the screen open and store nothing. They also
 * cover the hidden email field with a keyboard Done send, and a failed upload that still closes
 * the screen. Options that onCreate reads, such as the default email and whether email is shown,
 * must be set before open().
 */
package com.instabug.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.instabug.wrapper.impl.v14.InstabugAnnotationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SendBugReportTest {

    @Rule
    public final Screens screens = new Screens();
    private Activity activity;

    private void open() throws Exception {
        activity = screens.open(InstabugAnnotationActivity.class).get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void send() {
        // Sends through the activity's options menu item rather than a view click.
        shadowOf(activity).clickMenuItem(R.id.menu_annotation_done);
    }

    private String storedText() throws Exception {
        return new String(Files.readAllBytes(new File(screens.reports, "1.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sendUploadsTheAnnotatedPictureWithCommentAndTrimmedDefaultEmailThenCloses() throws Exception {
        Instabug.getInstance().setDefaultEmail("  me@example.org ");
        open();
        // The field shows the default email without its surrounding spaces.
        assertEquals("me@example.org", field(R.id.user_email).getText().toString());
        field(R.id.text_composer).setText("It crashed");
        View annotationView = activity.findViewById(R.id.annotation_view);
        Screens.stroke(annotationView, 5, 5, 30, 30);

        send();
        // The looper has not run yet, so the progress dialog is still open here.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        // Running the looper delivers the upload result, which dismisses the dialog and finishes
        // the screen.
        Screens.idle();

        assertFalse(progress.isShowing());
        assertTrue(activity.isFinishing());
        assertEquals("me@example.org\nIt crashed\n", storedText());
        Bitmap uploaded = BitmapFactory.decodeFile(new File(screens.reports, "1.png").getPath());
        // The uploaded PNG must equal the view as drawn now, stroke included, since PNG keeps
        // every pixel.
        assertTrue(uploaded.sameAs(Instabug.getInstance().viewToBitmap(annotationView)));
    }

    @Test
    public void aBlankRequiredCommentShowsItsErrorAndSendsNothing() throws Exception {
        Instabug.getInstance().setCommentRequired(true);
        open();
        // Spaces only, which trim to empty, so the comment counts as missing.
        field(R.id.text_composer).setText("   ");

        send();
        assertEquals("Please write a comment", ShadowToast.getTextOfLatestToast());
        assertTrue(((com.instabug.library.view.SlidingLayer) activity.findViewById(R.id.composer_sliding_layer)).isOpened());
        assertTrue(field(R.id.text_composer).hasFocus());
        // Idling shows that no upload was queued: the screen stays open and nothing is stored.
        Screens.idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, screens.reports.list().length);
    }

    @Test
    public void aRequiredEmailThatIsNoAddressShowsItsErrorAndSendsNothing() throws Exception {
        Instabug.getInstance().setEmailRequired(true);
        open();
        // Has no @ and contains spaces, so the email pattern does not match.
        field(R.id.user_email).setText("not an address");

        send();
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        assertTrue(field(R.id.user_email).hasFocus());
        Screens.idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, screens.reports.list().length);
    }

    @Test
    public void withEmailTurnedOffTheFieldIsHiddenAndDoneOnTheKeyboardSendsNoEmail() throws Exception {
        Instabug.getInstance().setEmailEnabled(false);
        Instabug.getInstance().setDefaultEmail("me@example.org");
        open();
        assertEquals(View.GONE, field(R.id.user_email).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.email_separator).getVisibility());
        field(R.id.text_composer).setText("No email");

        // Done on the comment field sends just as the menu item does.
        field(R.id.text_composer).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.idle();
        // The email line is empty: with email off, the default email is not sent.
        assertEquals("\nNo email\n", storedText());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheServerDownTheScreenStillCloses() throws Exception {
        // The server is stopped before open, so the upload's connection fails and the listener
        // gets sent false.
        screens.server.stop(0);
        open();

        send();
        Screens.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The screen closes even though the upload failed.
        assertTrue(activity.isFinishing());
    }
}
