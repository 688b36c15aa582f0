package org.almelin.dicom.viewer3d.vr;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Vector3d;
import org.almelin.dicom.codec.seg.SegmentationVolume;

/**
 * Render-time sampler over a segment label field: per-id alpha from a colour LUT, optional smooth
 * boundaries from per-slice signed-distance occupancy, and the visible label at a position.
 *
 * <p>Label and occupancy slices are fetched lazily and kept in small LRU caches, so the working set
 * stays O(x*y) per cached slice rather than O(x*y*z). Positions are texture coordinates; label
 * addresses are {@code t * size - 0.5}. Out-of-volume addresses resolve to zero.
 */
public final class SegVolumeField implements SegmentField {

  /** direct label access; slices are z-indexed {@code x + y*sizeX} id arrays */
  public interface LabelSource {
    int sizeX();
    int sizeY();
    int sizeZ();

    /** id per x-major voxel ({@code x + y*sizeX}) at z, or null when unavailable */
    int[] slice(int z);
  }

  private static final int SLICE_CACHE = 32; // slices kept per cache

  private final LabelSource labels;
  private final float[] alpha; // alpha (0-1) per id
  private final boolean smooth;
  private final Map<Integer, int[]> labelSlices = lru();
  private final Map<Integer, byte[]> occupancySlices = lru();

  /**
   * @param colorLut packed RGBA, four bytes per id; only its alpha channel is read. */
  public SegVolumeField(LabelSource labels, byte[] colorLut, boolean smooth) {
    this.labels = labels;
    // A null LUT gives empty tables, so every id is hidden.
    this.visible = SegOccupancy.visibleIds(colorLut);
    this.alpha = new float[visible.length];
    // Id 0 keeps alpha 0, so background never shows.
    for (int i = 1; i < alpha.length; i++) alpha[i] = (colorLut[i * 4 + 3] & 0xff) / 255f;
    this.smooth = smooth;
  }

  /** convenience over a {@link SegmentationVolume} */
  public SegVolumeField(SegmentationVolume volume, byte[] colorLut, boolean smooth) {
    this(labelsOf(volume), colorLut, smooth);
  }

  private static LabelSource labelsOf(SegmentationVolume volume) {
    return new LabelSource() {
      @Override
      public int sizeX() {
        return volume.getSizeX();
      }

      @Override
      public int sizeY() {
        return volume.getSizeY();
      }

      @Override
      public int sizeZ() {
        return volume.getSizeZ();
      }

      @Override
      public int[] slice(int z) {
        // A disposed volume yields null slices, which read as empty.
        return volume.isDisposed() ? null : volume.exportSliceBitmask(z);
      }
    };
  }

  private final boolean[] visible; // ids baked into the occupancy field (shown ids only)

  public boolean isSmooth() {
    return smooth;
  }

  @Override
  public long workingBytes() {
    // Example for 512x512: n = 262,144; 32 int label slices (4 bytes per voxel) plus 32 occupancy
    // slices (1 byte) make 41,943,040 bytes, plus 2,629,648 bytes of scratch.
    long n = (long) labels.sizeX() * labels.sizeY();
    // two 32-slice CPU label/occupancy caches plus one per-slice encoding scratch set
    long caches = (4 + 1) * SLICE_CACHE * n;
    return caches + encodeScratchBytes(labels.sizeX(), labels.sizeY());
  }

  /** Peak scratch bytes of one {@link SegOccupancy#encodeSlice} call on a width × height slice. */
  static long encodeScratchBytes(int width, int height) {
    long n = (long) width * height;
    long rows = Math.max(width, height) + 1L;
    // The two float grids take 8 bytes per voxel; row, parabola, vertex and site take up to 4
    // bytes × (longer side + 1) each.
    return n + n + 8L * n + rows * 16L; // inside + output + two distance grids + 4 row arrays
  }

  /** alpha at a position; with smooth boundaries the occupancy field only cuts geometry */
  @Override
  public double opacity(Vector3d t) {
    int sx = labels.sizeX(), sy = labels.sizeY(), sz = labels.sizeZ();
    // nearest address: alpha always comes from an exact id
    int x0 = (int) Math.round(t.x * sx - 0.5);
    int y0 = (int) Math.round(t.y * sy - 0.5);
    int texZ = (int) Math.round(t.z * sz - 0.5);
    if (smooth) {
      // 0.5 is the encoded surface level (byte 128 ≈ 0.502).
      if (occupancy(t) < 0.5) return 0; // outside the smooth outline
      double a = alphaAt(x0, y0, texZ);
      // inside the smooth outline but on a hidden voxel: take the nearest visible corner's alpha
      return a > 0 ? a : nearestVisibleAlpha(t);
    }
    return alphaAt(x0, y0, texZ);
  }

