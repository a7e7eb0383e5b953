/*
 * Holds the URLs, app id and loading-screen switch read by MainActivity, plus static fields that
 * loadURL fills with version, language and device id.
 */
package com.aldedex.betwayza;

public class Setup extends MainActivity {
    public static Boolean doLoadingScreen = true;
    public static String setURL = "http://lobbyhost.example/lobby";
    public static String hardURL = "http://www.playzone.example/?btag=AFFILIATE_TAG";
    public static String verURL = "http://versions.example/api/app/GetAppUpdateByAppId?appid=YOUR_APP_ID";
    public static final String APP_ID = "YOUR_APP_ID";
    public static int versionCode;
    public static String Uid;
    public static String version;
    public static String language;
}
