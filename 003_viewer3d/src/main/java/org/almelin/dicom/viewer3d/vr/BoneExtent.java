package org.almelin.dicom.viewer3d.vr;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Where the bones are, for the auto-crop: finds a {@link CropBox} around the voxels above a
 * threshold.
 *
 * <p>The scan is done on a coarse grid: only the extremes matter. The above-threshold samples are
 * joined by their faces into pieces, a scanner table is recognized by its shape — thin, wide, along
 * the whole length — and small detached pieces are discarded. The box is the union of the remaining
 * pieces plus a margin.
 */
public final class BoneExtent {

  /** Bone threshold, HU. */
  public static final double DEFAULT_THRESHOLD_HU = 300.0;

  /** Margin around the bone, mm. */
  public static final double DEFAULT_MARGIN_MM = 8.0;

  /** Largest side of the grid on which the voxels are sampled. */
  static final int SAMPLE_SIDE = 160;

  /** A scanner table is thin (mm along Y)... */
  static final double TABLE_THICKNESS_MM = 25.0;

  /** ...wide (share of the X size covered)... */
  static final double TABLE_WIDTH_SHARE = 0.40;

  /** ...and along the whole length (share of the Z size covered). */
  static final double TABLE_LENGTH_SHARE = 0.90;

  /** Pieces smaller than this (mm^3) are ignored. */
  static final double MIN_PIECE_MM3 = 30.0;

  /** Values of one texture slice, row by row. */
  @FunctionalInterface
  public interface SliceSource {
    float[] slice(int z);
  }

  private BoneExtent() {}

  /**
   * Finds the bone box on a sampler.
   *
   * @return the box in fractions of the texture, or {@link Optional#empty()} if cancelled or no bone
   *     was found.
   */
  public static Optional<CropBox> find(
      VoxelSampler sampler,
      Vector3i texture,
      Vector3d texelMm,
      double thresholdHu,
      double marginMm,
      BooleanSupplier cancelled) {
    return find(slicesOf(sampler, texture), texture, texelMm, thresholdHu, marginMm, cancelled);
  }

  /** Slice source of a sampler: direct access for a TextureField, sampling per slice otherwise. */
  static SliceSource slicesOf(VoxelSampler sampler, Vector3i texture) {
    if (sampler instanceof TextureField field) {
      // Other samplers fill a new array on every call. Either way the slice is x-fastest and
      // texture.x * texture.y long, which the sequential index in find relies on.
      return field::textureSlice;
    }

    return z -> {
      float[] slice = new float[texture.x * texture.y];
      int i = 0;
      for (int y = 0; y < texture.y; y++) {
        for (int x = 0; x < texture.x; x++) { // sequential index: no per-voxel mul
          slice[i++] = (float) sampler.valueAt(x, y, z);
        }
      }
      return slice;
    };
  }

  /** Finds the bone box on a slice source (cf. the other overload). */
  public static Optional<CropBox> find(
      SliceSource slices,
      Vector3i texture,
      Vector3d texelMm,
      double thresholdHu,
      double marginMm,
      BooleanSupplier cancelled) {
    int maxSide = Math.max(texture.x, Math.max(texture.y, texture.z));
    // Example: a largest side of 512 gives stride ceil(512/160) = 4, so a 128-sample grid on that
    // axis. Sides up to 160 keep stride 1.
    int stride = Math.max(1, (int) Math.ceil(maxSide / (double) SAMPLE_SIDE));
    int nx = ceilDiv(texture.x, stride);
    int ny = ceilDiv(texture.y, stride);
    int nz = ceilDiv(texture.z, stride);
    // A grid cell is bone if any texel in it reaches the threshold, not on average, so thin bone
    // survives the coarse grid. The layout is (z * ny + y) * nx + x, which pieces() decodes.
    boolean[] bone = new boolean[nx * ny * nz];

    // Slice after slice: one slice in cache (Z-major layout).
    for (int tz = 0; tz < texture.z; tz++) {
      // Cancellation is polled once per texture slice.
      if (cancelled.getAsBoolean()) {
        return Optional.empty();
      }

      float[] slice = slices.slice(tz);
      int base = (tz / stride) * ny * nx;
      int i = 0;
      for (int ty = 0; ty < texture.y; ty++) {
        int row = base + (ty / stride) * nx;
        for (int tx = 0; tx < texture.x; tx++, i++) {
          // i walks the slice in storage order; a NaN value never passes the comparison.
          if (slice[i] >= thresholdHu) {
            bone[row + tx / stride] = true;
          }
        }
      }
    }

    // Scan grid in mm: the parameters (margin, table) are expressed there.
    Vector3d sampleMm = new Vector3d(texelMm).mul(stride);
    List<Piece> pieces = pieces(bone, nx, ny, nz);
    List<Piece> kept = keep(pieces, new int[] {nx, ny, nz}, sampleMm);
    // Also empty when everything above the threshold was a table or pieces that were too small.
    if (kept.isEmpty()) {
      return Optional.empty();
    }

    // Union of the bones, converted into texture coordinates (scaled by the sampling step).
    int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
    int[] max = {-1, -1, -1};
    for (Piece p : kept) {
      for (int a = 0; a < 3; a++) {
        min[a] = Math.min(min[a], p.min()[a]);
        max[a] = Math.max(max[a], p.max()[a]);
      }
    }

    int[] size = {texture.x, texture.y, texture.z};
    double[] mm = {texelMm.x, texelMm.y, texelMm.z};
    double[] lo = new double[3];
    double[] hi = new double[3];
    for (int a = 0; a < 3; a++) {
      // Margin converted from mm to texels on this axis.
      double margin = mm[a] > 0 ? marginMm / mm[a] : 0.0;
      double first = (double) min[a] * stride;
      // The last cell of an axis may be partial, so the end is clamped. Example: size 498, stride
      // 4, last cell 124 gives 500, clamped to 498.
      double end = Math.min((double) (max[a] + 1) * stride, size[a]);
      // lo may fall below 0 and hi above 1 with the margin; CropBox clamps them into [0;1].
      // Example: 0.5 mm texels and 8 mm give 16 texels of margin.
      lo[a] = (first - margin) / size[a];
      hi[a] = (end + margin) / size[a];
    }

    return Optional.of(new CropBox(lo[0], hi[0], lo[1], hi[1], lo[2], hi[2]));
  }

