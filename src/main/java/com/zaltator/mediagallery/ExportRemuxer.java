/*
 * Rewrites an MP4 by copying its audio and video samples through MediaMuxer into a sibling temp
 * file, then swaps that file in for the original. When the video samples span well short of a
 * given source duration, their timestamps are spread evenly across it. remuxMp4InPlace drives the
 * flow: it maps tracks, calls scanTrack on a second extractor to measure the video span, copies
 * samples, then calls replaceFile, which goes through a .bak backup. Outcomes are reported as
 * status strings beginning skip:, ok or fail:.
 */
package com.zaltator.mediagallery;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

final class ExportRemuxer {
  private static final String TAG = "ExportRemuxer";
  /**
   * The sample buffer starts here, grows to the largest KEY_MAX_INPUT_SIZE among kept tracks, and
   * is capped at MAX_BUFFER_SIZE before allocation.
   */
  private static final int MIN_BUFFER_SIZE = 2 * 1024 * 1024;
  private static final int MAX_BUFFER_SIZE = 24 * 1024 * 1024;
  // Retime only when the muxed video track spans materially less than the source duration.
  private static final double RETIME_THRESHOLD = 0.9d;

  private ExportRemuxer() {}

  /**
   * A sourceDurationUs of zero or less disables retiming. Exceptions are caught and turned into
   * fail:<ExceptionName>:<message>, where only the message part has spaces replaced by
   * underscores.
   */
  static String remuxMp4InPlace(File file, long sourceDurationUs) {
    if (file == null || !file.exists() || file.length() == 0L) return "skip:noFile";
    File tmp = new File(file.getParentFile(), file.getName() + ".remux.tmp");
    safeDelete(tmp);
    // The leftover temp file could not be deleted, so the method stops rather than mux over it.
    if (tmp.exists()) return "skip:tmpLocked";
    MediaExtractor source = null;
    MediaMuxer muxer = null;
    try {
      source = new MediaExtractor();
      source.setDataSource(file.getAbsolutePath());
      int trackCount = source.getTrackCount();
      if (trackCount <= 0) return "skip:noTracks";
      int bufferSize = MIN_BUFFER_SIZE;
      int videoTrack = -1;
      int rotation = 0;
      // Maps each source track index to its muxer track index, or -1 for a skipped track.
      int[] outTrack = new int[trackCount];
      boolean any = false;
      muxer = new MediaMuxer(tmp.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      for (int i = 0; i < trackCount; i++) {
        MediaFormat fmt = source.getTrackFormat(i);
        String mime = fmt.getString(MediaFormat.KEY_MIME);
        if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
          outTrack[i] = -1;
          continue;
        }
        if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
          bufferSize = Math.max(bufferSize, fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        }
        // With several video tracks, the last one becomes videoTrack and its rotation (when
        // present) wins.
        if (mime.startsWith("video/")) {
          videoTrack = i;
          if (fmt.containsKey(MediaFormat.KEY_ROTATION)) {
            rotation = fmt.getInteger(MediaFormat.KEY_ROTATION);
          }
        }
        // Every track must be added before muxer.start(), which is why this pass both adds and
        // selects tracks.
        outTrack[i] = muxer.addTrack(fmt);
        source.selectTrack(i);
        any = true;
      }
      if (!any) {
        safeDelete(tmp);
        return "skip:noUsableTracks";
      }
      boolean retime = false;
      int videoSampleCount = 0;
      if (sourceDurationUs > 0L && videoTrack >= 0) {
        long[] scan = scanTrack(file.getAbsolutePath(), videoTrack);
        videoSampleCount = (int) scan[0];
        long videoSpanUs = scan[1];
        // Example: duration 10,000,000us gives a threshold of 9,000,000us; 100 samples whose
        // latest time is 4,000,000us trigger retiming. A failed scan returns count -1, which skips
        // retiming.
        if (videoSampleCount > 1 && videoSpanUs < sourceDurationUs * RETIME_THRESHOLD) {
          retime = true;
          Log.i(TAG, "Respreading " + videoSampleCount + " video samples from " + videoSpanUs
              + "us to " + sourceDurationUs + "us");
        }
      }
      // The orientation hint only takes effect if it is set before start().
      if (rotation != 0) muxer.setOrientationHint(rotation);
      muxer.start();
      bufferSize = Math.min(bufferSize, MAX_BUFFER_SIZE);
      ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int videoIndex = 0;
      // Samples arrive interleaved across the selected tracks in extractor order; the loop ends at
      // end of stream or on a failed read.
      for (;;) {
        int idx = source.getSampleTrackIndex();
        if (idx < 0) break;
        int dst = outTrack[idx];
        if (dst < 0) {
          source.advance();
          continue;
        }
        buffer.clear();
        int size = source.readSampleData(buffer, 0);
        if (size < 0) break;
        info.offset = 0;
        info.size = size;
        if (retime && idx == videoTrack) {
          // Example: 100 samples over 10,000,000us puts sample k at k*100,000us, so the last one
          // lands at 9,900,000us.
          info.presentationTimeUs = Math.round(videoIndex * (double) sourceDurationUs / videoSampleCount);
        } else {
          // Negative sample times are clamped to 0.
          info.presentationTimeUs = Math.max(0L, source.getSampleTime());
        }
        if (idx == videoTrack) videoIndex++;
        // Only the sync flag is carried over, as a key-frame flag.
        info.flags = (source.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        muxer.writeSampleData(dst, buffer, info);
        source.advance();
      }
      // Both are released before the swap so the temp file is finalized and the original is not
      // held open; nulling them stops the finally block from releasing them again.
      muxer.stop();
      muxer.release();
      muxer = null;
      source.release();
      source = null;
      if (tmp.length() == 0L) {
        safeDelete(tmp);
        return "fail:emptyOutput";
      }
      if (!replaceFile(tmp, file)) {
        safeDelete(tmp);
        return "fail:replace";
      }
      // For example, "ok:retimed100".
      return retime ? "ok:retimed" + videoSampleCount : "ok";
    } catch (Exception error) {
      Log.w(TAG, "Remux failed, keeping original: " + error.getMessage());
      safeDelete(tmp);
      return "fail:" + error.getClass().getSimpleName()
          + (error.getMessage() != null ? (":" + error.getMessage()) : "").replace(' ', '_');
    } finally {
      if (muxer != null) {
        try { muxer.release(); } catch (Exception ignored) {}
      }
      if (source != null) {
        try { source.release(); } catch (Exception ignored) {}
      }
    }
  }

  // Returns {sampleCount, maxPresentationTimeUs} for one track.
  private static long[] scanTrack(String path, int trackIndex) {
    // Uses its own extractor so the main extractor's read position stays at the start.
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(path);
      extractor.selectTrack(trackIndex);
      long count = 0L;
      long maxUs = 0L;
      for (;;) {
        long t = extractor.getSampleTime();
        if (t < 0L) break;
        count++;
        maxUs = Math.max(maxUs, t);
        if (!extractor.advance()) break;
      }
      return new long[] {count, maxUs};
    } catch (Exception error) {
      return new long[] {-1L, 0L};
    } finally {
      try { extractor.release(); } catch (Exception ignored) {}
    }
  }

