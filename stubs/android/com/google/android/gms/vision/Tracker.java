/*
 * Stand-in for Google Play services' com.google.android.gms.vision.Tracker: the per-item callbacks
 * a MultiProcessor calls as an item appears, is updated, goes missing and is done. Subclasses
 * override the callbacks they need; the base class ignores the others.
 */
package com.google.android.gms.vision;

public class Tracker<T> {

    /** A new item with this id was found; onUpdate follows for the same frame. */
    public void onNewItem(int id, T item) {
        // Base tracker keeps no state: subclasses react to new items.
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
        // Base tracker keeps no state: subclasses react to updates.
    }

    /** The item was not found in this frame; it may come back. */
    public void onMissing(Detector.Detections<T> detections) {
        // Base tracker keeps no state: subclasses react to missing items.
    }

    /** The item is gone for good; no callback follows. */
    public void onDone() {
        // Base tracker keeps no state: subclasses clean up here.
    }
}
