/*
 * A JUnit rule that acts as the host app for the tests. Before each test it makes background tasks
 * run inline, starts a report server over a temp directory, and resets the Instabug singleton's
 * settings, which would otherwise carry over between tests. open writes a 60×100 white PNG and
 * starts the given activity with that file's path as the SNAPSHOT_FILE_PATH extra. stroke and idle
 * drive touches and the main looper, and after stops the server.
 */
package com.instabug.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import reportserver.ReportServer;

/**
 * What the tests do as a host app: a report server, a screenshot file, a screen opened with both.
 */
public class Screens extends ExternalResource {

    public File reports;
    public HttpServer server;
    public File screenshot;

    @Override
    protected void before() throws IOException {
        // Background work runs at once; its results reach the main thread when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        reports = Files.createTempDirectory("reports").toFile();
        // The port is read back from getAddress below, so the URL names the port actually bound.
        server = ReportServer.start(0, reports);
        Instabug instabug = Instabug.getInstance();
        // Instabug is process-wide, so every setting a test may change is put back to its starting
        // value here.
        instabug.setCommentRequired(false);
        instabug.setEmailRequired(false);
        instabug.setEmailEnabled(true);
        instabug.setDefaultEmail(null);
        instabug.setReportServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/reports");
    }

    public <T extends Activity> ActivityController<T> open(Class<T> screen) throws IOException {
        screenshot = File.createTempFile("screenshot", ".png");
        // deleteOnExit also removes the file when the JVM exits.
        screenshot.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent().putExtra("SNAPSHOT_FILE_PATH", screenshot.getPath());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    public static void stroke(View view, float fromX, float fromY, float toX, float toY) {
        // Down, move and up form one gesture at event times 0, 10 and 20; AnnotationView starts a
        // stroke on down and extends it to the move and up points.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Runs what is due on the main thread, slides included. */
    public static void idle() {
        // One second of looper time covers the 200 ms slides and runs the posted task results.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Override
    protected void after() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
