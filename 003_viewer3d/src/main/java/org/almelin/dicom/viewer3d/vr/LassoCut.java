package org.almelin.dicom.viewer3d.vr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.List;
import java.util.stream.IntStream;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector4d;

/**
 * Converts a screen-space lasso into a texture-space {@link MaskDiff}.
 *
 * <p>
 * The cut never writes into the live mask. It returns the kept voxels lying in the cut zone as a diff, so applying it
 * removes them and applying it again restores them.
 *
 * <p>
 * The lasso is drawn once to a bit raster of view size. Rows without any kept voxel are skipped, as are rows whose
 * projected segment misses the lasso bounds; the other rows are tested voxel by voxel.
 */
public final class LassoCut {

  public enum Side {
    /** Inside the lasso is cut. */
    INSIDE,
    /** Outside the lasso is cut. */
    OUTSIDE
  }

  /** Result of a cut: the diff to apply, plus measurements for the log line. */
  public record Result(MaskDiff diff, long millis, long rowsVisited, long rowsSkipped) {
  }

  private LassoCut() {
  }

  /**
   * Computes the cut zone as a {@link MaskDiff} over the current {@code kept} mask.
   *
   * @param space
   *          the volume space (texture coords to/from the grid, texture to world)
   * @param viewProjection
   *          the view-projection matrix used to draw the lasso
   * @param width
   *          view width in pixels (the lasso coordinates come from the view)
   * @param height
   *          view height in pixels
   */
  public static Result compute(
      VolumeSpace space,
      Matrix4d viewProjection,
      int width,
      int height,
      List<? extends Point2D> polygon,
      Side side,
      VoxelBits kept) {
    if (polygon.size() < 3) {
      throw new IllegalArgumentException("A closed area needs at least three points");
    }
    long start = System.nanoTime();
    AreaRaster area = new AreaRaster(polygon, width, height);
    int gx = space.grid().x;
    int gy = space.grid().y;
    int gz = space.grid().z;
    boolean cutInside = side == Side.INSIDE;

    MaskDiff.Builder builder = new MaskDiff.Builder(gz);
    // The counters are per slice, so parallel slices write disjoint cells. They are summed after
    // the loop.
    long[] visited = new long[gz];
    long[] skipped = new long[gz];
    // The matrix is copied, so later changes to the caller's matrix do not affect this
    // computation.
    Matrix4d vp = new Matrix4d(viewProjection);
    // Each slice gets its own builder cells (disjoint z ranges): safe to process in parallel.
    IntStream.range(0, gz).parallel().forEach(z -> {
      Vector3d tex = new Vector3d();
      Vector3d world = new Vector3d();
      Vector4d c0 = new Vector4d();
      Vector4d c1 = new Vector4d();
      long[] words = kept.sliceWords(z);
      for (int y = 0; y < gy; y++) {
        if (rowIsClear(words, y * gx, gx)) {
          continue; // no set voxel on the row, wherever it projects
        }
        clipOf(space, vp, 0, y, z, tex, world, c0);
        clipOf(space, vp, gx - 1, y, z, tex, world, c1);
        int rowStart = y * gx;
        // Skip the row only if both endpoints are in front of the camera and the projected segment misses the lasso
        // bounds; otherwise test every voxel.
        if (c0.w > 1e-9 && c1.w > 1e-9 && area.segmentMisses(c0, c1)) {
          skipped[z]++;
          if (!cutInside) {
            addKeptRuns(builder, z, words, rowStart, gx); // OUTSIDE: every kept voxel of the row is cut
          }
          continue;
        }
        visited[z]++;
        double dx = c1.x - c0.x;
        double dy = c1.y - c0.y;
        double dw = c1.w - c0.w;
        // Clip coordinates are interpolated linearly between the two row ends and divided by w per
        // voxel, instead of transforming every voxel. With a single column, f stays 0 and the
        // voxel uses c0.
        double inv = gx > 1 ? 1d / (gx - 1) : 0;
        int runStart = -1; // run open in builder coordinates
        for (int x = 0; x < gx; x++) {
          int i = rowStart + x;
          boolean remove = false;
          // Java masks long shift counts to 6 bits, so 1L << i tests bit i mod 64 of word i / 64.
          // For i = 70, that is bit 6 of word 1.
          if ((words[i >>> 6] & (1L << i)) != 0) {
            double f = x * inv;
            double w = c0.w + dw * f;
            boolean inside = false;
            if (w > 1e-9) {
              // NDC is mapped to pixels, with y flipped because screen y grows downward. NDC (0,
              // 1) maps to (width / 2, 0).
              double sx = ((c0.x + dx * f) / w + 1d) * 0.5 * width;
              double sy = (1d - (c0.y + dy * f) / w) * 0.5 * height;
              inside = area.contains(sx, sy);
            }
            // A voxel at or behind the camera plane counts as outside the lasso.
            remove = (inside == cutInside);
          }
          if (remove && runStart < 0) {
            runStart = i;
          } else if (!remove && runStart >= 0) {
            builder.addRun(z, runStart, i - runStart);
            runStart = -1;
          }
        }
        // A run still open at the row end is closed there, so runs never span rows.
        if (runStart >= 0) {
          builder.addRun(z, runStart, rowStart + gx - runStart);
        }
      }
    });
    long rowsVisited = 0;
    long rowsSkipped = 0;
    for (int z = 0; z < gz; z++) {
      rowsVisited += visited[z];
      rowsSkipped += skipped[z];
    }
    // millis covers rasterizing the lasso as well as the slice loop.
    return new Result(builder.build(), (System.nanoTime() - start) / 1_000_000L, rowsVisited, rowsSkipped);
  }