  /**
   * Visible segment id at a position: the nearest voxel's id when it is shown, otherwise the id of
   * the nearest shown voxel among the eight surrounding ones, or 0.
   */
  @Override
  public int visibleLabel(Vector3d t) {
    int sx = labels.sizeX(), sy = labels.sizeY(), sz = labels.sizeZ();
    int x = (int) Math.round(t.x * sx - 0.5);
    int y = (int) Math.round(t.y * sy - 0.5);
    int texZ = (int) Math.round(t.z * sz - 0.5);
    int id = visibleLabelAt(x, y, texZ);
    if (id > 0) return id;
    double px = t.x * sx - 0.5, py = t.y * sy - 0.5, pz = t.z * sz - 0.5;
    int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
    // A corner is at most 3 squared voxels away, so any visible corner beats 4.0; on ties the
    // first corner in loop order wins.
    double best = 4.0; // above any corner's squared distance
    for (int c = 0; c < 8; c++) {
      int xx = bx + (c & 1), yy = by + ((c >> 1) & 1), zz = bz + ((c >> 2) & 1);
      int contributor = visibleLabelAt(xx, yy, zz);
      if (contributor <= 0) continue;
      double dx = xx - px, dy = yy - py, dz = zz - pz;
      double d2 = dx * dx + dy * dy + dz * dz;
      if (d2 < best) { best = d2; id = contributor; }
    }
    return id;
  }

  private int visibleLabelAt(int x, int y, int texZ) {
    if (alphaAt(x, y, texZ) <= 0) return 0; // hidden or outside
    // alphaAt has already checked bounds and a non-null slice. Texture z runs opposite to slice
    // index: texZ 0 is slice sizeZ − 1.
    return labelSlice(labels.sizeZ() - 1 - texZ)[y * labels.sizeX() + x];
  }

  /** alpha for an in-bounds label address; zero outside the volume */
  private double alphaAt(int x, int y, int texZ) {
    int sx = labels.sizeX(), sy = labels.sizeY(), sz = labels.sizeZ();
    if (x < 0 || y < 0 || texZ < 0 || x >= sx || y >= sy || texZ >= sz) return 0;
    int[] slice = labelSlice(sz - 1 - texZ);
    if (slice == null) return 0;
    int id = slice[y * sx + x];
    // Ids past the LUT are hidden.
    return (id > 0 && id < alpha.length) ? alpha[id] : 0;
  }

  /**
   * Voxels of the grid in {@code space} that lie on or next to a shown label of {@code ids}: each
   * grid voxel center is mapped to its nearest label voxel, which is tested together with its six
   * face neighbours. Label planes holding none of the ids are skipped.
   */
  public VoxelBits regionOf(VolumeSpace space, boolean[] ids) {
    int gx = space.grid().x, gy = space.grid().y, gz = space.grid().z;
    int sx = labels.sizeX(), sy = labels.sizeY(), sz = labels.sizeZ();
    VoxelBits region = new VoxelBits(gx, gy, gz);
    int[] nx = new int[gx];
    // Maps grid voxel centres to the nearest label voxel; e.g. gx = 2, sx = 4 gives label x 1 and
    // 3.
    for (int x = 0; x < gx; x++) nx[x] = (int) Math.round((x + 0.5) / gx * sx - 0.5);
    int[] ny = new int[gy];
    for (int y = 0; y < gy; y++) ny[y] = (int) Math.round((y + 0.5) / gy * sy - 0.5);
    // null means not scanned yet, so each plane is scanned at most once per call.
    Boolean[] holds = new Boolean[sz];
    for (int z = 0; z < gz; z++) {
      int nz = (int) Math.round((z + 0.5) / gz * sz - 0.5);
      // Pre-filter on the three planes the neighbourhood reads; it ignores alpha, so wanted still
      // decides each voxel.
      if (holdsAny(nz - 1, ids, holds) || holdsAny(nz, ids, holds) || holdsAny(nz + 1, ids, holds)) {
        int[] below = sliceOfTexZ(nz - 1);
        int[] at = sliceOfTexZ(nz);
        int[] above = sliceOfTexZ(nz + 1);
        for (int y = 0; y < gy; y++) {
          int ly = ny[y];
          for (int x = 0; x < gx; x++) {
            int lx = nx[x];
            if (wanted(at, lx, ly, sx, sy, ids) || wanted(at, lx - 1, ly, sx, sy, ids)
                || wanted(at, lx + 1, ly, sx, sy, ids) || wanted(at, lx, ly - 1, sx, sy, ids)
                || wanted(at, lx, ly + 1, sx, sy, ids) || wanted(below, lx, ly, sx, sy, ids)
                || wanted(above, lx, ly, sx, sy, ids)) {
              region.set(x, y, z);
            }
          }
        }
      }
    }
    return region;
  }

  private boolean wanted(int[] slice, int x, int y, int sx, int sy, boolean[] ids) {
    int id = visibleIn(slice, x, y, sx, sy);
    return id > 0 && id < ids.length && ids[id];
  }

