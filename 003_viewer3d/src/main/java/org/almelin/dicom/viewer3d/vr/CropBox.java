package org.almelin.dicom.viewer3d.vr;

/**
 * A clipping box as fractions of the volume extent: each bound is in [0;1] over the size of the
 * volume on its axis.
 *
 * @param minX  lower X bound [0;1]
 * @param maxX  upper X bound [0;1], after minX
 * @param minY  lower Y bound [0;1]
 * @param maxY  upper Y bound [0;1], after minY
 * @param minZ  lower Z bound [0;1]
 * @param maxZ  upper Z bound [0;1], after minZ
 */
public record CropBox(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {

  /** Minimum thickness of an axis (fraction of the size): the box never collapses to nothing. */
  public static final double MIN_EXTENT = 0.01;

  /** The full volume: nothing discarded. */
  public static final CropBox FULL = new CropBox(0, 1, 0, 1, 0, 1);

  /** The faces of the box. */
  public enum Side {
    RIGHT(0, false),
    LEFT(0, true), // X axis, minX then maxX
    FRONT(1, false),
    BACK(1, true), // Y axis, minY then maxY
    DOWN(2, false),
    UP(2, true); // Z axis, minZ then maxZ

    private final int axis;
    private final boolean upper;

    Side(int axis, boolean upper) {
      this.axis = axis;
      this.upper = upper;
    }
  }

  /**
   * Every instance, including those from withCut, is normalized: each axis satisfies 0 <= min <=
   * max <= 1 and max - min >= MIN_EXTENT.
   */
  public CropBox {
    double[] x = normalize(minX, maxX);
    double[] y = normalize(minY, maxY);
    double[] z = normalize(minZ, maxZ);
    minX = x[0];
    maxX = x[1];
    minY = y[0];
    maxY = y[1];
    minZ = z[0];
    maxZ = z[1];
  }

  /** Clamps an axis in [0;1] and guarantees {@value #MIN_EXTENT} of thickness. */
  private static double[] normalize(double lo, double hi) {
    // A NaN lower bound becomes 0 and a NaN upper bound becomes 1.
    double a = clamp01(lo, 0);
    double b = clamp01(hi, 1);
    // Reversed bounds are swapped, not rejected.
    if (a > b) {
      double t = a;
      a = b;
      b = t;
    }

    if (b - a < MIN_EXTENT) {
      // A too-thin axis is widened around its centre, which is clamped so the box stays inside
      // [0;1]. Example: a = b = 1 gives centre 0.995 and about [0.99;1].
      double centre = Math.clamp((a + b) / 2, MIN_EXTENT / 2, 1 - MIN_EXTENT / 2);
      a = centre - MIN_EXTENT / 2;
      b = centre + MIN_EXTENT / 2;
    }
    return new double[] {a, b};
  }

  private static double clamp01(double value, double fallback) {
    return Double.isNaN(value) ? fallback : Math.clamp(value, 0, 1);
  }

  /** Position of a face, as the fraction cut from its side of the volume ([0;1], 0 = nothing cut). */
  public double cut(Side side) {
    double bound = bound(side.axis, side.upper);
    // Upper faces are measured from 1: maxX = 0.8 means a cut of 0.2.
    return side.upper ? 1 - bound : bound;
  }

  /**
   * New box with a face moved to a fraction of the volume, clamped so that the box keeps
   * {@value #MIN_EXTENT} of thickness on its axis.
   */
  public CropBox withCut(Side side, double fraction) {
    double f = Double.isNaN(fraction) ? 0 : fraction;
    double[] b = {minX, maxX, minY, maxY, minZ, maxZ};
    int lo = side.axis * 2;
    if (side.upper) {
      // Upper face: the bound is 1 - f, capped at 1 and kept MIN_EXTENT above the lower bound.
      // Example: minX 0.3 with f 0.75 gives 0.25, raised to 0.31.
      b[lo + 1] = Math.max(Math.min(1 - f, 1), b[lo] + MIN_EXTENT);
    } else {
      b[lo] = Math.min(Math.max(f, 0), b[lo + 1] - MIN_EXTENT);
    }
    return new CropBox(b[0], b[1], b[2], b[3], b[4], b[5]);
  }

  /** @return true if nothing is discarded. */
  public boolean isFull() {
    // Exact double equality with FULL.
    return equals(FULL);
  }

  private double bound(int axis, boolean upper) {
    return switch (axis) {
      case 0 -> upper ? maxX : minX;
      case 1 -> upper ? maxY : minY;
      default -> upper ? maxZ : minZ;
    };
  }
}
