/*
 * Drives the export flow from the page's side through WebLayer. beginExport answers with a cleaned
 * name, the MIME type, a loopback upload URL and a bearer token. The bytes then arrive either as
 * base64 chunks through appendExport or as a raw HTTP PUT to that URL, and land in the single file
 * under the cache's exports folder. saveExport copies that file into the media library and deletes
 * it, shareExport offers it through a chooser and keeps it, and cancelExport deletes it. JUnit
 * builds a new instance per test, so each test has its own WebLayer field and a fresh activity.
 */
package com.zaltator.mediagallery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.zaltator.stubs.StandInMediaExtractor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;

/** Jobs 4 to 8: the export path, called by the web layer, with the upload sent over loopback HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final WebLayer web = new WebLayer();

    /**
     * Returns only the data object; if the call failed there is no data, getJSONObject throws, and
     * the test fails there.
     */
    private JSONObject begin(String name, String mimeType, long durationMs) throws Exception {
        return web.call("beginExport", "{\"name\":\"" + name + "\",\"mimeType\":\"" + mimeType
                + "\",\"durationMs\":" + durationMs + "}").getJSONObject("data");
    }

    private void append(String text) throws Exception {
        // NO_WRAP keeps the base64 on one line, with no newline inside the JSON string it is
        // spliced into.
        String data = Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
        assertTrue(web.call("appendExport", "{\"data\":\"" + data + "\"}").getBoolean("success"));
    }

    private File exportFile() {
        // listFiles gives null when the exports folder does not exist, and then files.length
        // throws; otherwise exactly one file must be there.
        File[] files = new File(web.activity.getCacheDir(), "exports").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Sends a raw HTTP request to the upload URL and returns the whole response. A request that is
     * refused sends no body, so that the server leaves nothing unread when it closes.
     */
    private static String send(String url, String head, String body) throws Exception {
        URI uri = URI.create(url);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            // The caller's head ends without CRLF, so this adds the blank line that separates head
            // and body in HTTP.
            socket.getOutputStream().write((head + "\r\n\r\n" + body).getBytes(UTF_8));
            // Closing the output side ends the request, so readAllBytes returns once the server
            // closes; a body shorter than Content-Length reaches the server as a cut-off upload.
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private static String message(JSONObject answer) throws Exception {
        // Meant for failing answers only: it first asserts that success is false, then returns the
        // error's message.
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static String read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void beginExportArmsTheUploadServer() throws Exception {
        JSONObject export = begin("my clip!.mp4", "video/mp4", 2500);
        // Characters the name may not hold become underscores: in "my clip!.mp4" the space and the
        // "!" each turn into one, giving "my_clip_.mp4".
        assertEquals("my_clip_.mp4", export.getString("name"));
        assertEquals("video/mp4", export.getString("mimeType"));
        String url = export.getString("url");
        // The server listens on loopback only, on a port it picks, under the path /export.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/export"));
        String auth = "Authorization: Bearer " + export.getString("token");

        // Each refused request sends no body: a wrong token gives 401 even with a length, the
        // right token with GET gives 405, and a PUT without Content-Length gives 411.
        assertTrue(send(url, "PUT /export HTTP/1.1\r\nAuthorization: Bearer nope\r\nContent-Length: 3", "")
                .startsWith("HTTP/1.1 401 "));
        assertTrue(send(url, "GET /export HTTP/1.1\r\n" + auth, "").startsWith("HTTP/1.1 405 "));
        assertTrue(send(url, "PUT /export HTTP/1.1\r\n" + auth, "").startsWith("HTTP/1.1 411 "));
        // The CORS preflight carries no token and still gets 204 with a wildcard origin, which
        // lets the page's browser send the cross-origin PUT.
        String preflight = send(url, "OPTIONS /export HTTP/1.1", "");
        assertTrue(preflight.startsWith("HTTP/1.1 204 "));
        assertTrue(preflight.contains("Access-Control-Allow-Origin: *\r\n"));
        // Only this request writes: five bytes with a matching Content-Length give 204, and the
        // file then holds exactly them.
        assertTrue(send(url, "PUT /export HTTP/1.1\r\n" + auth + "\r\nContent-Length: 5", "hello")
                .startsWith("HTTP/1.1 204 "));

        File file = exportFile();
        // The stored name is digits, an underscore and the cleaned name, so two exports with the
        // same name get different files.
        assertTrue(file.getName(), file.getName().matches("\\d+_my_clip_\\.mp4"));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    @Test
    public void appendExportWritesChunksInOrder() throws Exception {
        // Before any beginExport, appendExport answers with an error and creates no file.
        assertEquals("No export in progress", message(web.call("appendExport", "{\"data\":\"AAAA\"}")));
        begin("notes.txt", "text/plain", 0);
        // Chunks are written in call order, so "hello " then "world" reads back as "hello world".
        append("hello ");
        append("world");
        assertEquals("hello world", new String(Files.readAllBytes(exportFile().toPath()), UTF_8));
        // An append with no data field answers with the same message as one made before any begin.
        assertEquals("No export in progress", message(web.call("appendExport", "{}")));
    }

    /** Saves an MP4 export whose video samples are at these times; returns the saved row's uri. */
    private Uri saveVideo(long durationMs, long... videoTimesUs) throws Exception {
        begin("clip.mp4", "video/mp4", durationMs);
        append("original");
        String path = exportFile().getAbsolutePath();
        // Each video sample is the single byte "V" and each audio sample the byte "A", at 0 and
        // 500000 µs, so the saved bytes show the order of the samples.
        StandInMediaExtractor.addTrack(path, MediaFormat.createVideoFormat("video/avc", 640, 360), videoTimesUs,
                "V".getBytes(UTF_8));
        StandInMediaExtractor.addTrack(path, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2),
                new long[] {0, 500_000}, "A".getBytes(UTF_8));
        // This duration, 1020 ms, is what the saved row's duration column must show.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1020");

        JSONObject saved = web.call("saveExport", "{}").getJSONObject("data");
        assertEquals("clip.mp4", saved.getString("name"));
        assertEquals("video/mp4", saved.getString("mimeType"));
        // After the copy into the library, saveExport removes the cache file.
        assertFalse(new File(path).exists());
        return Uri.parse(saved.getString("uri"));
    }

    @Test
    public void saveExportRemuxesTheVideoIntoTheMediaLibrary() throws Exception {
        ContentResolver resolver = web.activity.getContentResolver();
        // Video spanning 200 ms of a 1000 ms export: its samples are spread over the whole duration.
        Uri uri = saveVideo(1000, 0, 100_000, 200_000);
        // Three video samples ending at 200000 µs in a 1000 ms export make the remuxer log a
        // respread; only the start of its first line is checked.
        assertTrue(ShadowLog.getLogsForTag("ExportRemuxer").get(0).msg
                .startsWith("Respreading 3 video samples from 200000us to 1000000us"));
        // The remuxed file holds the samples of both tracks in time order.
        assertEquals("VAVVA", read(resolver, uri));
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING,
                MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DISPLAY_NAME};
        // With no selection the query reads the first row of the video table; each test starts
        // with an empty library, so that row is this save.
        try (Cursor row = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Movies/ZaltaTor", row.getString(0));
            // IS_PENDING 0 means the row is not left hidden as pending once its bytes are in.
            assertEquals(0, row.getInt(1));
            assertEquals(1020, row.getLong(2));
            assertEquals("clip.mp4", row.getString(3));
        }

        // A video that spans 90 % of the duration keeps its times.
        ShadowLog.reset();
        saveVideo(1000, 0, 450_000, 900_000);
        // The reset above dropped the first save's respread line, so an empty log means this save
        // wrote none.
        assertTrue(ShadowLog.getLogsForTag("ExportRemuxer").isEmpty());
    }

    @Test
    public void saveExportSavesImagesToPicturesAndRejectsMissingBytes() throws Exception {
        JSONObject export = begin("shot.png", "image/png", 0);
        // Begun but not yet uploaded, the export has no file, and saving says so.
        assertEquals("No export file (upload may have failed)", message(web.call("saveExport", "{}")));
        // An upload cut short leaves the file empty and its error is the answer.
        send(export.getString("url"), "PUT /export HTTP/1.1\r\nAuthorization: Bearer " + export.getString("token")
                + "\r\nContent-Length: 10", "");
        // The server records the error just after it closes the connection.
        String error = message(web.call("saveExport", "{}"));
        // Polls at most 100 times, 10 ms apart, giving the server thread about a second to record
        // the error before the assertion below fails.
        for (int tries = 0; error.startsWith("No export file") && tries < 100; tries++) {
            Thread.sleep(10);
            error = message(web.call("saveExport", "{}"));
        }
        assertEquals("Unexpected end of stream", error);

        // The export is still begun after the failed upload, so an append succeeds and its three
        // bytes become the saved image.
        append("png");
        Uri uri = Uri.parse(web.call("saveExport", "{}").getJSONObject("data").getString("uri"));
        ContentResolver resolver = web.activity.getContentResolver();
        assertEquals("png", read(resolver, uri));
        // Images go to the images collection under Pictures/ZaltaTor, apart from the Movies path
        // that video gets.
        try (Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Pictures/ZaltaTor", row.getString(0));
        }
    }

    @Test
    public void shareExportOffersTheFileThroughTheFileProvider() throws Exception {
        // With no export at all, sharing fails with a message that lacks the upload hint of
        // saveExport's.
        assertEquals("No export file", message(web.call("shareExport", "{}")));
        begin("shot.png", "image/png", 0);
        append("png");
        File file = exportFile();

        JSONObject shared = web.call("shareExport", "{}").getJSONObject("data");
        assertEquals("shot.png", shared.getString("name"));
        // The shadow records the intent the activity started; it must be a chooser wrapping the
        // ACTION_SEND intent.
        Intent chooser = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream is a content uri under the app's file-provider authority that ends in the
        // cache file's name, not a file uri.
        assertEquals(Uri.parse("content://com.zaltator.app.fileprovider/exports/" + file.getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Without this read grant the receiving app could not open that content uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sharing leaves the file in place, unlike saveExport, which deletes it.
        assertTrue(file.exists());
    }

    @Test
    public void cancelExportDeletesTheFile() throws Exception {
        begin("clip.mp4", "video/mp4", 1000);
        append("bytes");
        File file = exportFile();
        // Cancel reports success and deletes the file, after which save finds nothing to save.
        assertTrue(web.call("cancelExport", "{}").getBoolean("success"));
        assertFalse(file.exists());
        assertEquals("No export file (upload may have failed)", message(web.call("saveExport", "{}")));
    }
}
