/*
 * Drives MainActivity under Robolectric against a VersionServer on a free loopback port, started
 * for each test and serving a temporary folder that holds versions.json and a small APK.
 * Background AsyncTask work waits on a paused executor until settle() runs it and then idles the
 * main looper. Each test can therefore choose when the version check or download finishes before
 * it reads the WebView's last loaded URL, the latest dialog or the started intents. serve()
 * rewrites the record and Setup.verURL, so it needs the server already running and must come
 * before start(). The tests cover lobby loading, the home-screen shortcut, the update prompt, the
 * download and signature check, link routing, loader visibility, connection errors and the back
 * key.
 */
package com.aldedex.betwayza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import versionserver.VersionServer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected lobby URL: duuid is the ANDROID_ID that setUp writes ("device-1"), and appversion
     * 1.0 is what the test app reports; with the served latestVersion "1", start() lands here.
     */
    private static final String LOBBY = Setup.setURL + "?appid=" + Setup.APP_ID + "&lang=en&duuid=device-1&appversion=1.0";
    /**
     * Local asset page the WebView shows while the update prompt or the connection dialog is
     * pending.
     */
    private static final String INDEX = "file:///android_asset/Index.html";
    /**
     * Body of the served APK; the update test compares the downloaded file against it byte for
     * byte.
     */
    private static final byte[] APK_BYTES = "the served APK".getBytes();

    /**
     * Its root is the folder VersionServer serves, and JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    /**
     * AsyncTasks queue here and run only on runAll(), so nothing in the background finishes before
     * the test asks for it.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File apk;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; serve() reads the real one from
        // server.getAddress(), so it must run after this.
        server = VersionServer.start(served.getRoot().toPath(), 0);
        // Default record: version "1" for this app's id, which start() treats as current and so
        // loads the lobby.
        serve("1", Setup.APP_ID);
        Files.write(served.getRoot().toPath().resolve("Playzone.apk"), APK_BYTES);
        // Has to happen before any activity is built, or its AsyncTasks would not land on the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // This id reappears as duuid=device-1 in LOBBY.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Place on external storage where the app keeps its downloaded update; tests pre-create it
        // or inspect it afterwards.
        apk = new File(Environment.getExternalStorageDirectory(), "PlayzoneDownload/Playzone.apk");
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges; the next test starts its own server on
        // a new port.
        server.stop(0);
    }

    /**
     * Writes a single record keyed by Setup.APP_ID and points Setup.verURL at this server asking
     * for askedAppId; asking for another id gets an empty answer, since VersionServer finds no
     * record for it. For example, serve("2", Setup.APP_ID) makes the app see version "2".
     */
    private void serve(String latestVersion, String askedAppId) throws IOException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Files.writeString(served.getRoot().toPath().resolve("versions.json"), "{\"" + Setup.APP_ID + "\": {\"latestVersion\": \""
                + latestVersion + "\", \"apkName\": \"Playzone.apk\", \"apkURL\": \"" + url + "Playzone.apk\"}}");
        Setup.verURL = url + "api/app/GetAppUpdateByAppId?appid=" + askedAppId;
    }

    /**
     * Background work runs first so that its results, posted to the main thread, are then
     * delivered by idling the main looper; the reverse order would leave them queued.
     */
    private void settle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; settle() then lets the
        // version check finish, so the loaded URL reflects its outcome.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        // Idling after the click lets work that the button's listener posts run before the caller
        // asserts.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpWebViewLoadsLobbyAndDeletesOldApk() throws IOException {
        // A leftover APK from an earlier download, which start must delete.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK_BYTES);
        MainActivity activity = start();
        assertEquals(LOBBY, loaded(activity));
        assertFalse(apk.exists());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getSettings().getDomStorageEnabled());
        // File access from the WebView is expected to be fully switched off, including from file
        // URLs.
        assertFalse(webView(activity).getSettings().getAllowFileAccess());
        assertFalse(webView(activity).getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // The window must keep the screen on while the app runs.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void firstStartOnlyAddsHomeScreenShortcutThatOpensLobby() {
        start();
        // The second start in the same Application must not broadcast again, so exactly one
        // INSTALL_SHORTCUT intent is expected.
        start();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcasts.get(0).getAction());
        assertEquals("Playzone", broadcasts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = broadcasts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.aldedex.betwayza:mipmap/ic_launcher", icon.resourceName);
        Intent shortcut = broadcasts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Launching the intent stored in the shortcut must open the lobby too.
        assertEquals(LOBBY, loaded(start(shortcut)));
    }

    @Test
    public void unknownAppLoadsLobbyAndUnreadableRecordLoadsHardUrl() throws IOException {
        // Asking for an id that has no record gets an empty answer, which still leads to the
        // lobby.
        serve("1", "OTHER_APP");
        assertEquals(LOBBY, loaded(start()));
        // A record whose version "one" cannot be read as a version number sends the app to
        // Setup.hardURL instead.
        serve("one", Setup.APP_ID);
        assertEquals(Setup.hardURL, loaded(start()));
    }

    @Test
    public void otherVersionShowsUpdatePromptWhoseCancelLoadsLobby() throws IOException {
        // Version "2" differs from the app's own, so the update prompt appears over the local
        // index page.
        serve("2", Setup.APP_ID);
        MainActivity activity = start();
        assertEquals(INDEX, loaded(activity));
        assertEquals("Playzone Update", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("A new version"));
        assertEquals("Update", dialog().getButton(BUTTON_POSITIVE).getText());
        press(BUTTON_NEGATIVE);
        assertEquals(LOBBY, loaded(activity));
    }

    /**
     * Gives the installed app the signature "0a01" and makes PackageManager report
     * archiveSignature for the APK at the download path. It then serves version "2" and accepts
     * the prompt. A progress dialog shows while the download is still queued, and it is gone with
     * the lobby loaded once settle() runs the download.
     */
    private MainActivity update(String archiveSignature) throws IOException {
        PackageManager packageManager = app.getPackageManager();
        // Changes the signatures Robolectric reports for the installed package itself.
        shadowOf(packageManager).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a01")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(archiveSignature)};
        // What the app gets when it reads package info from the downloaded file at apk's path.
        shadowOf(packageManager).setPackageArchiveInfo(apk.getPath(), archive);
        serve("2", Setup.APP_ID);
        MainActivity activity = start();
        press(BUTTON_POSITIVE);
        // The download is still waiting on the paused executor at this point, so only the progress
        // dialog can be up.
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        settle();
        assertFalse(dialog().isShowing());
        assertEquals(LOBBY, loaded(activity));
        return activity;
    }

    @Test
    public void updateDownloadsApkAndPromptsInstallWhenSignedLikeThisApp() throws IOException {
        // Matching signatures: the file is kept and an install VIEW intent for it is started.
        MainActivity activity = update("0a01");
        assertArrayEquals(APK_BYTES, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadedApkWithOtherSignaturesIsDeleted() throws IOException {
        // "0b02" differs from the installed "0a01", so the file must be deleted and no install
        // intent started.
        MainActivity activity = update("0b02");
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void viewLinkWithBookabetOpensThatLinkInsteadOfLobby() {
        String link = "http://www.playzone.example/bookabet/match/7";
        assertEquals(link, loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))));
        assertEquals(LOBBY, loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.playzone.example/casino")))));
        assertEquals(LOBBY, loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.example/bookabet")))));
        assertEquals(LOBBY, loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse("javascript://www.playzone.example/bookabet")))));
    }

    @Test
    public void listedHostsAndContactLinksOpenOutsideOthersStay() {
        MainActivity activity = start();
        // The wa.me host and the mailto, tel, callto and sms schemes must each be taken out of the
        // WebView (true) and handed to a VIEW intent carrying the same URL.
        for (String url : new String[]{"https://wa.me/27820000000", "mailto:help@playzone.example", "tel:0800", "callto:0800", "sms:0800"}) {
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), url));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // Any other host stays in the WebView: false, and no activity started.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "http://lobbyhost.example/games"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loaderShowsWhilePageLoads() {
        MainActivity activity = start();
        View loader = activity.findViewById(R.id.loaderBackground);
        // Starting a load hides the WebView behind the loader; either onPageCommitVisible or
        // onPageFinished brings it back.
        client(activity).onPageStarted(webView(activity), LOBBY, null);
        assertEquals(View.GONE, webView(activity).getVisibility());
        assertEquals(View.VISIBLE, loader.getVisibility());
        client(activity).onPageCommitVisible(webView(activity), LOBBY);
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(View.INVISIBLE, loader.getVisibility());
        client(activity).onPageStarted(webView(activity), LOBBY, null);
        client(activity).onPageFinished(webView(activity), LOBBY);
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(View.INVISIBLE, loader.getVisibility());
    }

    @Test
    public void failingLobbyLoadsHardUrlAndOfflineErrorReloadsOnceNetworkIsBack() throws InterruptedException {
        MainActivity activity = start();
        // An error on the lobby URL itself switches to Setup.hardURL rather than showing a dialog.
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", LOBBY);
        assertEquals(Setup.hardURL, loaded(activity));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline for the app's checks.
        network.setActiveNetworkInfo(null);
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://www.playzone.example/casino");
        assertEquals(INDEX, loaded(activity));
        assertEquals("Unable to connect", shadowOf(dialog()).getTitle());
        ShadowWebView web = shadowOf(webView(activity));
        // Real time has to pass here: 1.5 s offline with the main looper idled must bring no
        // reload.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, web.getReloadInvocations());
        network.setActiveNetworkInfo(online);
        // Once the network is back, exactly one reload must follow.
        awaitReloads(web, 1);

        network.setActiveNetworkInfo(null);
        // A second offline error must again lead to a reload once the network returns, giving a
        // count of 2.
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline again", "http://www.playzone.example/casino");
        network.setActiveNetworkInfo(online);
        awaitReloads(web, 2);
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 s, idling the main looper each round so a posted
     * reload can run; the final equality also fails if too many reloads happened.
     */
    private static void awaitReloads(ShadowWebView web, int reloads) throws InterruptedException {
        for (int i = 0; i < 50 && web.getReloadInvocations() < reloads; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(reloads, web.getReloadInvocations());
    }

    @Test
    public void networkDialogSettingsChecksVersionAgainAndCancelCloses() {
        MainActivity activity = start();
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_CONNECT, "refused", "http://www.playzone.example/casino");
        assertEquals("Unable to connect", shadowOf(dialog()).getTitle());
        // The positive button opens wireless settings for a result, while the WebView stays on the
        // index page.
        press(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
        assertEquals(INDEX, loaded(activity));
        // Even a cancelled result from settings triggers a fresh version check; settle() runs it
        // and the lobby loads.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(LOBBY, loaded(activity));

        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_CONNECT, "refused", "http://www.playzone.example/casino");
        // The negative button of the same dialog closes the activity.
        press(BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryElseAsksToExit() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(webView(activity));
        web.setCanGoBack(true);
        // With history available, back goes back in the WebView and the key is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        // Volume keys are not consumed and must not open any dialog.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertNull(dialog());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Would you like to exit?", shadowOf(dialog()).getMessage().toString());
        // Answering no keeps the activity open; a second back followed by yes finishes it.
        press(BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
