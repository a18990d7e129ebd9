package com.zaltator.mediagallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Job 3: the picker screen. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private static GalleryActivity open(String filter) throws Exception {
        Intent intent = new Intent().putExtra(GalleryActivity.EXTRA_FILTER, filter);
        // setup() runs through resume, so loading has started, but the grid may still be empty
        // until waitForLoad returns.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        waitForLoad(gallery);
        return gallery;
    }

    private static void waitForLoad(GalleryActivity gallery) throws Exception {
        // A hidden progress view is the only sign of a finished load that the test can see.
        WebLayer.runUntil(() -> gallery.findViewById(R.id.gallery_progress).getVisibility() == View.GONE);
    }

    /** The uris of the tiles shown, in order. */
    private static List<String> tiles(GalleryActivity gallery) {
        RecyclerView grid = gallery.findViewById(R.id.gallery_grid);
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each thumbnail's tag holds its uri as a String, which is how tiles are told apart;
            // only attached children count, which covers the few rows here.
            uris.add((String) grid.getChildAt(i).findViewById(R.id.item_thumb).getTag());
        }
        return uris;
    }

    private static int columns(GalleryActivity gallery) {
        RecyclerView grid = gallery.findViewById(R.id.gallery_grid);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void filtersByDisplayOrientationNewestFirstAndRemembersTheChosenChip() throws Exception {
        // The arguments are video flag, name, width, height, orientation, date added and duration;
        // each row also gets one byte of content.
        Uri tall = WebLayer.addMedia(false, "tall.jpg", 1000, 2000, 0, 100, 0, new byte[1]);
        Uri turned = WebLayer.addMedia(false, "turned.jpg", 2000, 1000, -90, 200, 0, new byte[1]);
        Uri wide = WebLayer.addMedia(false, "wide.jpg", 2000, 1000, 180, 300, 0, new byte[1]);
        WebLayer.addMedia(false, "square.jpg", 1000, 1000, 0, 400, 0, new byte[1]);
        WebLayer.addMedia(false, "unsized.jpg", 0, 0, 0, 500, 0, new byte[1]);
        WebLayer.addMedia(true, "clip.mp4", 1920, 1080, 90, 600, 1000, new byte[1]);

        GalleryActivity gallery = open(GalleryActivity.FILTER_PORTRAIT_PHOTO);
        // Portrait by the displayed shape: tall is 1000x2000, and turned is 2000x1000 rotated by
        // -90, so it shows as 1000x2000. Wide at 180 stays landscape, while square and the unsized
        // 0x0 row are neither, and the video is no photo. Newest first puts turned (date added
        // 200) before tall (100).
        assertEquals(List.of(turned.toString(), tall.toString()), tiles(gallery));
        // Portrait photos fill three columns, and landscape photos two, as checked below.
        assertEquals(3, columns(gallery));

        ChipGroup filters = gallery.findViewById(R.id.gallery_filters);
        // Checking a chip starts a new load, so the test waits again before reading the tiles.
        filters.check(R.id.chip_landscape_photo);
        waitForLoad(gallery);
        assertEquals(List.of(wide.toString()), tiles(gallery));
        assertEquals(2, columns(gallery));
        // The chosen filter is stored, and loadLastFilter reads it back through the activity as
        // context.
        assertEquals(GalleryActivity.FILTER_LANDSCAPE_PHOTO, GalleryActivity.loadLastFilter(gallery));

        // Without a filter the remembered one is shown.
        assertEquals(R.id.chip_landscape_photo,
                ((ChipGroup) open(null).findViewById(R.id.gallery_filters)).getCheckedChipId());
    }

    @Test
    public void emptyLibraryShowsTheEmptyTextAndCloseCancels() throws Exception {
        // No rows were added, so the filter finds nothing and the empty text shows.
        GalleryActivity gallery = open(GalleryActivity.FILTER_LANDSCAPE_VIDEO);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_empty).getVisibility());

        // Close finishes the screen with RESULT_CANCELED, so the caller gets no pick.
        gallery.findViewById(R.id.gallery_close).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
    }

    @Test
    public void destroyingTheScreenEndsItsWorkerThreads() throws Exception {
        WebLayer.addMedia(false, "tall.jpg", 1000, 2000, 0, 100, 0, new byte[1]);
        // Threads are listed before the screen opens, so only new threads named "pool-", the
        // default prefix of Executors' threads, count as its workers.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<GalleryActivity> screen = Robolectric.buildActivity(GalleryActivity.class).setup();
        waitForLoad(screen.get());
        // Runs the tasks still posted on the main looper, so those the load left are done before
        // the threads are listed.
        shadowOf(Looper.getMainLooper()).idle();
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) workers.add(thread);
        }
        assertEquals(1, tiles(screen.get()).size());

        // Destroying must end the workers; join waits up to five seconds for each before the alive
        // check.
        screen.pause().stop().destroy();
        for (Thread worker : workers) {
            worker.join(5000);
            assertFalse(worker.getName(), worker.isAlive());
        }
    }
}
