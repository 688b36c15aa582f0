package org.almelin.dicom.viewer3d.geometry;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.almelin.core.api.gui.util.ActionState;
import org.almelin.core.api.gui.util.Feature;
import org.almelin.dicom.viewer3d.vr.View3d;

/**
 * A mouse tool acting on the point picked on a {@link View3d}: a <b>click</b> (press+release
 * without moving) keeps only or removes the object under the pointer; the length and arrow modes
 * follow the whole press/drag/release gesture.
 */
public class PickMouseListener extends MouseToolListener {

  /** A release within this many pixels of the press is a click. */
  private static final int CLICK_TOLERANCE = 4;

  /** What a gesture on the volume does. */
  public enum Mode {
    /**
     * Keep only the object clicked on.
     */
    KEEP,
    /**
     * Remove the object clicked on.
     */
    REMOVE,
    /**
     * Measure a length.
     */
    LENGTH,
    /**
     * Draw an arrow annotation.
     */
    ARROW
  }

  private final Mode mode;

  /** Where the press began, to tell a click from a drag on release. */
  private Point pressed;

  public PickMouseListener(Feature<? extends ActionState> action, Mode mode) {
    super(action);
    this.mode = mode;
  }

  public Mode getMode() {
    return mode;
  }

  @Override
  public void mousePressed(MouseEvent e) {
    View3d view = targetOf(e);
    if (view == null) {
      return;
    }
    // The press point is recorded only for a valid target, so a release without one is never a
    // click.
    pressed = e.getPoint();
    if (mode == Mode.ARROW) {
      view.arrowStart(e.getPoint());
    } else if (mode == Mode.LENGTH) {
      view.lengthPress(e.getPoint());
    }
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    View3d view = targetOf(e);
    if (view == null) {
      return;
    }
    if (mode == Mode.ARROW) {
      view.arrowDrag(e.getPoint());
    } else if (mode == Mode.LENGTH) {
      view.lengthDrag(e.getPoint());
    }
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    View3d view = releaseTargetOf(e);
    // The press point is read and cleared before the target check, so a stale press cannot make a
    // later release count as a click.
    Point start = pressed;
    pressed = null;
    if (view == null) {
      return;
    }
    switch (mode) {
      case KEEP -> {
        if (isClick(start, e.getPoint())) {
          view.keepOnlyAt(e.getPoint());
        }
      }
      case REMOVE -> {
        if (isClick(start, e.getPoint())) {
          view.removeAt(e.getPoint());
        }
      }
      // A length release gets the click flag, so it can tell a click from a drag; an arrow ends
      // either way.
      case LENGTH -> view.lengthRelease(e.getPoint(), isClick(start, e.getPoint()));
      case ARROW -> view.arrowEnd(e.getPoint());
    }
  }

  /** Whether a release counts as a click: it did not move beyond the tolerance from the press. */
  private static boolean isClick(Point start, Point end) {
    // The tolerance is inclusive: a 4 px move is a click, while an offset of (3, 3), about 4.24
    // px, is a drag.
    return start != null && start.distance(end) <= CLICK_TOLERANCE;
  }
}
