/*
 * Shows a grid picker of device photos or videos, filtered to portrait or landscape, and returns
 * the chosen item to the caller as an activity result. The starting filter comes from the
 * launching intent, or else from the value stored in shared preferences. Changing the chip saves
 * the new filter and reloads the grid. Each load queries MediaStore on a single background thread,
 * keeps only rows whose rotated size matches the filter, and posts the list back to the adapter on
 * the UI thread.
 */
package com.zaltator.mediagallery;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryActivity extends AppCompatActivity {
    /**
     * These four strings are also the tags on the filter chips, and each one encodes orientation
     * as a prefix and media type as a suffix.
     */
    public static final String FILTER_PORTRAIT_PHOTO = "portrait_photo";
    public static final String FILTER_PORTRAIT_VIDEO = "portrait_video";
    public static final String FILTER_LANDSCAPE_PHOTO = "landscape_photo";
    public static final String FILTER_LANDSCAPE_VIDEO = "landscape_video";

    private static final String PREFS_NAME = "zaltator_gallery";
    private static final String PREF_LAST_FILTER = "last_filter";

    public static final String EXTRA_FILTER = "filter";
    public static final String EXTRA_MIME = "mime";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_DURATION_MS = "durationMs";

    /**
     * Runs at most one query at a time, in submission order, so results from the most recent chip
     * choice are applied last.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private GalleryAdapter adapter;
    private GridLayoutManager gridLayout;
    private ProgressBar progress;
    private TextView emptyView;
    private String currentFilter = FILTER_PORTRAIT_PHOTO;

    /**
     * Falls back to portrait photos when nothing is stored or the stored value is not one of the
     * four filters.
     */
    public static String loadLastFilter(Context context) {
        String saved = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_LAST_FILTER, FILTER_PORTRAIT_PHOTO);
        return isValidFilter(saved) ? saved : FILTER_PORTRAIT_PHOTO;
    }

    /**
     * Invalid values are ignored, so the stored preference always stays one of the four filters.
     */
    public static void saveLastFilter(Context context, String filter) {
        if (!isValidFilter(filter)) {
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_LAST_FILTER, filter)
                .apply();
    }

    public static boolean isValidFilter(String filter) {
        return FILTER_PORTRAIT_PHOTO.equals(filter)
                || FILTER_PORTRAIT_VIDEO.equals(filter)
                || FILTER_LANDSCAPE_PHOTO.equals(filter)
                || FILTER_LANDSCAPE_VIDEO.equals(filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // A valid filter in the intent takes precedence but is not saved. Only chip changes
        // persist a new filter.
        String intentFilter = getIntent().getStringExtra(EXTRA_FILTER);
        currentFilter = isValidFilter(intentFilter)
                ? intentFilter
                : loadLastFilter(this);
        progress = findViewById(R.id.gallery_progress);
        emptyView = findViewById(R.id.gallery_empty);
        RecyclerView grid = findViewById(R.id.gallery_grid);
        ChipGroup filters = findViewById(R.id.gallery_filters);
        // Tapping an item returns its content URI as the intent data, with mime type, name, kind
        // and duration as extras, and closes the picker.
        adapter = new GalleryAdapter(item -> {
            Intent result = new Intent();
            result.setData(item.uri);
            result.putExtra(EXTRA_MIME, item.mimeType);
            result.putExtra(EXTRA_NAME, item.name);
            result.putExtra(EXTRA_KIND, item.isVideo ? "video" : "image");
            result.putExtra(EXTRA_DURATION_MS, item.durationMs);
            setResult(Activity.RESULT_OK, result);
            finish();
        });
        gridLayout = new GridLayoutManager(this, spanCountFor(currentFilter));
        grid.setLayoutManager(gridLayout);
        grid.setAdapter(adapter);
        findViewById(R.id.gallery_close).setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        // The chip is checked before the listener is registered, so this initial selection neither
        // saves the filter nor triggers a second load.
        selectChip(filters, currentFilter);
        filters.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty list means no chip is selected, and the grid is left unchanged.
            if (checkedIds.isEmpty()) {
                return;
            }
            Chip selected = group.findViewById(checkedIds.get(0));
            if (selected == null || selected.getTag() == null) {
                return;
            }
            // The chip tag is taken as the filter string without validation. saveLastFilter
            // ignores it if invalid, but the query still runs with it.
            currentFilter = String.valueOf(selected.getTag());
            saveLastFilter(this, currentFilter);
            loadMedia();
        });
        loadMedia();
    }

    /**
     * Checks the first chip whose tag equals the filter. If none matches, no chip is checked.
     */
    private void selectChip(ChipGroup filters, String filter) {
        for (int index = 0; index < filters.getChildCount(); index++) {
            View child = filters.getChildAt(index);
            if (child instanceof Chip && filter.equals(String.valueOf(child.getTag()))) {
                ((Chip) child).setChecked(true);
                return;
            }
        }
    }

    /**
     * Landscape tiles are wider, so the grid uses 2 columns for them and 3 otherwise.
     */
    private static int spanCountFor(String filter) {
        return filter.startsWith("landscape_") ? 2 : 3;
    }

    private void loadMedia() {
        progress.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        boolean landscapeTiles = currentFilter.startsWith("landscape_");
        gridLayout.setSpanCount(spanCountFor(currentFilter));
        // The grid is emptied straight away, so old results from another filter do not stay
        // visible while the query runs.
        adapter.submit(new ArrayList<>(), landscapeTiles);
        // The filter is captured here so that the background task and its result use the filter in
        // effect when this load started.
        String filter = currentFilter;
        executor.execute(() -> {
            List<MediaItem> items = queryMedia(filter);
            runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                adapter.submit(items, filter.startsWith("landscape_"));
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    private List<MediaItem> queryMedia(String filter) {
        boolean video = filter.endsWith("_video");
        boolean portrait = filter.startsWith("portrait_");
        Uri collection = video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The video ORIENTATION column is only queried on Android 10 (API 29) and later. On older
        // devices videos are treated as unrotated.
        boolean canQueryOrientation = !video || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String[] projection = video
                ? (canQueryOrientation
                ? new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.ORIENTATION,
                MediaStore.Video.Media.DURATION
        }
                : new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DURATION
        })
                : new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.ORIENTATION
        };
        List<MediaItem> items = new ArrayList<>();
        // The newest items come first. A null cursor, or an exception during iteration, returns
        // whatever was collected up to that point.
        try (Cursor cursor = getContentResolver().query(
                collection,
                projection,
                null,
                null,
                (video ? MediaStore.Video.Media.DATE_ADDED : MediaStore.Images.Media.DATE_ADDED) + " DESC"
        )) {
            if (cursor == null) {
                return items;
            }
            // The first five columns sit at the same indices in all three projections, so they can
            // be looked up by position.
            int idCol = cursor.getColumnIndexOrThrow(projection[0]);
            int nameCol = cursor.getColumnIndexOrThrow(projection[1]);
            int mimeCol = cursor.getColumnIndexOrThrow(projection[2]);
            int widthCol = cursor.getColumnIndexOrThrow(projection[3]);
            int heightCol = cursor.getColumnIndexOrThrow(projection[4]);
            // ORIENTATION is at index 6 in both the image projection and the full video
            // projection. getColumnIndex returns -1 if the column is absent.
            int orientationCol = canQueryOrientation
                    ? cursor.getColumnIndex(projection[6])
                    : -1;
            // DURATION is at index 7 when orientation is present and at index 6 otherwise. Images
            // have no duration column.
            int durationCol = video
                    ? cursor.getColumnIndex(canQueryOrientation
                    ? projection[7]
                    : projection[6])
                    : -1;
            while (cursor.moveToNext()) {
                int width = cursor.getInt(widthCol);
                int height = cursor.getInt(heightCol);
                // Rows with unknown or zero dimensions cannot be classified, so they are skipped.
                if (width <= 0 || height <= 0) {
                    continue;
                }
                int orientation = orientationCol >= 0 && !cursor.isNull(orientationCol)
                        ? cursor.getInt(orientationCol)
                        : 0;
                // Maps any angle into 0 to 359. For example, -90 becomes ((-90 % 360) + 360) % 360
                // = 270, which counts as rotated, so a 1920x1080 frame is displayed as 1080x1920.
                int normalizedOrientation = ((orientation % 360) + 360) % 360;
                boolean rotated = normalizedOrientation == 90 || normalizedOrientation == 270;
                int displayWidth = rotated ? height : width;
                int displayHeight = rotated ? width : height;
                // Both tests are strict, so square items appear under neither portrait nor
                // landscape.
                if ((portrait && displayHeight <= displayWidth) || (!portrait && displayWidth <= displayHeight)) {
                    continue;
                }
                long durationMs = durationCol >= 0 && !cursor.isNull(durationCol)
                        ? cursor.getLong(durationCol)
                        : 0;
                // The item URI is built from the row id appended to the same collection URI that
                // was queried.
                Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(idCol));
                items.add(new MediaItem(
                        uri,
                        cursor.getString(nameCol),
                        cursor.getString(mimeCol),
                        video,
                        displayWidth,
                        displayHeight,
                        normalizedOrientation,
                        durationMs
                ));
            }
        } catch (Exception ignored) {
            // Items read before the failure are still returned.
        }
        return items;
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running query. Results posted after this point are not guarded
        // against.
        executor.shutdownNow();
        adapter.shutdown();
        super.onDestroy();
    }

    /**
     * Holds one picker row. Width and height are the displayed, rotation-adjusted values, and
     * orientation is already normalized to 0 to 359.
     */
    static final class MediaItem {
        final Uri uri;
        final String name;
        final String mimeType;
        final boolean isVideo;
        final int width;
        final int height;
        final int orientation;
        final long durationMs;

        MediaItem(
                Uri uri,
                String name,
                String mimeType,
                boolean isVideo,
                int width,
                int height,
                int orientation,
                long durationMs
        ) {
            this.uri = uri;
            // Missing names and mime types are replaced with generic defaults, and a negative
            // duration is clamped to 0.
            this.name = name != null ? name : "media";
            this.mimeType = mimeType != null
                    ? mimeType
                    : (isVideo ? "video/*" : "image/*");
            this.isVideo = isVideo;
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.durationMs = Math.max(0, durationMs);
        }
    }
}
