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
    private static final String LOBBY = Setup.setURL + "?appid=" + Setup.APP_ID + "&lang=en&duuid=device-1&appversion=1.0";
    private static final String INDEX = "file:///android_asset/Index.html";
    private static final byte[] APK_BYTES = "the served APK".getBytes();

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private final PausedExecutorService background = new PausedExecutorService();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private File apk;

    @Before
    public void setUp() throws IOException {
        server = VersionServer.start(served.getRoot().toPath(), 0);
        serve("1", Setup.APP_ID);
        Files.write(served.getRoot().toPath().resolve("Playzone.apk"), APK_BYTES);
        ShadowPausedAsyncTask.overrideExecutor(background);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        apk = new File(Environment.getExternalStorageDirectory(), "PlayzoneDownload/Playzone.apk");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String latestVersion, String askedAppId) throws IOException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Files.writeString(served.getRoot().toPath().resolve("versions.json"), "{\"" + Setup.APP_ID + "\": {\"latestVersion\": \""
                + latestVersion + "\", \"apkName\": \"Playzone.apk\", \"apkURL\": \"" + url + "Playzone.apk\"}}");
        Setup.verURL = url + "api/app/GetAppUpdateByAppId?appid=" + askedAppId;
    }

    private void settle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start(Intent intent) {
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
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpWebViewLoadsLobbyAndDeletesOldApk() throws IOException {
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK_BYTES);
        MainActivity activity = start();
        assertEquals(LOBBY, loaded(activity));
        assertFalse(apk.exists());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void firstStartOnlyAddsHomeScreenShortcut() {
        start();
        start();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcasts.get(0).getAction());
        assertEquals("Playzone", broadcasts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = broadcasts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.aldedex.betwayza:mipmap/ic_launcher", icon.resourceName);
    }

    @Test
    public void unknownAppLoadsLobbyAndUnreadableRecordLoadsHardUrl() throws IOException {
        serve("1", "OTHER_APP");
        assertEquals(LOBBY, loaded(start()));
        serve("one", Setup.APP_ID);
        assertEquals(Setup.hardURL, loaded(start()));
    }

    @Test
    public void otherVersionShowsUpdatePromptWhoseCancelLoadsLobby() throws IOException {
        serve("2", Setup.APP_ID);
        MainActivity activity = start();
        assertEquals(INDEX, loaded(activity));
        assertEquals("Playzone Update", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("A new version"));
        assertEquals("Update", dialog().getButton(BUTTON_POSITIVE).getText());
        press(BUTTON_NEGATIVE);
        assertEquals(LOBBY, loaded(activity));
    }

    private MainActivity update(String archiveSignature) throws IOException {
        PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a01")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(archiveSignature)};
        shadowOf(packageManager).setPackageArchiveInfo(apk.getPath(), archive);
        serve("2", Setup.APP_ID);
        MainActivity activity = start();
        press(BUTTON_POSITIVE);
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        settle();
        assertFalse(dialog().isShowing());
        assertEquals(LOBBY, loaded(activity));
        return activity;
    }

    @Test
    public void updateDownloadsApkAndPromptsInstallWhenSignedLikeThisApp() throws IOException {
        MainActivity activity = update("0a01");
        assertArrayEquals(APK_BYTES, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadedApkWithOtherSignaturesIsDeleted() throws IOException {
        MainActivity activity = update("0b02");
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