  /** Clip position of a grid voxel: grid to texture, texture to world, world to clip. */
  private static void clipOf(VolumeSpace space, Matrix4d vp, int x, int y, int z, Vector3d tex,
      Vector3d world, Vector4d dst) {
    space.texCoordOfGrid(x, y, z, tex);
    space.worldOfTexCoord(tex, world);
    dst.set(world, 1);
    vp.transform(dst);
  }

  /** Whether no bit is set in the bit range {@code [from, from + length)} of the slice words. */
  private static boolean rowIsClear(long[] words, int from, int length) {
    int to = from + length;
    int w0 = from >>> 6;
    int w1 = (to - 1) >>> 6;
    for (int w = w0; w <= w1; w++) {
      long bits = words[w];
      if (w == w0) {
        // Drops the bits below from in the first word. The shift uses from mod 64.
        bits &= -1L << from;
      }
      if (w == w1) {
        // Keeps the bits up to (to - 1) mod 64 in the last word. Example: from 70, length 10 reads
        // only word 1, bits 6 to 15, which are indices 70 to 79.
        bits &= -1L >>> (63 - ((to - 1) & 63));
      }
      if (bits != 0) {
        return false;
      }
    }
    return true;
  }

  /** Adds the set-bit runs of a row, in builder coordinates. */
  private static void addKeptRuns(MaskDiff.Builder builder, int z, long[] words, int from, int length) {
    int runStart = -1;
    int to = from + length;
    for (int i = from; i < to; i++) {
      boolean set = (words[i >>> 6] & (1L << i)) != 0;
      if (set && runStart < 0) {
        runStart = i;
      } else if (!set && runStart >= 0) {
        builder.addRun(z, runStart, i - runStart);
        runStart = -1;
      }
    }
    if (runStart >= 0) {
      builder.addRun(z, runStart, to - runStart);
    }
  }

  /**
   * Screen-space area rasterized with {@code Graphics2D.fill}, the same fill as the {@link Lasso} overlay, into a
   * 1-bit-per-pixel binary image. Also keeps the bounding box of the polygon vertices for fast rejection.
   */
  static final class AreaRaster {

    private final int width;
    private final int height;
    private final byte[] bits;
    private final int scan;
    private final double minX;
    private final double maxX;
    private final double minY;
    private final double maxY;

    AreaRaster(List<? extends Point2D> polygon, int width, int height) {
      this.width = width;
      this.height = height;
      // Non-zero winding is also the default of the overlay path in Lasso.draw, so self-crossing
      // loops fill the same way in both.
      Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO);
      double x0 = Double.POSITIVE_INFINITY;
      double x1 = Double.NEGATIVE_INFINITY;
      double y0 = Double.POSITIVE_INFINITY;
      double y1 = Double.NEGATIVE_INFINITY;
      for (int i = 0; i < polygon.size(); i++) {
        Point2D p = polygon.get(i);
        if (i == 0) {
          path.moveTo(p.getX(), p.getY());
        } else {
          path.lineTo(p.getX(), p.getY());
        }
        x0 = Math.min(x0, p.getX());
        x1 = Math.max(x1, p.getX());
        y0 = Math.min(y0, p.getY());
        y1 = Math.max(y1, p.getY());
      }
      path.closePath();
      minX = x0;
      maxX = x1;
      minY = y0;
      maxY = y1;
      // One bit per pixel. The white fill sets the bit.
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
      Graphics2D g = image.createGraphics();
      try {
        g.setColor(Color.WHITE);
        g.fill(path);
      } finally {
        g.dispose();
      }
      bits = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
      scan = (width + 7) / 8; // MSB-first bits, scanline rounded to a whole byte
    }

    boolean contains(double sx, double sy) {
      // Outside the polygon bounds is outside the polygon.
      if (sx < minX || sx > maxX || sy < minY || sy > maxY) {
        return false;
      }
      int ix = (int) Math.floor(sx);
      int iy = (int) Math.floor(sy);
      if (ix < 0 || iy < 0 || ix >= width || iy >= height) {
        return false; // outside the view
      }
      // Pixel ix is bit 7 - (ix & 7) of byte ix >> 3 in its row. For ix = 10, that is byte 1 with
      // mask 0x20.
      return (bits[iy * scan + (ix >> 3)] & (0x80 >> (ix & 7))) != 0;
    }

    /** Whether the projected segment lies entirely outside the polygon bounds on one side. */
    boolean segmentMisses(Vector4d c0, Vector4d c1) {
      double sx0 = (c0.x / c0.w + 1d) * 0.5 * width;
      double sy0 = (1d - c0.y / c0.w) * 0.5 * height;
      double sx1 = (c1.x / c1.w + 1d) * 0.5 * width;
      double sy1 = (1d - c1.y / c1.w) * 0.5 * height;
      // Only bounding boxes are compared. A false result does not mean the segment enters the
      // polygon; the row's voxels are then tested one by one.
      return Math.max(sx0, sx1) < minX || Math.min(sx0, sx1) > maxX || Math.max(sy0, sy1) < minY
          || Math.min(sy0, sy1) > maxY;
    }
  }
}
