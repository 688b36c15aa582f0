package org.almelin.dicom.viewer3d.vr;

import java.util.Arrays;

/**
 * Sparse description of a modified region of a voxel mask, as {@code [start, runLength]} runs of bit indices within
 * each slice, one list per z. Applying it flips the voxels it covers.
 */
public final class MaskDiff {

  /**
   * Shared empty list for slices with no run.
   */
  private static final int[] NONE = {};

  /** Per z, flat pairs: {@code start, runLength, start, runLength, ...} as bit indices within the slice. */
  private final int[][] runs;
  private final long voxels;
  private final int zMin;
  private final int zMax;

  private MaskDiff(int[][] runs, long voxels, int zMin, int zMax) {
    this.runs = runs;
    this.voxels = voxels;
    this.zMin = zMin;
    this.zMax = zMax;
  }

  /** Incremental construction, a run at a time. */
  public static final class Builder {

    private final int[][] runs;
    private final int[] lengths;

    /** @param sizeZ the volume depth (one run list per z) */
    public Builder(int sizeZ) {
      runs = new int[sizeZ][];
      lengths = new int[sizeZ];
    }

    /** Appends a run to slice {@code z}; empty runs are ignored. */
    public void addRun(int z, int start, int length) {
      if (length <= 0) {
        return;
      }
      // Only runs[z] and lengths[z] are touched, so concurrent calls for different z share no
      // cells.
      int[] r = runs[z];
      int n = lengths[z];
      if (r == null) {
        // A list starts with room for 32 runs and doubles when full.
        r = new int[64];
        runs[z] = r;
      } else if (n + 2 > r.length) {
        r = Arrays.copyOf(r, r.length * 2);
        runs[z] = r;
      }
      r[n] = start;
      r[n + 1] = length;
      lengths[z] = n + 2;
    }

    public MaskDiff build() {
      long voxels = 0;
      int zMin = Integer.MAX_VALUE;
      // An empty diff keeps zMin above zMax, so applyTo loops zero times.
      int zMax = -1;
      int[][] packed = new int[runs.length][];
      for (int z = 0; z < runs.length; z++) {
        int n = lengths[z];
        if (n == 0) {
          packed[z] = NONE;
        } else {
          // Each list is trimmed to its used length, so bytes() and applyTo see only real pairs.
          packed[z] = Arrays.copyOf(runs[z], n);
          for (int i = 1; i < n; i += 2) {
            voxels += packed[z][i];
          }
          zMin = Math.min(zMin, z);
          zMax = Math.max(zMax, z);
        }
      }
      return new MaskDiff(packed, voxels, zMin, zMax);
    }
  }

  public long voxels() {
    return voxels;
  }

  public boolean isEmpty() {
    return voxels == 0;
  }

  public int zMin() {
    return zMin;
  }

  public int zMax() {
    return zMax;
  }

  public int sizeZ() {
    return runs.length;
  }

  /** Approximate size of the run arrays, in bytes. */
  public long bytes() {
    long n = 0;
    for (int[] r : runs) {
      // Array headers are not counted.
      n += 4L * r.length;
    }
    return n;
  }

  /**
   * XORs the diff into {@code bits}: the flip is an involution, applying twice (undo/redo) restores the exact original
   * mask.
   */
  public void applyTo(VoxelBits bits) {
    if (bits.sizeZ() != runs.length) {
      throw new IllegalArgumentException("Slice count mismatch");
    }
    for (int z = zMin; z <= zMax; z++) {
      int[] r = runs[z];
      for (int i = 0; i < r.length; i += 2) {
        bits.flipRange(z, r[i], r[i] + r[i + 1]);
      }
    }
  }

  /**
   * Builds the diff describing the set voxels of a mask: XORed onto an all-clear mask, it rebuilds the mask exactly.
   * Whole words that are all clear or all set are handled without a per-bit loop.
   */
  public static MaskDiff ofSetVoxels(VoxelBits bits) {
    Builder b = new Builder(bits.sizeZ());
    for (int z = 0; z < bits.sizeZ(); z++) {
      addRunsOfSlice(b, z, bits.sliceWords(z), bits.sliceBits());
    }
    return b.build();
  }

  /** Adds the position-ordered runs of set bits of a slice, see {@link #ofSetVoxels}. */
  public static void addRunsOfSlice(Builder b, int z, long[] words, int sliceBits) {
    int start = -1; // open run in slice coordinates
    for (int w = 0; w < words.length; w++) {
      long bits = words[w];
      int base = w << 6;
      if (bits == 0) {
        if (start >= 0) {
          b.addRun(z, start, base - start);
          start = -1;
        }
      } else if (bits == -1L) {
        if (start < 0) {
          start = base;
        }
      } else {
        for (int k = 0; k < 64; k++) {
          boolean set = (bits & (1L << k)) != 0;
          if (set && start < 0) {
            start = base + k;
          } else if (!set && start >= 0) {
            b.addRun(z, start, base + k - start);
            start = -1;
          }
        }
      }
    }
    if (start >= 0) {
      // The trailing run is capped at sliceBits, so bits past the slice in the last word are not
      // counted. Example: with 100 bits in 2 words, a run still open at the end stops at 100.
      b.addRun(z, start, Math.min(sliceBits, words.length << 6) - start);
    }
  }
}
