/*
 * Capacitor plugin with two flows. open checks the media permission, launches GalleryActivity with
 * a filter, copies the chosen item into the cache and returns its path, MIME type, name, kind and
 * duration. The export flow starts with beginExport, which creates an empty cache file and arms
 * the local upload server. Bytes arrive through that server or through base64 chunks from
 * appendExport. saveExport copies the file into MediaStore and deletes it, shareExport hands it to
 * a chooser, and cancelExport discards it. The export fields hold one export at a time, and a new
 * beginExport replaces them.
 */
package com.zaltator.mediagallery;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(
        name = "MediaGallery",
        permissions = {
                @Permission(
                        alias = "media",
                        strings = {
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO
                        }
                ),
                @Permission(
                        alias = "storage",
                        strings = {Manifest.permission.READ_EXTERNAL_STORAGE}
                ),
                @Permission(
                        alias = "writeStorage",
                        strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                )
        }
)
public class MediaGalleryPlugin extends Plugin {

    private static final String TAG = "MediaGallery";

    // One upload server serves every export; beginExport starts it lazily.
    private final ExportUploadServer uploadServer = new ExportUploadServer();

    // The file being assembled; null means no export is in progress. clearExport resets these four
    // fields to their defaults.
    private File exportFile;
    private String exportMime = "application/octet-stream";
    private String exportName = "export.bin";
    private long exportDurationMs = 0L;

    @PluginMethod
    public void open(PluginCall call) {
        // When a request has to be made, the call is parked, and mediaPermsCallback resumes it
        // after the user answers.
        if (!requestMediaPermission(call)) return;
        launchGallery(call, resolveFilter(call));
    }

    // A missing or invalid filter falls back to the last one GalleryActivity stored.
    private String resolveFilter(PluginCall call) {
        String filter = call.getString("filter");
        if (GalleryActivity.isValidFilter(filter)) return filter;
        return GalleryActivity.loadLastFilter(getContext());
    }

