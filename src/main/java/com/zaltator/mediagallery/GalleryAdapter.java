/*
 * Shows gallery items in a RecyclerView grid, each cell holding a thumbnail and a badge that is
 * visible only for videos. submit replaces the list and the aspect mode; each bind clears the
 * cell, runs a thumbnail decode on the background pool and posts the bitmap back to the view's
 * thread. The image view's tag holds the URI string of the item last bound to it, so a decode that
 * finishes after the cell was recycled is dropped. Cell height is derived from the measured width
 * once layout has run.
 */
package com.zaltator.mediagallery;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.Holder> {

    interface Listener {
        void onPick(GalleryActivity.MediaItem item);
    }

    private final List<GalleryActivity.MediaItem> items = new ArrayList<>();
    /**
     * Three worker threads decode thumbnails in parallel, so results can come back in any order.
     * They end when the screen is destroyed.
     */
    private final ExecutorService thumbExecutor = Executors.newFixedThreadPool(3);
    private final Listener listener;
    private boolean landscapeLayout;

    GalleryAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * The flag is stored before notifyDataSetChanged so the rebinds that follow size every cell
     * with the new shape.
     */
    void submit(List<GalleryActivity.MediaItem> list, boolean landscapeLayout) {
        this.landscapeLayout = landscapeLayout;
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * shutdownNow interrupts decodes that are running and discards those still queued.
     */
    void shutdown() {
        thumbExecutor.shutdownNow();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final GalleryActivity.MediaItem item = items.get(position);
        holder.badge.setVisibility(item.isVideo ? View.VISIBLE : View.GONE);
        // Clearing first keeps a recycled cell from showing the previous item's thumbnail while
        // the new one decodes.
        holder.thumb.setImageBitmap(null);
        // Marks the view with the item it now shows; the posted result below compares against this
        // tag.
        holder.thumb.setTag(item.uri.toString());

        applyThumbShape(holder);

        thumbExecutor.execute(() -> {
            Bitmap thumb = null;
            try {
                if (item.isVideo) {
                    thumb = MediaStore.Video.Thumbnails.getThumbnail(
                            holder.thumb.getContext().getContentResolver(),
                            ContentUris.parseId(item.uri),
                            MediaStore.Video.Thumbnails.MINI_KIND,
                            null);
                } else {
                    thumb = MediaStore.Images.Thumbnails.getThumbnail(
                            holder.thumb.getContext().getContentResolver(),
                            ContentUris.parseId(item.uri),
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null);
                }
                // Any exception from decoding or rotating leaves thumb null, which later shows the
                // gray placeholder.
                thumb = rotateIfNeeded(thumb, item.orientation);
            } catch (Exception ignored) {
            }
            final Bitmap finalThumb = thumb;
            // The image is set on the view's thread, and only if the tag still names this item.
            holder.thumb.post(() -> {
                if (item.uri.toString().equals(holder.thumb.getTag())) {
                    if (finalThumb != null) holder.thumb.setImageBitmap(finalThumb);
                    else holder.thumb.setImageResource(android.R.color.darker_gray);
                }
            });
        });

        holder.itemView.setOnClickListener(v -> listener.onPick(item));
    }

    /**
     * Posted so the width is read after layout; a width of zero or less means the cell is not
     * measured yet, and it is skipped. For a content width of 300, landscape gives round(168.75) =
     * 169 and portrait gives 400. Layout params are set only when the height changes, which avoids
     * needless relayouts.
     */
    private void applyThumbShape(Holder holder) {
        holder.itemView.post(() -> {
            int width = holder.itemView.getWidth() - holder.itemView.getPaddingLeft()
                    - holder.itemView.getPaddingRight();
            if (width <= 0) return;
            int height = landscapeLayout ? Math.round(width * 9f / 16f) : Math.round(width * 4f / 3f);
            ViewGroup.LayoutParams lp = holder.thumb.getLayoutParams();
            if (lp.height != height) {
                lp.height = height;
                holder.thumb.setLayoutParams(lp);
            }
        });
    }

    /**
     * The orientation is normalized into 0..359, so -90 becomes 270. Only quarter turns of 90 or
     * 270 rotate, and only when the bitmap is not already taller than wide. The source bitmap is
     * recycled only when createBitmap returned a new one.
     */
    private static Bitmap rotateIfNeeded(Bitmap bitmap, int orientation) {
        if (bitmap == null) return null;
        int deg = orientation % 360;
        deg = (deg + 360) % 360;
        if (deg != 90 && deg != 270) return bitmap;
        if (bitmap.getWidth() < bitmap.getHeight()) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(deg);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView badge;

        Holder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.item_thumb);
            badge = itemView.findViewById(R.id.item_badge);
        }
    }
}
