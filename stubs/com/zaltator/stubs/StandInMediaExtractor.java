/*
 * Host stand-in, for the tests and the start only: the device's media extractor. Robolectric's own
 * shadow serves one selected track and no sample times; this one serves the samples that addTrack
 * gave for a path, from every selected track in presentation-time order, as a device does.
 */
package com.zaltator.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class StandInMediaExtractor {
    private static final Map<String, List<Track>> FILES = new HashMap<>();

    private List<Track> tracks = Collections.emptyList();
    private final List<Integer> selected = new ArrayList<>();
    private int[] next = new int[0];

    private static final class Track {
        final MediaFormat format;
        final long[] sampleTimesUs;
        final byte[] sample;

        Track(MediaFormat format, long[] sampleTimesUs, byte[] sample) {
            this.format = format;
            this.sampleTimesUs = sampleTimesUs;
            this.sample = sample;
        }
    }

    /** Adds a track to the file at path: one sample of these bytes at each of the times. */
    public static void addTrack(String path, MediaFormat format, long[] sampleTimesUs, byte[] sample) {
        FILES.computeIfAbsent(path, key -> new ArrayList<>()).add(new Track(format, sampleTimesUs, sample));
    }

    @Resetter
    public static void reset() {
        FILES.clear();
    }

    @Implementation
    protected void setDataSource(String path) {
        // An unknown path gives no tracks here, while MediaExtractor throws an IOException for a
        // source it cannot open.
        tracks = FILES.getOrDefault(path, Collections.emptyList());
        next = new int[tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
    }

    @Implementation
    protected int getSampleTrackIndex() {
        int earliest = -1;
        for (int index : selected) {
            if (next[index] < tracks.get(index).sampleTimesUs.length
                    && (earliest < 0 || time(index) < time(earliest))) {
                earliest = index;
            }
        }
        return earliest;
    }

    private long time(int index) {
        return tracks.get(index).sampleTimesUs[next[index]];
    }

    @Implementation
    protected long getSampleTime() {
        int index = getSampleTrackIndex();
        return index < 0 ? -1L : time(index);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int index = getSampleTrackIndex();
        if (index < 0) return -1;
        byte[] sample = tracks.get(index).sample;
        buffer.position(offset);
        // Every sample of a track is the same bytes given to addTrack, where a device reads each
        // sample from the file.
        buffer.put(sample).limit(offset + sample.length).position(offset);
        return sample.length;
    }

    @Implementation
    protected boolean advance() {
        int index = getSampleTrackIndex();
        if (index < 0) return false;
        next[index]++;
        return getSampleTrackIndex() >= 0;
    }
}