    @PluginMethod
    public void beginExport(PluginCall call) {
        String name = call.getString("name", "export.bin");
        String mimeType = call.getString("mimeType", "application/octet-stream");
        Double durationMsDouble = call.getDouble("durationMs");
        try {
            uploadServer.ensureStarted();
            File dir = new File(getContext().getCacheDir(), "exports");
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Could not create export directory");
                return;
            }
            // Characters outside letters, digits, dot, underscore and dash become underscores, so
            // "my clip!.mp4" becomes "my_clip_.mp4". The millisecond prefix keeps repeated names
            // apart.
            String safeName = name.replaceAll("[^a-zA-Z0-9._-]", "_");
            exportFile = new File(dir, System.currentTimeMillis() + "_" + safeName);
            exportMime = mimeType != null ? mimeType : "application/octet-stream";
            exportName = safeName;
            // A missing, zero or negative duration becomes 0, and fractions are truncated, so
            // 1500.7 becomes 1500.
            exportDurationMs = durationMsDouble != null && durationMsDouble > 0
                    ? durationMsDouble.longValue() : 0L;
            if (exportFile.exists() && !exportFile.delete()) {
                call.reject("Could not reset export file");
                return;
            }
            if (!exportFile.createNewFile()) {
                call.reject("Could not create export file");
                return;
            }
            // The token from arm is returned together with the loopback URL of the /export
            // endpoint on the server's port.
            String token = uploadServer.arm(exportFile);
            JSObject ret = new JSObject();
            ret.put("url", "http://127.0.0.1:" + uploadServer.getPort() + "/export");
            ret.put("token", token);
            ret.put("name", exportName);
            ret.put("mimeType", exportMime);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not begin export: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void appendExport(PluginCall call) {
        String base64 = call.getString("data");
        // beginExport must have run first; an empty chunk is rejected with the same message.
        if (exportFile == null || base64 == null || base64.isEmpty()) {
            call.reject("No export in progress");
            return;
        }
        try {
            byte[] chunk = Base64.decode(base64, Base64.DEFAULT);
            // Append mode makes the chunks concatenate in the order the calls arrive.
            try (FileOutputStream out = new FileOutputStream(exportFile, true)) {
                out.write(chunk);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not write export chunk: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void saveExport(PluginCall call) {
        // An empty file means no bytes arrived; the upload server's last error is used as the
        // message when it has one.
        if (exportFile == null || !exportFile.exists() || exportFile.length() == 0) {
            String err = uploadServer.getLastError();
            call.reject(err != null ? err : "No export file (upload may have failed)");
            return;
        }
        // Below Q, writing to the shared collections needs WRITE_EXTERNAL_STORAGE, so the call
        // waits for writePermsSaveCallback. From Q on, no permission is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && getPermissionState("writeStorage") != PermissionState.GRANTED) {
            requestPermissionForAlias("writeStorage", call, "writePermsSaveCallback");
            return;
        }
        doSaveExport(call);
    }

    @PermissionCallback
    private void writePermsSaveCallback(PluginCall call) {
        if (getPermissionState("writeStorage") != PermissionState.GRANTED) {
            call.reject("Storage permission is required to save");
            return;
        }
        doSaveExport(call);
    }

    // The remux runs before the duration probe, so the probe reads the final file. A probed
    // duration wins, and the duration from beginExport is the fallback. clearExport runs only
    // after the MediaStore copy succeeds; on failure the export state is kept.
    private void doSaveExport(PluginCall call) {
        try {
            prepareExportFile();
            long durationMs = exportMime != null && exportMime.startsWith("video/")
                    ? readDurationMs(exportFile) : 0L;
            if (durationMs <= 0) durationMs = exportDurationMs;
            Uri uri = writeToMediaStore(exportFile, exportName, exportMime, durationMs);
            JSObject ret = new JSObject();
            ret.put("uri", uri != null ? uri.toString() : "");
            ret.put("name", exportName);
            ret.put("mimeType", exportMime);
            clearExport();
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not save export: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void shareExport(PluginCall call) {
        if (exportFile == null || !exportFile.exists()) {
            call.reject("No export file");
            return;
        }
        try {
            prepareExportFile();
            // FileProvider throws when no provider with this authority covers the file, and that
            // exception is reported through the catch.
            String authority = getContext().getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(getContext(), authority, exportFile);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(exportMime);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TITLE, exportName);
            // Lets the receiving app read the content URI without holding a storage permission
            // itself.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "Share");
            getActivity().startActivity(chooser);
            JSObject ret = new JSObject();
            ret.put("name", exportName);
            ret.put("mimeType", exportMime);
            // Only the reference is dropped and the cache file stays, because the receiving app
            // reads it after this call returns. Deleting it here would break the share.
            exportFile = null;
            exportDurationMs = 0L;
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not share export: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void cancelExport(PluginCall call) {
        clearExport();
        call.resolve();
    }

    // Applies only to MIME types starting with video/mp4, in any letter case. The duration goes in
    // microseconds, so 2500 ms is passed as 2,500,000. A result not starting with "ok" is only
    // logged, and the file is used either way.
    private void prepareExportFile() {
        if (exportFile == null || exportMime == null) return;
        if (!exportMime.toLowerCase().startsWith("video/mp4")) return;
        String result = ExportRemuxer.remuxMp4InPlace(exportFile, exportDurationMs * 1000L);
        if (result != null && !result.startsWith("ok")) {
            Log.w(TAG, "Export remux: " + result);
        }
    }

    private void clearExport() {
        if (exportFile != null && exportFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            exportFile.delete();
        }
        exportFile = null;
        exportMime = "application/octet-stream";
        exportName = "export.bin";
        exportDurationMs = 0L;
    }

    // From Q on, the row is inserted with IS_PENDING 1 under Movies/ZaltaTor or
    // Pictures/ZaltaTor. The bytes are then copied, and the final update clears IS_PENDING.
    // Any MIME type that is not video goes to the Images collection.
    private Uri writeToMediaStore(File source, String displayName, String mimeType, long durationMs)
            throws Exception {
        // Only a video with a positive duration gets a DURATION value. Below Q the row has no
        // RELATIVE_PATH or IS_PENDING and uses the collection's default location.
        boolean isVideo = mimeType != null && mimeType.startsWith("video/");
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (isVideo && durationMs > 0) {
            values.put(MediaStore.MediaColumns.DURATION, durationMs);
        }
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    isVideo ? Environment.DIRECTORY_MOVIES + "/ZaltaTor"
                            : Environment.DIRECTORY_PICTURES + "/ZaltaTor");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            collection = isVideo
                    ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = isVideo
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Uri uri = resolver.insert(collection, values);
        if (uri == null) throw new Exception("MediaStore insert failed");
        try (InputStream in = new FileInputStream(source);
                OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) throw new Exception("Could not open MediaStore stream");
            // The copy loop runs until read returns -1; a zero-length read writes nothing and the
            // loop continues.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // The duration is written again in the final update, along with clearing IS_PENDING.
            if (isVideo && durationMs > 0) {
                done.put(MediaStore.MediaColumns.DURATION, durationMs);
            }
            resolver.update(uri, done, null, null);
        }
        return uri;
    }

    // Android 13 and later use the "media" alias (images and video); older versions use "storage".
    // Returns true only when access is already granted.
    private boolean requestMediaPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("media") != PermissionState.GRANTED) {
                requestPermissionForAlias("media", call, "mediaPermsCallback");
                return false;
            }
        } else {
            if (getPermissionState("storage") != PermissionState.GRANTED) {
                requestPermissionForAlias("storage", call, "mediaPermsCallback");
                return false;
            }
        }
        return true;
    }

    @PermissionCallback
    private void mediaPermsCallback(PluginCall call) {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted = getPermissionState("media") == PermissionState.GRANTED;
        } else {
            granted = getPermissionState("storage") == PermissionState.GRANTED;
        }
        if (!granted) {
            call.reject("Media library permission is required");
            return;
        }
        launchGallery(call, resolveFilter(call));
    }

