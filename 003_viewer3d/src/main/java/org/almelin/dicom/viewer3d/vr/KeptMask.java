package org.almelin.dicom.viewer3d.vr;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Which voxels of the volume are kept: one bit per voxel of the result grid ({@link VolumeSpace}).
 *
 * <p>An edit is a {@link MaskDiff} that flips bits; undo/redo flip it again. Every change bumps a
 * generation number and grows the dirty z range.
 */
public final class KeptMask {

  /** Budget of the full-resolution grid: 256 Mi voxels, one bit each. */
  public static final long MAX_FULL_RESOLUTION_VOXELS = 256L * 1024 * 1024;

  /** Number of diffs the undo stack keeps (entries, not bytes). */
  public static final int MAX_HISTORY = 32;

  private final VolumeSpace space;
  private final VoxelBits kept;
  private final Deque<MaskDiff> undo = new ArrayDeque<>();
  private final Deque<MaskDiff> redo = new ArrayDeque<>();

  /** Removed grid voxels, kept up to date on each change. */
  private long removedVoxels;

  /** Z range changed since the last {@link #clearDirty()}. */
  private int dirtyMin = Integer.MAX_VALUE;

  /**
   * Together with dirtyMin = MAX_VALUE, this encodes an empty range.
   */
  private int dirtyMax = -1; // min > max == empty
  private int generation;

  public KeptMask(VolumeSpace space) {
    this.space = space;
    kept = new VoxelBits(space.grid().x, space.grid().y, space.grid().z);
    // Everything starts kept, so removedVoxels starts at 0.
    kept.fill(true);
  }

  /** Result grid for a texture: one voxel per texel, halved on each axis over {@link #MAX_FULL_RESOLUTION_VOXELS}. */
  public static Vector3i gridFor(Vector3i textureSize) {
    // Works on a copy, so the argument is unchanged. Halving all axes divides the count by 8, e.g.
    // 1024x1024x512 (512 Mi) becomes 512x512x256 (64 Mi). Axes never drop below 1, so the loop
    // ends.
    Vector3i grid = new Vector3i(textureSize);
    while ((long) grid.x * grid.y * grid.z > MAX_FULL_RESOLUTION_VOXELS) {
      grid.set(Math.max(1, grid.x / 2), Math.max(1, grid.y / 2), Math.max(1, grid.z / 2));
    }
    return grid;
  }

  public VolumeSpace space() {
    return space;
  }

  /** The live bits of the result grid. */
  public VoxelBits bits() {
    return kept;
  }

  /** Result grid coordinates: whether the voxel is kept. */
  public boolean isKept(int x, int y, int z) {
    return kept.get(x, y, z);
  }

  /** Whether the point (texture coordinates) is in kept matter. */
  public boolean isKeptAt(Vector3d texCoord) {
    Vector3i g = space.gridOfTexCoord(texCoord, new Vector3i());
    return kept.get(g.x, g.y, g.z);
  }

  /** Whether a volume voxel is in kept matter. */
  public boolean isKeptVolumeVoxel(int vx, int vy, int vz) {
    Vector3i g = space.gridOfVolume(vx, vy, vz, new Vector3i());
    return kept.get(g.x, g.y, g.z);
  }

  public long removedVoxels() {
    return removedVoxels;
  }

  public boolean isFull() {
    return removedVoxels == 0;
  }

  public boolean canUndo() {
    return !undo.isEmpty();
  }

  public boolean canRedo() {
    return !redo.isEmpty();
  }

  /** Incremented on each change; lets the renderer detect edits without coupling. */
  public int generation() {
    return generation;
  }

  /** Applies a diff and records it for undo; clears the redo stack. */
  public void apply(MaskDiff diff) {
    // An empty diff leaves no history entry, dirty range or generation change.
    if (diff.isEmpty()) {
      return;
    }
    flip(diff);
    undo.push(diff);
    // The oldest diff is dropped beyond MAX_HISTORY, the same depth as EditHistory.MAX_STEPS.
    if (undo.size() > MAX_HISTORY) {
      undo.removeLast();
    }
    redo.clear();
  }

  /** Reverses the last diff. @return whether something changed. */
  public boolean undo() {
    // Flipping the same diff again reverses it; nothing is recomputed.
    MaskDiff diff = undo.poll();
    if (diff == null) {
      return false;
    }
    flip(diff);
    redo.push(diff);
    return true;
  }

  /** Replays the last reversed diff. @return whether something changed. */
  public boolean redo() {
    MaskDiff diff = redo.poll();
    if (diff == null) {
      return false;
    }
    flip(diff);
    undo.push(diff);
    return true;
  }

  /** Puts everything back, as one undoable diff holding the complement of the kept bits. */
  public void restore() {
    if (isFull()) {
      return;
    }

    // Diff of all removed bits: the complement of the kept bits.
    VoxelBits removed = new VoxelBits(kept.sizeX(), kept.sizeY(), kept.sizeZ());
    for (int z = 0; z < kept.sizeZ(); z++) {
      long[] src = kept.sliceWords(z);
      long[] dst = removed.sliceWords(z);
      for (int w = 0; w < src.length; w++) {
        dst[w] = ~src[w];
      }
      // No tail bit of the complement leaks past the end of the slice.
      removed.flipRange(z, kept.sliceBits(), src.length << 6);
    }
    // Goes through apply, so restore is undoable and clears the redo stack.
    apply(MaskDiff.ofSetVoxels(removed));
  }

  /** Drops the whole undo/redo history. */
  public void clearHistory() {
    undo.clear();
    redo.clear();
  }

  /** Memory weight of the mask and its history. */
  public long bytes() {
    long n = kept.bytes();
    for (MaskDiff d : undo) {
      n += d.bytes();
    }
    for (MaskDiff d : redo) {
      n += d.bytes();
    }
    return n;
  }

  // --- Incremental upload ---

  /** Lower bound of the z range modified since the last {@link #clearDirty()}. */
  public int dirtyMin() {
    return dirtyMin;
  }

  /** Upper bound (inclusive) of the range modified since the last {@link #clearDirty()}; -1 if nothing. */
  public int dirtyMax() {
    return dirtyMax;
  }

  public boolean isDirty() {
    return dirtyMax >= 0;
  }

  /** Resets the dirty range. */
  public void clearDirty() {
    dirtyMin = Integer.MAX_VALUE;
    dirtyMax = -1;
  }

  private void flip(MaskDiff diff) {
    diff.applyTo(kept); // each undo/redo toggles the same bits
    // Recounted from the bits after every flip, so the count stays exact at a cost proportional to
    // the grid.
    removedVoxels = space.gridVoxels() - kept.count();
    // The range only grows until clearDirty, so several edits merge into one span to upload.
    dirtyMin = Math.min(dirtyMin, diff.zMin());
    dirtyMax = Math.max(dirtyMax, diff.zMax());
    // Bumped on apply, undo, redo and restore alike.
    generation++;
  }
}