  /** has this label plane any voxel of {@code ids} (lazily cached per plane) */
  private boolean holdsAny(int texZ, boolean[] ids, Boolean[] holds) {
    if (texZ < 0 || texZ >= holds.length) return false;
    if (holds[texZ] == null) {
      int[] slice = sliceOfTexZ(texZ);
      boolean any = false;
      if (slice != null) {
        for (int i = 0; i < slice.length; i++) {
          if (slice[i] > 0 && slice[i] < ids.length && ids[slice[i]]) {
            any = true;
            break;
          }
        }
      }
      holds[texZ] = any;
    }
    return holds[texZ];
  }

  private int[] sliceOfTexZ(int texZ) {
    int sz = labels.sizeZ();
    return texZ < 0 || texZ >= sz ? null : labelSlice(sz - 1 - texZ);
  }

  private int visibleIn(int[] slice, int x, int y, int sx, int sy) {
    if (slice == null || x < 0 || y < 0 || x >= sx || y >= sy) return 0;
    int id = slice[y * sx + x];
    return (id > 0 && id < alpha.length && alpha[id] > 0) ? id : 0; // non-positive alpha = hidden
  }

  /** alpha of the nearest shown voxel among the eight surrounding a position, or 0 */
  private double nearestVisibleAlpha(Vector3d t) {
    double px = t.x * labels.sizeX() - 0.5, py = t.y * labels.sizeY() - 0.5, pz = t.z * labels.sizeZ() - 0.5;
    int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
    double best = 4.0; double result = 0;
    for (int c = 0; c < 8; c++) {
      int xx = bx + (c & 1), yy = by + ((c >> 1) & 1), zz = bz + ((c >> 2) & 1);
      double a = alphaAt(xx, yy, zz);
      if (a <= 0) continue;
      double dx = xx - px, dy = yy - py, dz = zz - pz;
      double d2 = dx * dx + dy * dy + dz * dz;
      if (d2 < best) { best = d2; result = a; }
    }
    return result;
  }

  /** trilinear occupancy of the visible region: 1 inside, 0 outside, 0.5 on an edge */
  public double occupancy(Vector3d t) {
    int sx = labels.sizeX(), sy = labels.sizeY(), sz = labels.sizeZ();
    double px = t.x * sx - 0.5, py = t.y * sy - 0.5, pz = t.z * sz - 0.5;
    int x0 = (int) Math.floor(px), y0 = (int) Math.floor(py), z0 = (int) Math.floor(pz);
    double fx = px - x0, fy = py - y0, fz = pz - z0;
    double v = 0;
    for (int c = 0; c < 8; c++) {
      int dx = c & 1, dy = (c >> 1) & 1, dz = (c >> 2) & 1;
      double w =
          (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
      // Zero-weight corners are skipped so their slices are never fetched; corners outside the
      // volume add 0, pulling occupancy under 0.5 at the border.
      if (w > 0) v += w * occupancyAt(x0 + dx, y0 + dy, z0 + dz);
    }
    return v;
  }

  /** encoded distance byte → occupancy in [0,1]; zero outside the volume (mirrors alphaAt) */
  private double occupancyAt(int x, int y, int texZ) {
    int sx = labels.sizeX(), sy = labels.sizeY(), sz = labels.sizeZ();
    if (x < 0 || y < 0 || texZ < 0 || x >= sx || y >= sy || texZ >= sz) return 0;
    byte[] slice = occupancySlice(sz - 1 - texZ);
    return slice == null ? 0 : (slice[y * sx + x] & 0xff) / 255.0;
  }

  private int[] labelSlice(int z) {
    int[] cached = labelSlices.get(z);
    // containsKey tells a cached null from a slice never fetched, so unavailable slices are also
    // fetched only once.
    if (cached == null && !labelSlices.containsKey(z)) {
      cached = labels.slice(z);
      labelSlices.put(z, cached); // null is cached too: one fetch per slice
    }
    return cached;
  }

  private byte[] occupancySlice(int z) {
    byte[] cached = occupancySlices.get(z);
    if (cached == null && !occupancySlices.containsKey(z)) {
      int[] ids = labelSlice(z);
      if (ids != null) {
        boolean[] in = new boolean[ids.length];
        for (int p = 0; p < in.length; p++)
          in[p] = ids[p] > 0 && ids[p] < visible.length && visible[ids[p]];
        cached = SegOccupancy.encodeSlice(in, labels.sizeX(), labels.sizeY());
      }
      occupancySlices.put(z, cached);
    }
    return cached;
  }

  private static <V> Map<Integer, V> lru() {
    // Access order: get refreshes an entry, and the least recently used is evicted once more than
    // 32 slices are held.
    return new LinkedHashMap<>(64, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest) {
        return size() > SLICE_CACHE;
      }
    };
  }
}