    private void launchGallery(PluginCall call, String filter) {
        Intent intent = new Intent(getContext(), GalleryActivity.class);
        intent.putExtra(GalleryActivity.EXTRA_FILTER, filter);
        // The call is saved under the callback name galleryResult, which receives the activity
        // result.
        startActivityForResult(call, intent, "galleryResult");
    }

    @ActivityCallback
    private void galleryResult(PluginCall call, ActivityResult result) {
        // Without a saved call, there is no caller to answer.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancelled");
            return;
        }
        Intent data = result.getData();
        Uri uri = data.getData();
        String mime = data.getStringExtra(GalleryActivity.EXTRA_MIME);
        String name = data.getStringExtra(GalleryActivity.EXTRA_NAME);
        String kind = data.getStringExtra(GalleryActivity.EXTRA_KIND);
        long durationMs = data.getLongExtra(GalleryActivity.EXTRA_DURATION_MS, 0L);
        if (uri == null) {
            call.reject("No media selected");
            return;
        }
        try {
            File out = copyUriToCache(uri, name, mime);
            // With no duration from the activity, the copied file is probed. Otherwise the larger
            // value is kept, so an extra of 4000 and a probe of 4200 give 4200. Items that are not
            // videos are never probed.
            if ("video".equals(kind) && durationMs <= 0) {
                durationMs = readDurationMs(out);
            } else if ("video".equals(kind)) {
                long probed = readDurationMs(out);
                if (probed > durationMs) durationMs = probed;
            }
            JSObject ret = new JSObject();
            ret.put("path", out.getAbsolutePath());
            ret.put("mimeType", mime != null ? mime : "application/octet-stream");
            ret.put("name", name != null ? name : out.getName());
            // Unset extras fall back to defaults: a missing kind is reported as "image", and a
            // missing name uses the cache file's name.
            ret.put("kind", kind != null ? kind : "image");
            ret.put("durationMs", durationMs);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not read selected media: " + e.getMessage(), e);
        }
    }

    // The retriever reports the duration as a decimal string in milliseconds. A missing key, an
    // unparsable value or any failure yields 0, and negatives clamp to 0. The retriever is
    // released in all cases.
    private long readDurationMs(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (raw != null && !raw.isEmpty()) {
                return Math.max(0L, Long.parseLong(raw));
            }
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    private File copyUriToCache(Uri uri, String name, String mime) throws Exception {
        // A null name becomes "media". When there is no dot, an extension is looked up from the
        // MIME type, so "IMG 1" with image/jpeg becomes "IMG_1.jpg"; an unknown MIME type adds
        // nothing.
        String safeName = name != null ? name.replaceAll("[^a-zA-Z0-9._-]", "_") : "media";
        if (!safeName.contains(".")) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                    mime != null ? mime : "");
            if (ext != null && !ext.isEmpty()) {
                safeName = safeName + "." + ext;
            }
        }
        File dir = new File(getContext().getCacheDir(), "media-gallery");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("Could not create cache directory");
        }
        // The millisecond prefix keeps repeated picks of the same name from overwriting each other
        // in the cache.
        File out = new File(dir, System.currentTimeMillis() + "_" + safeName);
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                FileOutputStream fos = new FileOutputStream(out)) {
            if (in == null) throw new Exception("Could not open media stream");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                fos.write(buffer, 0, read);
            }
        }
        return out;
    }
}
