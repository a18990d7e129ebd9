/*
 * Plays the page for the tests. It starts MainActivity, posts each call to the androidBridge
 * JavaScript interface as the JSON message the page sends, then runs the main looper until the
 * bridge evaluates a window.Capacitor.fromNative(...) script that names the call's id. That
 * script's argument is the answer. Calls are numbered from 1 per instance, so each answer is
 * matched to its own call. The static helpers add rows to the media library and run the looper
 * until a condition holds; both give up after ten seconds.
 */
package com.zaltator.mediagallery;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.zaltator.app.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Plays the web layer: starts the app, posts plug-in calls to the bridge's message handler as the
 * page does, and reads the answers that the bridge sends back to the page.
 */
final class WebLayer {
    /**
     * Built when the field is initialised, so each WebLayer has its own resumed activity and
     * bridge.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.getBridge().getWebView();
    private int lastCallbackId;

    /** Calls MediaGallery.method(options) and waits for the answer: {success, data} or {success, error}. */
    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    String post(String method, String options) {
        // Ids start at 1 and rise with each call; answer() looks for this id in the evaluated
        // script.
        String callbackId = String.valueOf(++lastCallbackId);
        // The handler is taken from the WebView's shadow under the interface name the page uses.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"MediaGallery\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    JSONObject answer(String callbackId) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String prefix = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last evaluated script is read, so callers wait for each answer before
            // posting the next call.
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // Cuts the prefix and the closing parenthesis, so
                // "window.Capacitor.fromNative({...})" leaves "{...}".
                return new JSONObject(js.substring(prefix.length(), js.length() - 1));
            }
            // An idle looper may still be waiting on a worker thread, so the loop sleeps 5 ms
            // rather than spinning; otherwise it runs one main task and checks again.
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    /** Adds a row with these bytes to the device's media library. */
    static Uri addMedia(boolean video, String name, int width, int height, int orientation, long dateAdded,
            long durationMs, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        values.put(MediaStore.MediaColumns.ORIENTATION, orientation);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The video flag picks the MIME type and the collection; width, height and orientation are
        // stored as given, so tests can make any displayed shape.
        Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Goes through the same resolver, so the bytes land in the file that belongs to the new
        // row's id.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /** Runs the main looper until the condition holds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The condition is checked before each round, with 5 ms sleeps between rounds, so work on
        // other threads gets time to finish.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle() runs every main task that is due now, where answer() runs one task at a time.
            main.idle();
        }
    }
}
