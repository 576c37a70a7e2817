package example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugFeedbackActivity;
import com.instabug.library.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import reportserver.ReportServer;

/**
 * The README's example: a host app's part, under Robolectric. Run: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void openTheFeedbackScreenAndSend() throws Exception {
        // Background work runs at once here, so the example reads straight through.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The report server stand-in on 127.0.0.1, and the library pointed at it.
        File reports = Files.createTempDirectory("reports").toFile();
        // Port 0 lets the system pick a free port, so the URL below must read the bound port back
        // from the server.
        HttpServer server = ReportServer.start(0, reports);
        Instabug.getInstance().setReportServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/reports");
        Instabug.getInstance().setCommentRequired(true);

        // A screenshot of the host's screen, saved as PNG.
        File screenshot = File.createTempFile("screenshot", ".png");
        Bitmap picture = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.LTGRAY);
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality of 100 is ignored; the picture must not be empty,
            // since the server answers 400 to an empty body.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Open the feedback screen with it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstabugFeedbackActivity.class)
                .putExtra("SNAPSHOT_FILE_PATH", screenshot.getPath());
        // setup() takes the activity through create, start and resume, so its views exist for the
        // findViewById calls below.
        InstabugFeedbackActivity activity = Robolectric.buildActivity(InstabugFeedbackActivity.class, intent).setup().get();
        System.out.println("Opened the feedback screen with " + screenshot);

        // The user writes a comment and sends.
        ((EditText) activity.findViewById(R.id.text_composer)).setText("The save button does nothing");
        activity.findViewById(R.id.button_send).performClick();
        // Runs what the click posted to the main thread, so the finishing and the upload show
        // before the print.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen closed: " + activity.isFinishing() + "; the server stored " + String.join(", ", reports.list()) + " in " + reports);
        server.stop(0);
    }
}
