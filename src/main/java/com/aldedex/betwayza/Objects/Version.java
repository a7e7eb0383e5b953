/*
 * Read-only holder for one update record: the latest version string, the APK's file name and the
 * URL the APK is fetched from.
 */
package com.aldedex.betwayza.Objects;

public class Version {
    private String latestVersion;
    private String apkName;
    private String apkURL;

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getApkName() {
        return apkName;
    }

    public String getApkURL() {
        return apkURL;
    }
}
