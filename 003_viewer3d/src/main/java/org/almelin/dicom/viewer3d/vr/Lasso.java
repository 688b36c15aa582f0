package org.almelin.dicom.viewer3d.vr;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Freehand lasso polygon in screen pixels, drawn to trace a cutout on the volume view before it is applied. OUTSIDE keeps
 * what is inside the polygon; INSIDE keeps what is outside.
 */
public final class Lasso {

  /** Minimum screen distance between two stored points of an open polygon, in pixels. */
  private static final double MIN_STEP = 1.5;

  private final List<Point2D> points = new ArrayList<>();
  private boolean closed;

  public void start(Point2D p) {
    points.clear();
    closed = false;
    points.add(new Point2D.Double(p.getX(), p.getY()));
  }

  public void extend(Point2D p) {
    // Points are ignored before start and after close.
    if (closed || points.isEmpty()) {
      return;
    }
    // A point closer than MIN_STEP to the last stored point is dropped, which keeps the polygon
    // sparse during slow drags.
    if (points.getLast().distance(p) >= MIN_STEP) {
      points.add(new Point2D.Double(p.getX(), p.getY()));
    }
  }

  /** Closes the polygon; a polygon with fewer than 3 points is discarded as an empty lasso. */
  public void close() {
    // Fewer than three points enclose no area, so the lasso becomes empty rather than closed.
    if (points.size() < 3) {
      clear();
      return;
    }
    closed = true;
  }

  public void clear() {
    points.clear();
    closed = false;
  }

  public boolean isEmpty() {
    return points.isEmpty();
  }

  public boolean isClosed() {
    return closed && points.size() >= 3;
  }

  public List<Point2D> points() {
    return Collections.unmodifiableList(points);
  }

  /** Draws the polygon (and its fill once closed) with a two-pass outline for contrast. */
  public void draw(Graphics2D g2d) {
    if (points.size() < 2) {
      return;
    }
    Path2D.Double path = new Path2D.Double();
    for (int i = 0; i < points.size(); i++) {
      Point2D p = points.get(i);
      if (i == 0) {
        path.moveTo(p.getX(), p.getY());
      } else {
        path.lineTo(p.getX(), p.getY());
      }
    }
    Stroke oldStroke = g2d.getStroke();
    Color oldColor = g2d.getColor();
    if (closed) {
      path.closePath();
      g2d.setColor(new Color(255, 220, 0, 40));
      g2d.fill(path);
      g2d.setStroke(new BasicStroke(1.5f));
    } else {
      g2d.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
          new float[] {6f, 4f}, 0f));
    }
    g2d.setColor(Color.BLACK);
    // A black copy offset by one pixel, with the yellow line drawn on top, keeps the outline
    // visible on both light and dark images.
    g2d.translate(1, 1);
    g2d.draw(path);
    g2d.translate(-1, -1);
    g2d.setColor(new Color(255, 220, 0));
    g2d.draw(path);
    g2d.setStroke(oldStroke);
    g2d.setColor(oldColor);
  }
}
