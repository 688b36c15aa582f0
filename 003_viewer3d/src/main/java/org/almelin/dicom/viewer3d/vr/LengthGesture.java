package org.almelin.dicom.viewer3d.vr;

import java.awt.Point;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.joml.Vector3d;

/**
 * Two-click length measurement over texture-space picks, pure state machine: a pick landing after its gesture was
 * cancelled or restarted is discarded by a generation counter.
 */
final class LengthGesture {

  /** Picks a texture-space point under {@code p} and hands the result to the callback. */
  interface Picker {
    void pick(Point p, Consumer<Optional<VolumePicker.Hit>> callback);
  }

  private final Picker picker;
  private final BiConsumer<Vector3d, VolumePicker.Hit> measured;
  private final Runnable missed;
  private final Runnable changed;

  private Vector3d start;
  private Point dragPoint;
  private boolean pressed;
  private boolean startPending;
  private boolean endsLength;
  private Point endPending;
  private long generation;

  /**
   * @param measured
   *          {@code (start, end)} of a two-point measurement in texture space, distinct points
   * @param missed
   *          ray missed the volume and the pending measurement was discarded
   * @param changed
   *          rubber-band preview or pending state changed, repaint requested
   */
  LengthGesture(Picker picker, BiConsumer<Vector3d, VolumePicker.Hit> measured, Runnable missed, Runnable changed) {
    this.picker = picker;
    this.measured = measured;
    this.missed = missed;
    this.changed = changed;
  }

  /** First picked point awaiting its end, or {@code null}. */
  Vector3d start() {
    return start;
  }

  /** Rubber band endpoint while dragging, or {@code null}. */
  Point dragPoint() {
    return dragPoint;
  }

  /** Whether a measurement is under way. */
  boolean inProgress() {
    return start != null || startPending || pressed;
  }

  void press(Point p) {
    pressed = true;
    dragPoint = null;
    // While the start pick is still in flight, a new press restarts the gesture instead of ending
    // it.
    if (start != null && !startPending) {
      // A start is set: this press ends the length on release.
      endsLength = true;
      return;
    }
    // A new start pick makes any earlier pick still in flight stale.
    startPending = true;
    endPending = null;
    // Each new start pick bumps the generation. A callback whose captured value differs belongs to
    // an abandoned gesture.
    long gesture = ++generation;
    picker.pick(p, hit -> {
      if (gesture != generation) {
        return;
      }
      startPending = false;
      if (hit.isEmpty()) {
        clear();
        missed.run();
      } else {
        start = hit.get().texCoord();
        Point end = endPending;
        endPending = null;
        if (end != null) {
          // Released before the start pick landed: pick the end now.
          pickEnd(end);
        }
      }
      changed.run();
    });
  }

  /**
   * Moves the rubber band endpoint to the cursor while the button is pressed.
   *
   * @return {@code false} if no press of this gesture is under way
   */
  boolean drag(Point p) {
    if (!pressed) {
      return false;
    }
    dragPoint = p;
    return true;
  }

  /**
   * @param click
   *          true if the release stayed within the click area
   */
  void release(Point p, boolean click) {
    boolean wasPressed = pressed;
    pressed = false;
    if (wasPressed && endsLength) {
      // Release of the press that ends the length.
      endsLength = false;
      pickEnd(p);
    } else if (wasPressed && click) {
      // Click setting the start: drop any drag preview, the length ends on the next click.
      dragPoint = null;
      changed.run();
    } else if (startPending) {
      // Released before the start pick landed: the end is picked once the start is known.
      endPending = p;
    } else if (start != null) {
      pickEnd(p);
    }
  }

  private void pickEnd(Point p) {
    // The end pick reuses the current generation. It stays valid unless the gesture is cancelled
    // or restarted.
    long gesture = generation;
    picker.pick(p, hit -> {
      if (gesture != generation || start == null) {
        return; // cancelled or restarted while the pick was in flight
      }
      dragPoint = null;
      if (hit.isEmpty()) {
        clear();
        missed.run();
      } else if (!hit.get().texCoord().equals(start)) {
        // A zero-length measurement is ignored and the start stays pending.
        Vector3d first = start;
        // start is cleared before the callback, so the gesture is ready for a new start when
        // measured runs.
        start = null;
        measured.accept(first, hit.get());
      }
      changed.run();
    });
  }

  /** Drops the pending gesture; every in-flight pick becomes stale. */
  boolean cancel() {
    boolean had = inProgress();
    clear();
    // The generation is bumped after clearing, so every pick still in flight is discarded.
    generation++;
    if (had) {
      changed.run();
    }
    return had;
  }

  private void clear() {
    start = null;
    dragPoint = null;
    pressed = false;
    startPending = false;
    endsLength = false;
    endPending = null;
  }
}
