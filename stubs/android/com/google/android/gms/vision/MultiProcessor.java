/*
 * Stand-in for Google Play services' com.google.android.gms.vision.MultiProcessor: follows the
 * items of successive frames by their SparseArray key, with one Tracker per item made by a Factory.
 * A new key: create + onNewItem + onUpdate; a key seen again: onUpdate; a key gone: onMissing on
 * each frame it stays missing, then onDone once it has been missing for more than maxGapFrames.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public class MultiProcessor<T> implements Detector.Processor<T> {

    private static final int DEFAULT_MAX_GAP_FRAMES = 3;

    private final Factory<T> factory;
    private final int maxGapFrames;
    private final SparseArray<TrackedItem<T>> tracked = new SparseArray<>();

    private MultiProcessor(Factory<T> factory, int maxGapFrames) {
        this.factory = factory;
        this.maxGapFrames = maxGapFrames;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();

        for (int i = 0; i < items.size(); i++) {
            int key = items.keyAt(i);
            T item = items.valueAt(i);
            TrackedItem<T> trackedItem = tracked.get(key);
            if (trackedItem == null) {
                Tracker<T> tracker = factory.create(item);
                if (tracker == null) {
                    continue;
                }
                trackedItem = new TrackedItem<>(tracker);
                tracked.put(key, trackedItem);
                tracker.onNewItem(key, item);
            }
            trackedItem.missingFrames = 0;
            trackedItem.tracker.onUpdate(detections, item);
        }

        for (int i = tracked.size() - 1; i >= 0; i--) {
            int key = tracked.keyAt(i);
            if (items.indexOfKey(key) >= 0) {
                continue;
            }
            TrackedItem<T> trackedItem = tracked.valueAt(i);
            trackedItem.missingFrames++;
            if (trackedItem.missingFrames > maxGapFrames) {
                tracked.removeAt(i);
                trackedItem.tracker.onDone();
            } else {
                trackedItem.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public synchronized void release() {
        for (int i = 0; i < tracked.size(); i++) {
            tracked.valueAt(i).tracker.onDone();
        }
        tracked.clear();
    }

    public interface Factory<T> {

        Tracker<T> create(T item);
    }

    public static class Builder<T> {

        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            if (factory == null) {
                throw new IllegalArgumentException("No factory supplied.");
            }
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory, DEFAULT_MAX_GAP_FRAMES);
        }
    }

    private static class TrackedItem<T> {

        final Tracker<T> tracker;
        int missingFrames;

        TrackedItem(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }
}
