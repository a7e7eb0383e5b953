/*
 * Hosts a full-screen WebView that shows a remote lobby page, but only after a background version
 * check decides whether to load it directly or first offer an APK update. onCreate sets up crash
 * reporting, the window, a one-time launcher shortcut and the WebView, then starts
 * CheckForNewVersionAndUpdate, whose onPostExecute either calls loadURL or shows the update
 * prompt. The prompt's buttons start DownloadGameAsync and then call loadURL. _VersionCtrl is
 * shared state: the check task writes it, and the prompt and download task read it, so they depend
 * on the check having finished. Load errors swap in a local asset page, may start a thread that
 * reloads once the network returns, and show a dialog whose Settings result re-runs the version
 * check.
 */
package com.aldedex.betwayza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.aldedex.betwayza.Objects.Version;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

    //region MainActivity
    private WebView _MainWebview;
    /**
     * Action of the launching intent; loadURL considers _appLinkData only when this contains VIEW.
     */
    private String _appLinkAction;
    /**
     * Data string of the launching intent, null when the app was started without data; it becomes
     * the start URL only if it passes the checks in loadURL.
     */
    private String _appLinkData;
    /**
     * Application context used by isNetworkOnline, which also runs on the watcher thread, to reach
     * the connectivity service.
     */
    private Context _AppContext;
    /**
     * Preference key that marks the shortcut broadcast as already sent, so shortcut() does its
     * work only once for a given preferences file.
     */
    private static final String PREF_KEY_SHORTCUT_ADDED = "PREF_KEY_SHORTCUT_ADDED";
    /**
     * Created in DownloadGameAsync.onPreExecute, then updated and dismissed by the same task.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Version records parsed from Setup.verURL. Set to null when the response is empty, and left
     * unchanged when fetching or parsing throws. Only element 0 is read, for the latest version
     * code, APK URL and APK name.
     */
    private List<Version> _VersionCtrl;
    /**
     * Overlay shown while a page loads or after an error, when Setup.doLoadingScreen is on.
     */
    private LinearLayout _Loader;
    /**
     * Package info refreshed by both loadURL and the version check before reading versionCode.
     */
    private PackageInfo pInfo = null;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged to Crashlytics and swallowed, so later steps in
        // this block may not have run.
        try {

            _AppContext = getApplicationContext();
            // Fabric is initialised twice below: once with a new Crashlytics kit and once with
            // this built instance.
            Fabric fabric = new Fabric.Builder(this)
                    .kits(new Crashlytics())
                    .debuggable(true)
                    .build();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Fabric.with(this, new Crashlytics());
            Fabric.with(fabric);
            // requestWindowFeature must come before setContentView; the window also keeps the
            // screen on while this activity is shown.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_main);
            // The launching intent is captured now so loadURL can later choose a deep link over
            // the default lobby URL.
            Intent appLinkIntent = getIntent();
            _appLinkAction = appLinkIntent.getAction();
            _appLinkData = appLinkIntent.getDataString();
            shortcut();
            // Nothing is loaded into the WebView until this task's onPostExecute runs. That
            // callback goes through the main thread after onCreate returns, so the WebView and its
            // client below are already configured by then.
            new CheckForNewVersionAndUpdate().execute();
            _MainWebview = findViewById(R.id.webview);
            WebSettings _webSettings = _MainWebview.getSettings();
            // DOM storage and JavaScript are enabled for the web lobby, while every form of
            // file-URL access is disabled.
            _webSettings.setDomStorageEnabled(true);
            _webSettings.setJavaScriptEnabled(true);
            _webSettings.setSupportZoom(false);
            _webSettings.setAllowUniversalAccessFromFileURLs(false);
            _webSettings.setAllowFileAccess(false);
            _webSettings.setAllowFileAccessFromFileURLs(false);
            _webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Sets the user agent to its current default value, leaving it unchanged.
            _webSettings.setUserAgentString(_webSettings.getUserAgentString());
            _MainWebview.setVerticalScrollBarEnabled(true);
            _MainWebview.setHorizontalScrollBarEnabled(false);

            _Loader = findViewById(R.id.loaderBackground);
            // Cookies are accepted. Third-party cookies need an explicit opt-in per WebView from
            // Lollipop on, hence the version guard.
            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(_MainWebview, true);
            }

            _MainWebview.setWebChromeClient(new WebChromeClient());
            _MainWebview.setWebViewClient(new WebViewClient() {

                // Polls once a second on a background thread until isNetworkOnline reports a
                // connection, then posts one reload and stops; an interrupt also ends the loop. It
                // runs only through connectionWatcher.
                Thread CheckConnection = new Thread() {

                    public void run() {
                        boolean loop = false;
                        while (!loop) {
                            try {
                                sleep(1000);
                                if (isNetworkOnline()) {
                                    // The reload is posted because WebView methods must be called
                                    // on the UI thread, not from this polling thread.
                                    _MainWebview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            _MainWebview.reload();
                                        }
                                    });
                                    loop = true;
                                }
                            } catch (InterruptedException e) {
                                Crashlytics.logException(e);
                                break;
                            }
                        }
                    }
                };
                // Starts out as an unstarted thread, so isAlive() is false on the first error.
                // Each time a watcher is needed it is replaced by a new thread running
                // CheckConnection.
                Thread connectionWatcher = new Thread();

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returns true for links handed to an outside app and false to let the WebView
                    // load them itself. Example: tel:123 has no host, so the host test is skipped
                    // and the scheme branch opens it with ACTION_VIEW.
                    String hostname = Uri.parse(url).getHost();
                    //some specific hosts
                    if (hostname != null && (hostname.equals("wa.me")
                            || hostname.equals("www.facebook.com")
                            || hostname.equals("facebook.com")
                            || hostname.equals("twitter.com")
                            || hostname.equals("www.wcgrb.co.za")
                            || hostname.equals("www.ngb.org.za")
                            || hostname.equals("www.responsiblegambling.co.za"))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    //mail, phone and sms links
                    else if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("callto:") || url.startsWith("sms:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The WebView is hidden while a page starts loading, and the loader covers it
                    // if enabled.
                    super.onPageStarted(view, url, favicon);
                    findViewById(R.id.webview).setVisibility(View.GONE);
                    if (Setup.doLoadingScreen) {
                        _Loader.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    // Fires when the new page's content is about to be drawn, which can be before
                    // onPageFinished. It shows the page and hides the loader regardless of
                    // Setup.doLoadingScreen.
                    _Loader.setVisibility(View.INVISIBLE);
                    findViewById(R.id.webview).setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Makes the WebView visible again when loading ends, covering pages where
                    // onPageCommitVisible did not show it.
                    findViewById(R.id.webview).setVisibility(View.VISIBLE);
                    if (Setup.doLoadingScreen) {
                        _Loader.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // The failed page is first replaced by the bundled asset page. If the failing
                    // URL contains "lobbyhost", as Setup.setURL does, Setup.hardURL is loaded
                    // straight after it instead.
                    _MainWebview.loadUrl("file:///android_asset/Index.html");
                    if (failingUrl.contains("lobbyhost")) {
                        _MainWebview.loadUrl(Setup.hardURL);
                    } else {
                        // When offline, one watcher thread is started to reload once the network
                        // returns; the isAlive check stops a second one from starting while one is
                        // still polling. Online or offline, the error dialog is shown unless the
                        // activity is finishing.
                        if (!isNetworkOnline()) {
                            if (!connectionWatcher.isAlive()) {
                                connectionWatcher = new Thread(CheckConnection);
                                connectionWatcher.start();
                            }
                            if (!isFinishing()) {
                                createNetErrorDialog();
                            }
                        } else {
                            if (!isFinishing()) {
                                createNetErrorDialog();
                            }
                        }
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // The loader is shown again after an error, so it stays over the asset page
                    // until the next page commits or finishes.
                    if (Setup.doLoadingScreen) {
                        _Loader.setVisibility(View.VISIBLE);
                    }
                }

                // True when there is an active network that is connected or connecting. False when
                // there is no active network or the lookup throws.
                public boolean isNetworkOnline() {
                    boolean status = false;
                    try {
                        ConnectivityManager cm = (ConnectivityManager) _AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                            status = true;
                        } else {
                            status = false;
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        status = false;
                    }
                    return status;

                }
            });

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Shows a non-cancelable update dialog over the local asset page. Both buttons end in loadURL,
     * so the lobby loads whether or not a download starts. Update also starts DownloadGameAsync,
     * which reads the APK URL from _VersionCtrl itself rather than from the argument passed here.
     */
    private void createDownloadPrompt() {
        try {
            _MainWebview.loadUrl("file:///android_asset/Index.html");
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("A new version off Playzone is available, please download to receive our new exciting features")
                    .setTitle("Playzone Update")
                    .setCancelable(false)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                            new DownloadGameAsync().execute(_VersionCtrl.get(0).getApkURL());
                            loadURL();

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            loadURL();
                        }
                    });


            final AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    /**
     * Any activity result, including a return from the wireless settings screen opened by
     * createNetErrorDialog, re-runs the version check, which again ends in loadURL or the update
     * prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        new CheckForNewVersionAndUpdate().execute();
    }

    //endregion

    //region Shortcut
    private void shortcut() {
        // Application should be installed only  shortcut once a first run
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Returns early once the flag is set. getPreferences uses a file scoped to this activity.
        if (preferences.getBoolean(PREF_KEY_SHORTCUT_ADDED, false)) {
            return;
        }

        // Intent to be send, when shortcut is pressed by user
        Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TOP makes a launch from the shortcut reuse an existing MainActivity
        // at the top of its task instead of stacking a new one.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Create shortcut
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
        // The request is sent as a broadcast to launchers that handle this action; the flag below
        // is set whether or not any launcher acts on it.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

        // Remember application shortcut is already added
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_SHORTCUT_ADDED, true);
        // apply writes the flag in the background; the in-memory value is updated at once for
        // later reads.
        editor.apply();
    }
    //endregion

    //region Network Dialog
    protected void createNetErrorDialog() {
        // Non-cancelable dialog. Settings opens the wireless settings screen for a result, so
        // returning from it runs onActivityResult and a fresh version check; Cancel closes the
        // activity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.")
                .setTitle("Unable to connect")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivityForResult(i, 0);
                            }
                        }
                )
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }
                );
        final AlertDialog alert = builder.create();
        alert.show();
    }
    //endregion

    //region Onkey Dialog
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back moves through the WebView history while there is any. With no history, every key
        // except the volume keys, not only Back, opens an exit confirmation and is consumed.
        // Volume keys, and non-Back keys while history exists, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this._MainWebview.canGoBack()) {
            this._MainWebview.goBack();
            return true;
        }
        if (!this._MainWebview.canGoBack() && (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP)) {
            new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage("Would you like to exit?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);


    }
    //endregion

    //region LoadUrl

    private void loadURL() {
        String setUrlValue;
        try {

            // Builds the lobby URL from Setup.setURL plus the app id, device language, ANDROID_ID
            // and version name, and caches those values in Setup's static fields. Example:
            // language en, id abc and version 1.2 give
            // setURL?appid=APP_ID&lang=en&duuid=abc&appversion=1.2.
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            Setup.version = pInfo.versionName;
            Setup.versionCode = pInfo.versionCode;
            Setup.language = getLang();
            Setup.Uid = getUid();
            setUrlValue = Setup.setURL +
                    "?appid=" + Setup.APP_ID +
                    "&lang=" + Setup.language +
                    "&duuid=" + Setup.Uid +
                    "&appversion=" + Setup.version;


            if (_appLinkAction != null && _appLinkAction.contains("VIEW")) {
                if (_appLinkData != null && _appLinkData.toLowerCase().contains("bookabet")
                        && _appLinkData.matches("(?i)https?://" + Pattern.quote(Uri.parse(Setup.hardURL).getHost()) + "/.*")) {
                    setUrlValue = _appLinkData;
                }
            }

            _MainWebview.loadUrl(setUrlValue);
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            _MainWebview.loadUrl(Setup.hardURL);
        } catch (Exception e) {
            Crashlytics.logException(e);
            _MainWebview.loadUrl(Setup.setURL);
        }
    }
    //endregion

    //region Getters

    private String getUid() {
        // Returns the device's ANDROID_ID, sent as duuid. From Android 8.0 on, this value can
        // differ per signing key and user.
        return Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the system's configuration rather than this app's resources. LocaleList exists only
     * from Android N, so older devices read the single locale field; the result is a language code
     * such as en.
     */
    private String getLang() {
        String lang = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        return lang;
    }
    //endregion

    //region Version
    public class DownloadGameAsync extends AsyncTask<String, String, String> {
        String result = "";
        /**
         * The target APK file and its folder. PATH is set in doInBackground and reused by
         * onPostExecute to find the file.
         */
        File outputFile;
        File file;
        String PATH;

        @Override
        protected void onPreExecute() {
            try {
                // Runs on the UI thread before doInBackground. The dialog is horizontal with a
                // 0–100 range and cannot be dismissed by the user.
                super.onPreExecute();
                // this will be useful to display download percentage
                mProgressDialog = new ProgressDialog(MainActivity.this);
                mProgressDialog.setMessage("Downloading APK file...");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The URL comes from _VersionCtrl, not from params. The connection is opened
                // before the existing-file check, so a cached APK skips reading the body but not
                // the request.
                URL url = new URL(_VersionCtrl.get(0).getApkURL());
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                // A fixed folder on external storage; mkdirs does nothing if the folder already
                // exists.
                PATH = Environment.getExternalStorageDirectory() + "/PlayzoneDownload/";
                file = new File(PATH);
                file.mkdirs();
                outputFile = new File(file, _VersionCtrl.get(0).getApkName());

                // An APK left from an earlier run is used as it is. Install is prompted here on
                // the background thread, and installed is returned so onPostExecute does not
                // prompt a second time.
                if (outputFile.exists()) {

                    promptUserInstall(PATH + _VersionCtrl.get(0).getApkName());
                    return "installed";
                } else {
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    InputStream is = con.getInputStream();
                    // might be -1: server did not report the length
                    int lengthOfFile = con.getContentLength();
                    byte[] buffer = new byte[1024];
                    int count;
                    long total = 0;
                    while ((count = is.read(buffer)) != -1) {

                        total += count;
                        // total is a long, so total*100 cannot overflow for large files, and
                        // progress is published only when the length is known. Example: 512000 of
                        // 2048000 bytes publishes 25.
                        if (lengthOfFile > 0) {
                            publishProgress("" + (int) ((total * 100) / lengthOfFile));
                        }
                        fos.write(buffer, 0, count);
                    }
                    fos.close();
                    is.close();
                    return "downloaded";
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                // Errors also return downloaded, so onPostExecute still tries whatever file is at
                // the path; the signature check there deletes an archive that cannot be parsed.
                return "downloaded";
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // Progress arrives as a string and is parsed back to an int for the dialog.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String outcome) {
            mProgressDialog.dismiss();
            // A fresh download is offered for install here; the cached case was already handled in
            // doInBackground.
            if (!outcome.equals("installed")) {
                promptUserInstall(PATH + _VersionCtrl.get(0).getApkName());
            }
        }

        private void promptUserInstall(String path) {
            try {
                // Only an archive that passes isSignedLikeThisApp goes to the system installer as
                // a file URI. Any other archive is deleted and nothing is shown; exceptions are
                // logged.
                if (!isSignedLikeThisApp(path)) {
                    new File(path).delete();
                    return;
                }
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(installIntent);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        private boolean isSignedLikeThisApp(String path) throws PackageManager.NameNotFoundException {
            PackageManager pm = getPackageManager();
            // The archive must parse, carry at least one signature and have this app's package
            // name. Then the signature arrays must match element by element, in order. Example: an
            // archive named com.other fails before any signatures are compared.
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        }
    }

    private class CheckForNewVersionAndUpdate extends AsyncTask<Void, Void, Void> {
        /**
         * doInBackground fills _VersionCtrl; this callback, on the UI thread, decides what to
         * load.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (_VersionCtrl != null) {
                    pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                    Setup.versionCode = pInfo.versionCode;
                    // Only an exact match between the installed versionCode and the latest version
                    // loads the lobby and deletes any stored APK. Any other value, higher or
                    // lower, shows the update prompt. Example: installed 12 with latest "12"
                    // loads; installed 13 with latest "12" still prompts.
                    if (Setup.versionCode == Integer.parseInt(_VersionCtrl.get(0).getLatestVersion())) {
                        MainActivity.this.loadURL();
                        String PATH = Environment.getExternalStorageDirectory() + "/PlayzoneDownload/";
                        File file = new File(PATH);
                        File outputFile = new File(file, _VersionCtrl.get(0).getApkName());
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }

                    } else {
                        //show re-download
                        createDownloadPrompt();
                    }
                } else {
                    // With no version record, the lobby loads directly without any update check.
                    loadURL();
                }
            } catch (Exception e) {
                // A non-numeric latest version or an empty list ends up here, and hardURL is
                // loaded without query parameters.
                Crashlytics.logException(e);
                _MainWebview.loadUrl(Setup.hardURL);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String verJson = getResponseText(Setup.verURL);
                if (verJson != null && !verJson.isEmpty()) {
                    // Wrapping the body in brackets lets one JSON object parse as a one-element
                    // list, e.g. {"a":1} becomes [{"a":1}].
                    verJson = "[" + verJson + "]";
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Version>>() {
                    }.getType();
                    _VersionCtrl = gson.fromJson(verJson, type);
                } else {
                    _VersionCtrl = null;
                }
            } catch (Exception e) {
                // On failure _VersionCtrl keeps whatever value it already had, which onPostExecute
                // then uses.
                Crashlytics.logException(e);
            }
            return null;
        }

        /**
         * Returns the body with line breaks removed, an empty string for any non-200 status, and
         * null if connecting or reading throws. A malformed URL throws from new URL before the
         * try, so it reaches the caller.
         */
        private String getResponseText(String url) throws IOException {
            StringBuilder s = new StringBuilder();
            URL u = new URL(url);
            try {
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && conn.getResponseMessage() != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()), 8192);
                    String line;
                    while ((line = br.readLine()) != null) {
                        s.append(line);
                    }
                    br.close();
                }
                conn.disconnect();
            } catch (Exception e) {
                return null;
            }
            return s.toString();
        }
    }
    //endregion
}
