/*
 * Runs one launch of MainActivity against a VersionServer on the fixed port 8089 and prints the
 * loaded URL, any dialog showing and the activities it started. Background AsyncTasks wait on a
 * paused executor and run only inside show(). show() idles the main looper, runs them and idles
 * again, so each printout reflects the state after the version check or download. When a press
 * label is given, the matching button of the dialog showing after launch is clicked and the state
 * is printed once more.
 */
package com.aldedex.betwayza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;

import versionserver.VersionServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the launcher does, with Robolectric as the device and the version server
 * replacement on 127.0.0.1:8089, and prints what the app shows. Options: -Dlink=URL starts it from a
 * VIEW link, -Dversions=FOLDER serves another versions.json, -Dpress=LABEL presses that dialog button.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Holds the app's AsyncTasks until show() runs them.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Test
    public void start() throws Exception {
        // Serves the stubs/versions folder unless -Dversions names another one; the path is made
        // absolute so it does not depend on later working-directory lookups.
        HttpServer server = VersionServer.start(Paths.get(System.getProperty("versions", "stubs/versions")).toAbsolutePath(), 8089);
        // Has to point at this server before the activity is built, since the version check reads
        // it at start.
        Setup.verURL = "http://127.0.0.1:8089/api/app/GetAppUpdateByAppId?appid=" + Setup.APP_ID;
        ShadowPausedAsyncTask.overrideExecutor(background);
        String link = System.getProperty("link");
        // Without -Dlink this is a plain launcher start; with it, a VIEW intent for that URL.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        show(activity);
        String press = System.getProperty("press");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing is only attempted when a dialog is actually showing after the first printout.
        if (press != null && dialog != null && dialog.isShowing()) {
            // Only the positive and negative buttons are checked; the label match ignores case, so
            // -Dpress=update clicks "Update".
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // A dialog may lack one of the two buttons, so a null button is skipped.
                if (button != null && press.equalsIgnoreCase(button.getText().toString())) {
                    System.out.println("Pressed: " + button.getText());
                    button.performClick();
                    show(activity);
                }
            }
        }
        // Frees port 8089 for the next run.
        server.stop(0);
    }

    private void show(MainActivity activity) {
        // Idling first delivers work that setup or a click posted, which may queue new background
        // tasks; runAll() then runs them, and the second idle delivers their results.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebView loads: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
        // Drains every started intent so none is printed twice on a later call.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + started);
        }
    }
}
