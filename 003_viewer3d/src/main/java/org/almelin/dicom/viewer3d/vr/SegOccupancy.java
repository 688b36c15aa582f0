package org.almelin.dicom.viewer3d.vr;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * CPU signed-distance bake for segment occupancy: per z-slice a 2&nbsp;D signed Euclidean
 * distance field of the visible labels, encoded as one byte per voxel — 127.5 ≈ on the surface,
 * {@link #DISTANCE_RANGE} voxels of distance span half the byte range, positive inside. Linear
 * filtering of the bytes then reconstructs a sub-voxel boundary at the 0.5 level.
 *
 * <p>Each slice uses the separable Felzenszwalb–Huttenlocher squared distance transform
 * (columns, then rows).
 */
public final class SegOccupancy {

  /** Distance in voxels mapped onto half of the byte range. */
  public static final int DISTANCE_RANGE = 16;

  /** Cap on squared distances. */
  private static final float FAR = 578f;

  private SegOccupancy() {}

  /** ids the renderer actually shows (non-zero, alpha ≠ 0) — the only ids baked into the field */
  public static boolean[] visibleIds(byte[] colorLut) {
    // A null LUT shows no ids, so anyVisible returns false.
    if (colorLut == null) return new boolean[0];
    boolean[] ids = new boolean[colorLut.length / 4];
    // Id 0 is background and stays false; id's alpha is byte id*4+3, and a trailing partial entry
    // is dropped by length/4.
    for (int id = 1; id < ids.length; id++) ids[id] = colorLut[id * 4 + 3] != 0;
    return ids;
  }

  public static boolean anyVisible(boolean[] ids) {
    for (boolean id : ids) if (id) return true;
    return false;
  }

  /** signed distance in voxels (positive inside) → byte; see class doc for the mapping */
  public static int encode(double distanceInVoxels) {
    // Example: 0 → 128 (127.5 rounds up), +8 → 191, +16 or more → 255, −16 or less → 0.
    long scaled = Math.round(127.5 + distanceInVoxels * 127.5 / DISTANCE_RANGE);
    return (int) Math.max(0, Math.min(255, scaled));
  }

  /**
   * Fill {@code occupancy} (tightly packed {@code x + y*w + z*w*h}) from the label volume; both
   * buffers enter at their base positions and are consumed fully (positions advanced past the
   * volume). Slices are processed in parallel — every slice is independent work.
   */
  public static void fill(
      ByteBuffer labels,
      boolean shortStorage,
      boolean[] visible,
      ByteBuffer occupancy,
      int width,
      int height,
      int depth) {
    int sliceVoxels = width * height;
    int labelStart = labels.position();
    int occupancyStart = occupancy.position();
    int bytesPerLabel = shortStorage ? 2 : 1;
    IntStream.range(0, depth)
        .parallel()
        .forEach(
            z -> {
              // duplicate() resets the byte order to big-endian, so the order is copied for
              // getShort; absolute reads keep tasks off the shared position.
              ByteBuffer src = labels.duplicate().order(labels.order());
              boolean[] in = new boolean[sliceVoxels];
              int base = labelStart + z * sliceVoxels * bytesPerLabel;
              for (int p = 0; p < sliceVoxels; p++) {
                int id =
                    shortStorage
                        ? (src.getShort(base + p * 2) & 0xffff)
                        : (src.get(base + p) & 0xff);
                // Ids past the visibility table count as hidden.
                in[p] = id < visible.length && visible[id];
              }
              byte[] out = encodeSlice(in, width, height);
              // Absolute bulk put on a duplicate, so parallel slices never move the shared
              // position.
              occupancy.duplicate().put(occupancyStart + z * sliceVoxels, out);
            });
    // Positions are advanced only after every slice has been written.
    labels.position(labelStart + depth * sliceVoxels * bytesPerLabel);
    occupancy.position(occupancyStart + depth * sliceVoxels);
  }

  /** signed Euclidean distance (EDT(outside) − EDT(inside)) of one slice as encoded bytes */
  static byte[] encodeSlice(boolean[] in, int width, int height) {
    int n = width * height;
    byte[] out = new byte[n];
    int insideCount = 0;
    for (boolean b : in) insideCount += b ? 1 : 0;
    // With only one class present there is no boundary to measure.
    if (insideCount == 0 || insideCount == n) {
      // no boundary in this slice: uniformly "far inside" / "far outside"
      Arrays.fill(out, (byte) (insideCount == 0 ? 0 : 255));
      return out;
    }
    // voxel-center distances to the nearest voxel of the other class, shifted half a voxel so the
    // boundary lies between the two centers
    float[] outsideSq = squaredDistances(in, false, width, height);
    float[] insideSq = squaredDistances(in, true, width, height);
    for (int p = 0; p < n; p++) {
      // Example: an inside voxel next to an outside one has distance 1 → +0.5 → 131; the outside
      // neighbour gets −0.5 → 124, so the 0.5 level falls between them.
      double signed = in[p] ? Math.sqrt(outsideSq[p]) - 0.5 : 0.5 - Math.sqrt(insideSq[p]);
      out[p] = (byte) encode(signed);
    }
    return out;
  }

  /**
   * per-voxel squared distance to the nearest {@code target}-valued voxel's center (0 on those
   * voxels, capped at {@link #FAR}); two separable passes (columns, then rows)
   */
  private static float[] squaredDistances(boolean[] in, boolean target, int width, int height) {
    float[] grid = new float[width * height];
    // A finite cap rather than infinity keeps intersection free of infinity − infinity.
    for (int p = 0; p < grid.length; p++) grid[p] = in[p] == target ? 0f : FAR;
    int maxLen = Math.max(width, height);
    // Scratch sized for the longer axis serves both passes; boundary needs one extra slot for the
    // trailing +infinity bound.
    float[] row = new float[maxLen], envelope = new float[maxLen], boundary = new float[maxLen + 1];
    int[] site = new int[maxLen];
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) row[y] = grid[y * width + x];
      transform1d(row, height, envelope, site, boundary);
      // Capping again keeps the row pass sums bounded.
      for (int y = 0; y < height; y++) grid[y * width + x] = Math.min(envelope[y], FAR);
    }
    for (int y = 0; y < height; y++) {
      System.arraycopy(grid, y * width, row, 0, width);
      transform1d(row, width, envelope, site, boundary);
      for (int x = 0; x < width; x++) grid[y * width + x] = Math.min(envelope[x], FAR);
    }
    return grid;
  }

  /**
   * lower envelope of the parabolas rooted at {@code f[]} — Felzenszwalb–Huttenlocher 1D pass,
   * result written to {@code envelope}
   */
  private static void transform1d(
      float[] f, int n, float[] envelope, int[] site, float[] boundary) {
    int k = 0;
    site[0] = 0;
    boundary[0] = Float.NEGATIVE_INFINITY;
    boundary[1] = Float.POSITIVE_INFINITY;
    for (int q = 1; q < n; q++) {
      float s = intersection(f, q, site[k]);
      // Pops parabolas hidden by the new one; k never drops below 0 because boundary[0] is
      // −infinity.
      while (s <= boundary[k]) {
        k--;
        s = intersection(f, q, site[k]);
      }
      k++;
      site[k] = q;
      boundary[k] = s;
      boundary[k + 1] = Float.POSITIVE_INFINITY;
    }
    k = 0;
    for (int q = 0; q < n; q++) {
      while (boundary[k + 1] < q) k++;
      float dq = q - site[k];
      envelope[q] = dq * dq + f[site[k]];
    }
  }

  private static float intersection(float[] f, int q, int p) {
    // q > p always, since sites are pushed in rising order, so the denominator is positive.
    return (f[q] + (float) q * q - (f[p] + (float) p * p)) / (2f * q - 2f * p);
  }
}