  /** A joined component on the grid: volume (in scan voxels) and bounding box. */
  record Piece(int voxels, int[] min, int[] max) {}

  /** Groups the above-threshold samples into pieces joined by their faces. */
  static List<Piece> pieces(boolean[] bone, int nx, int ny, int nz) {
    List<Piece> pieces = new ArrayList<>();
    boolean[] seen = new boolean[bone.length];
    // Each cell is queued at most once, since it is marked seen when queued, so the queue can't
    // overflow. The queue is reused for every piece.
    int[] queue = new int[bone.length]; // flood fill: worst case the whole grid

    int slice = nx * ny;
    for (int start = 0; start < bone.length; start++) {
      if (!bone[start] || seen[start]) {
        continue;
      }

      int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
      int[] max = {-1, -1, -1};
      int head = 0;
      int tail = 0;
      queue[tail++] = start;
      // Marking on enqueue rather than dequeue keeps duplicates out of the queue.
      seen[start] = true;
      while (head < tail) {
        int i = queue[head++];
        // Inverse of the index layout used in find.
        int z = i / slice;
        int y = (i % slice) / nx;
        int x = i % nx;
        min[0] = Math.min(min[0], x);
        min[1] = Math.min(min[1], y);
        min[2] = Math.min(min[2], z);
        max[0] = Math.max(max[0], x);
        max[1] = Math.max(max[1], y);
        max[2] = Math.max(max[2], z);

        // Face neighbours only (6-connectivity); the bounds checks stop an index from wrapping
        // onto the next row or slice.
        if (x > 0) tail = visit(bone, seen, queue, tail, i - 1);
        if (x < nx - 1) tail = visit(bone, seen, queue, tail, i + 1);
        if (y > 0) tail = visit(bone, seen, queue, tail, i - nx);
        if (y < ny - 1) tail = visit(bone, seen, queue, tail, i + nx);
        if (z > 0) tail = visit(bone, seen, queue, tail, i - slice);
        if (z < nz - 1) tail = visit(bone, seen, queue, tail, i + slice);
      }

      // Every queued index belongs to this piece, so tail is its cell count.
      pieces.add(new Piece(tail, min, max));
    }
    return pieces;
  }

  /** Queues a bone neighbor of the flood fill if it isn't seen yet. */
  private static int visit(boolean[] bone, boolean[] seen, int[] queue, int tail, int i) {
    if (bone[i] && !seen[i]) {
      seen[i] = true;
      queue[tail++] = i;
    }
    return tail;
  }

  /** Keeps the bone pieces: drops the scanner tables and the negligible pieces. */
  static List<Piece> keep(List<Piece> pieces, int[] size, Vector3d sampleMm) {
    // Volume of one grid cell. Example: 2 mm cells give 8 mm3, so a piece needs at least 4 cells
    // (30 / 8 = 3.75).
    double blockMm3 = sampleMm.x * sampleMm.y * sampleMm.z;
    List<Piece> bones = new ArrayList<>();
    for (Piece p : pieces) {
      // A table is dropped whatever its volume.
      if (isTable(p, size, sampleMm)) {
        continue;
      }

      if (p.voxels() * blockMm3 >= MIN_PIECE_MM3) {
        bones.add(p);
      }
    }
    return bones;
  }

  /** The scanner table, by its shape: thin along Y, wide along X and covering nearly all of Z. */
  static boolean isTable(Piece p, int[] size, Vector3d sampleMm) {
    // Extents are inclusive, hence the +1. Example: nx = 128 needs at least 52 cells across (0.4 *
    // 128 = 51.2), and nz = 100 needs at least 90 cells along Z.
    double thickness = (p.max()[1] - p.min()[1] + 1) * sampleMm.y;
    double widthShare = (double) (p.max()[0] - p.min()[0] + 1) / size[0];
    double lengthShare = (double) (p.max()[2] - p.min()[2] + 1) / size[2];
    return thickness <= TABLE_THICKNESS_MM
        && widthShare >= TABLE_WIDTH_SHARE
        && lengthShare >= TABLE_LENGTH_SHARE;
  }

  /** Ceiling division for positive values. */
  private static int ceilDiv(int a, int b) {
    // b must be positive, and a + b - 1 must fit in an int.
    return (a + b - 1) / b;
  }
}
