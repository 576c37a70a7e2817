/*
 * Keeps the library-wide report options in one lazily created shared object, supplies the feedback
 * screen's fixed texts, renders a view into a bitmap and uploads it. The options are plain fields
 * that callers read when they need them, so a setter call takes effect from the next screen or
 * send onward. reportBug copies the server address when it is called. A background task then sends
 * the PNG with the comment and email in the query string, and the listener hears the outcome on
 * the main thread.
 */
package com.instabug.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The library's settings and services, shared by all its screens.
 */
public class Instabug {

    public interface OnSendBugReportListener {
        /**
         * Called on the main thread once the report went, or failed to go.
         *
         * @param message the report server's answer, or the error
         */
        void onBugReportSent(boolean sent, String message);
    }

    /**
     * Created by the first getInstance call; later calls return this same object.
     */
    private static Instabug instance;

    private boolean commentRequired;
    private boolean emailRequired;
    /**
     * The email field is shown unless turned off; the other flags start false and the default
     * email starts null.
     */
    private boolean emailEnabled = true;
    private String defaultEmail;
    private String reportServerUrl;

    /**
     * Synchronized so two threads racing on the first call cannot each create an instance.
     */
    public static synchronized Instabug getInstance() {
        if (instance == null) {
            instance = new Instabug();
        }
        return instance;
    }

    public boolean isCommentRequired() {
        return commentRequired;
    }

    public void setCommentRequired(boolean commentRequired) {
        this.commentRequired = commentRequired;
    }

    public boolean isEmailRequired() {
        return emailRequired;
    }

    public void setEmailRequired(boolean emailRequired) {
        this.emailRequired = emailRequired;
    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public void setEmailEnabled(boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
    }

    public String getDefaultEmail() {
        return defaultEmail;
    }

    public void setDefaultEmail(String defaultEmail) {
        this.defaultEmail = defaultEmail;
    }

    /**
     * @param reportServerUrl the address that reports are uploaded to, e.g. http://127.0.0.1:8080/reports
     */
    public void setReportServerUrl(String reportServerUrl) {
        this.reportServerUrl = reportServerUrl;
    }

    public String getAnnotationActivityTitle() {
        return "Report a bug";
    }

    public String getCommentHint() {
        return "What went wrong?";
    }

    public String getEmailHint() {
        return "Your email";
    }

    public String getCommentRequiredError() {
        return "Please write a comment";
    }

    public String getIncorrectEmailError() {
        return "Please enter a valid email";
    }

    public String getPleaseWaitMessage() {
        return "Please wait…";
    }

    /**
     * What the view shows, its own drawing included.
     */
    public Bitmap viewToBitmap(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // draw renders background, image and the view's own onDraw output, so strokes drawn over
        // the image are part of the picture.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Uploads the picture as PNG, with the comment and email as query parameters, to the report
     * server in the background.
     */
    public void reportBug(final Bitmap bitmap, final String comment, final String email, final OnSendBugReportListener listener) {
        // The address is read now, on the calling thread, so a setReportServerUrl made while the
        // upload runs does not change where this report goes.
        final String serverUrl = reportServerUrl;
        new AsyncTask<Void, Void, String>() {
            // Set in doInBackground and read in onPostExecute; stays false when any step throws,
            // including getInputStream, which HttpURLConnection throws on an error status.
            private boolean sent;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Both values are URL-encoded as UTF-8; e.g. comment "It crashed" with email
                    // "" gives the suffix ?comment=It+crashed&email=.
                    URL url = new URL(serverUrl + "?comment=" + URLEncoder.encode(comment, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Asking for output makes HttpURLConnection send a request body, as a POST.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "image/png");
                    OutputStream out = connection.getOutputStream();
                    // PNG is lossless and ignores the quality argument, so the server gets the
                    // exact pixels.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole answer as one token; an empty body yields no token and the method
                    // returns "".
                    Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    sent = true;
                    return answer.hasNext() ? answer.next() : "";
                } catch (IOException e) {
                    // A network or server failure becomes the exception's text as the message,
                    // with sent still false.
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String message) {
                // onPostExecute runs on the main thread, so the listener may touch views directly.
                listener.onBugReportSent(sent, message);
            }
        }.execute();
    }

    /**
     * The first-run tutorial: how to draw, pick a colour and send.
     */
    public void showAnimatedTutorial(Activity activity) {
        // A null click listener on OK just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage("Draw on the screenshot with your finger, pick a brush colour, add a comment, then send the report.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
