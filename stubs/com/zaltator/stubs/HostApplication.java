/*
 * Host stand-in, for the tests and the start only: the Android device around the app. Robolectric
 * creates it in place of the plain Application (src/test/resources/robolectric.properties). It
 * gives the bridge a WebView package to check and registers the media library stand-in.
 */
package com.zaltator.stubs;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Robolectric has no WebView provider, so no WebView package is installed.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        StandInMediaStore mediaStore = new StandInMediaStore();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        mediaStore.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    }
}