  /**
   * Returns false with the target untouched if it cannot be renamed to the backup. If the rename
   * of source onto target fails, the bytes are copied instead and source is deleted afterwards.
   */
  private static boolean replaceFile(File source, File target) throws IOException {
    File backup = new File(target.getAbsolutePath() + ".bak");
    safeDelete(backup);
    if (!target.renameTo(backup)) return false;
    if (source.renameTo(target)) {
      safeDelete(backup);
      return true;
    }
    try (FileInputStream input = new FileInputStream(source);
         FileOutputStream output = new FileOutputStream(target, false)) {
      FileChannel inChannel = input.getChannel();
      FileChannel outChannel = output.getChannel();
      long size = inChannel.size();
      long pos = 0;
      while (pos < size) {
        // transferTo may move fewer bytes than requested, so it repeats until the whole size is
        // written.
        pos += inChannel.transferTo(pos, size - pos, outChannel);
      }
    } catch (IOException copyError) {
      // A copy that throws leaves the target partly written, so the backup is put back first.
      safeDelete(target);
      backup.renameTo(target);
      throw copyError;
    }
    if (target.exists() && target.length() > 0L) {
      safeDelete(source);
      safeDelete(backup);
      return true;
    }
    // The copy produced no usable file, so the backup is restored and the source is kept.
    safeDelete(target);
    backup.renameTo(target);
    return false;
  }

  /**
   * The result of delete() is ignored; callers that depend on it check exists() afterwards.
   */
  private static void safeDelete(File file) {
    if (file == null) return;
    if (file.exists()) file.delete();
  }
}
