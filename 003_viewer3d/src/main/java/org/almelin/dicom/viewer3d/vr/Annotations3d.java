package org.almelin.dicom.viewer3d.vr;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.joml.Vector3d;
import org.almelin.core.api.util.FontTools;

/**
 * Measurements drawn on top of the volume. Points are kept in 3D and projected to the screen by the
 * caller-supplied projection at draw time.
 */
public final class Annotations3d {

  public enum Kind {
    /** Straight distance between two points; shows the line with markers at both ends. */
    LENGTH,
    /** Directional marker; shows the line with a head at the end point. */
    ARROW
  }

  /**
   * {@code a}/{@code b} are the two points of the measure. {@code label} is the rendered distance or
   * free text; may be empty.
   */
  public record Item(Kind kind, Vector3d a, Vector3d b, String label) {}

  private static final Color LINE = new Color(0x5A, 0xDC, 0xFF);
  private static final Color SHADOW = Color.BLACK;
  private static final double ARROW_HEAD = 12.0;

  private final List<Item> items = new ArrayList<>();

  public void add(Item item) {
    items.add(item);
  }

  /** @return true if something was removed. */
  public boolean removeLast() {
    if (items.isEmpty()) {
      return false;
    }

    items.removeLast();
    return true;
  }

  public void clear() {
    items.clear();
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  public List<Item> items() {
    // Read-only view: it reflects later add, removeLast and clear calls.
    return Collections.unmodifiableList(items);
  }

  /** Euclidean distance between two points given in voxels, in mm (scaled by the voxel spacing). */
  public static double lengthMm(Vector3d voxelA, Vector3d voxelB, Vector3d spacingMm) {
    // Example: voxels (0,0,0) and (3,4,0) with spacing (1,1,2.5) give 5 mm.
    double dx = (voxelB.x - voxelA.x) * spacingMm.x;
    double dy = (voxelB.y - voxelA.y) * spacingMm.y;
    double dz = (voxelB.z - voxelA.z) * spacingMm.z;
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  /**
   * Draws every item whose two points both project; the stroke, color and font of the caller's
   * graphics are restored afterwards.
   */
  public void draw(Graphics2D g2d, Function<Vector3d, Point2D> project, Font font) {
    if (items.isEmpty()) {
      return;
    }

    // drawItem leaves its own stroke and color set, so the caller's state is saved here and put
    // back after the loop.
    Stroke oldStroke = g2d.getStroke();
    Color oldColor = g2d.getColor();
    Font oldFont = g2d.getFont();
    g2d.setFont(font);

    for (Item item : items) {
      Point2D a = project.apply(item.a());
      Point2D b = project.apply(item.b());
      // Skip items whose points don't project.
      if (a == null || b == null) {
        continue;
      }

      drawItem(g2d, item, a, b);
    }

    g2d.setStroke(oldStroke);
    g2d.setColor(oldColor);
    g2d.setFont(oldFont);
  }

  /** Draws one measure (shadowed line, ends, optional label) between already-projected points. */
  public static void drawItem(Graphics2D g2d, Item item, Point2D a, Point2D b) {
    Line2D line = new Line2D.Double(a, b);
    Path2D shape = new Path2D.Double(line);
    if (item.kind() == Kind.ARROW) {
      shape.append(arrowHead(a, b), false);
    }

    // Dark halo first, then the line color on top.
    g2d.setStroke(new BasicStroke(3f));
    g2d.setColor(SHADOW);
    g2d.draw(shape);
    g2d.setStroke(new BasicStroke(1.5f));
    g2d.setColor(LINE);
    g2d.draw(shape);

    // Endpoint dots for lengths (the arrow already draws a head at `b`).
    if (item.kind() == Kind.LENGTH) {
      drawEndMark(g2d, a);
      drawEndMark(g2d, b);
    }

    if (!item.label().isEmpty()) {
      FontMetrics fm = g2d.getFontMetrics();
      // The label goes 6 px right of the segment midpoint, and its baseline is raised by the
      // descent. For a=(0,0), b=(100,40) the label is at (56, 20 - descent).
      float x = (float) ((a.getX() + b.getX()) / 2.0 + 6.0);
      float y = (float) ((a.getY() + b.getY()) / 2.0 - fm.getDescent());
      FontTools.paintColorFontOutline(g2d, item.label(), x, y, LINE);
    }
  }

  /** Small halo dot marking a measure endpoint. */
  public static void drawEndMark(Graphics2D g2d, Point2D p) {
    // 6x6 circle centred on p, radius 3.
    Ellipse2D dot = new Ellipse2D.Double(p.getX() - 3, p.getY() - 3, 6, 6);
    g2d.setColor(SHADOW);
    g2d.setStroke(new BasicStroke(3f));
    g2d.draw(dot);
    g2d.setColor(LINE);
    g2d.setStroke(new BasicStroke(1.5f));
    g2d.draw(dot);
  }

  /** Two-barb head at {@code to}, pointing away from {@code from}. */
  private static Path2D arrowHead(Point2D from, Point2D to) {
    double dx = to.getX() - from.getX();
    double dy = to.getY() - from.getY();
    double len = Math.hypot(dx, dy);
    Path2D.Double head = new Path2D.Double();
    // Coincident points have no direction: an empty head avoids dividing by zero (NaN
    // coordinates).
    if (len < 1e-6) {
      return head;
    }
    double ux = dx / len;
    double uy = dy / len;
    double px = -uy; // perpendicular
    double py = ux;
    // The head base is 12 px back along the segment, and the barbs are 0.4 * 12 = 4.8 px to each
    // side. From (0,0) to (100,0) the barbs end at (88, 4.8) and (88, -4.8).
    double bx = to.getX() - ux * ARROW_HEAD;
    double by = to.getY() - uy * ARROW_HEAD;
    head.moveTo(to.getX(), to.getY());
    head.lineTo(bx + px * ARROW_HEAD * 0.4, by + py * ARROW_HEAD * 0.4);
    head.moveTo(to.getX(), to.getY());
    head.lineTo(bx - px * ARROW_HEAD * 0.4, by - py * ARROW_HEAD * 0.4);
    return head;
  }
}
