package org.almelin.dicom.viewer3d.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

/** The rules the 3D edits rest on: cuts, floods, bone finding, the edit stacks, mask diffs and opacity steps. */
class VolumeEditRulesTest {
  private static final int N = 40;
  private static final VolumeSpace SPACE = VolumeSpace.ofVolume(new Vector3i(N), new Vector3d(1));
  private static final Vector3d MM = new Vector3d(1);

  private static boolean in(int v, int from, int to) {
    return v >= from && v < to;
  }

  private static boolean box(int x, int y, int z, int from, int to) {
    return in(x, from, to) && in(y, from, to) && in(z, from, to);
  }

  private static VoxelBits full() {
    VoxelBits bits = new VoxelBits(N, N, N);
    bits.fill(true);
    return bits;
  }

  @Test
  void theLassoCutsInsideOrOutsideAndSkipsRowsThatMissIt() {
    VoxelBits kept = full();
    kept.flipRange(0, 0, 1); // voxel (0, 0, 0) is already removed
    // Clip = world: screen x = (wx + 1) * 50, y = (1 - wy) * 50; the lasso is the top-left quarter.
    List<Point2D> quarter = List.of(new Point2D.Double(0, 0), new Point2D.Double(50, 0), new Point2D.Double(50, 50),
        new Point2D.Double(0, 50));
    LassoCut.Result inside = LassoCut.compute(SPACE, new Matrix4d(), 100, 100, quarter, LassoCut.Side.INSIDE, kept);
    LassoCut.Result outside = LassoCut.compute(SPACE, new Matrix4d(), 100, 100, quarter, LassoCut.Side.OUTSIDE, kept);
    long all = (long) N * N * N;
    assertEquals(all / 4, inside.diff().voxels());
    assertEquals(all * 3 / 4 - 1, outside.diff().voxels());
    // Rows below the lasso (world y < 0) are skipped whole, and still cut when outside is cut.
    assertEquals(N / 2 * N, inside.rowsSkipped());
    assertEquals(N / 2 * N, outside.rowsVisited());
    inside.diff().applyTo(kept);
    assertFalse(kept.get(0, N - 1, 5), "x < 0, y > 0 is removed");
    assertTrue(kept.get(N - 1, N - 1, 5));
    assertThrows(IllegalArgumentException.class,
        () -> LassoCut.compute(SPACE, new Matrix4d(), 100, 100, quarter.subList(0, 2), LassoCut.Side.INSIDE, kept));
  }

  @Test
  void aFloodSplitsAThinBridgeWithSeparationAndRefusesWithoutMemory() {
    // Two 10-voxel cubes joined by a one-voxel bridge along x.
    VoxelSampler v = (x, y, z) -> box(x, y, z, 5, 15) || box(x - 20, y, z, 5, 15) || in(x, 15, 25) && y == 10 && z == 10
        ? 1000 : 0;
    VoxelFlood.Visibility bone = (x, y, z, value) -> value > 500;
    Vector3i seed = new Vector3i(10, 10, 10);
    VoxelFlood.Result whole = VoxelFlood.grow(SPACE, full(), v, bone, seed, 0).orElseThrow();
    assertEquals(2000 + 10, whole.voxels());
    VoxelFlood.Result split = VoxelFlood.grow(SPACE, full(), v, bone, seed, 1).orElseThrow();
    assertTrue(split.separated());
    assertTrue(split.region().get(6, 6, 6) && !split.region().get(30, 10, 10), "only the seeded cube");
    // A seed in empty space near nothing finds nothing.
    assertTrue(VoxelFlood.grow(SPACE, full(), v, bone, new Vector3i(35, 35, 35), 0).isEmpty());
    assertThrows(VoxelFlood.BudgetException.class,
        () -> VoxelFlood.grow(SPACE, full(), v, bone, seed, 1, new WorkingMemory(1000)));
    // keepOnly and remove split the kept voxels by the region.
    VoxelBits kept = full();
    assertEquals((long) N * N * N - split.voxels(), VoxelFlood.keepOnly(kept, split.region()).voxels());
    assertEquals(split.voxels(), VoxelFlood.remove(kept, split.region()).voxels());
  }

  @Test
  void theBoneBoxLeavesTheTableOut() {
    // A bone cube at 10..20 and a 2 mm table slab over the whole width and length at y 36..37.
    VoxelSampler v = (x, y, z) -> box(x, y, z, 10, 20) ? 1000 : in(y, 36, 38) ? 600 : 0;
    CropBox b = BoneExtent.find(v, new Vector3i(N), MM, BoneExtent.DEFAULT_THRESHOLD_HU, 2, () -> false).orElseThrow();
    assertEquals(new CropBox(8 / 40.0, 22 / 40.0, 8 / 40.0, 22 / 40.0, 8 / 40.0, 22 / 40.0), b);
    // The table alone is no bone.
    VoxelSampler table = (x, y, z) -> in(y, 36, 38) ? 600 : 0;
    assertTrue(BoneExtent.find(table, new Vector3i(N), MM, 300, 2, () -> false).isEmpty());
  }

  @Test
  void isolationKeepsTheBoneWithItsImplantAndDropsWhatTouchesAir() {
    // Soft tissue with air around it; a bone cube, a metal implant against its side, and a bone
    // plate lying in the air outside the body.
    VoxelSampler v = (x, y, z) -> {
      if (box(x, y, z, 12, 24)) {
        return 1000;
      }
      if (in(x, 24, 28) && in(y, 16, 20) && in(z, 16, 20)) {
        return 3000;
      }
      if (in(x, 2, 36) && in(y, 37, 39) && in(z, 2, 38)) {
        return 800;
      }
      return box(x, y, z, 4, 34) ? 40 : -1000;
    };
    BoneIsolation.Result r = BoneIsolation.find(SPACE, v, MM, BoneExtent.DEFAULT_THRESHOLD_HU, () -> false,
        WorkingMemory.ofFreeHeap()).orElseThrow();
    assertTrue(r.region().get(18, 18, 18), "bone");
    assertTrue(r.region().get(26, 18, 18), "implant touching the bone");
    assertEquals(1, r.implants());
    assertFalse(r.region().get(20, 38, 20), "the external plate");
    assertFalse(r.region().get(6, 30, 30), "far soft tissue");
  }

  @Test
  void undoAndRedoWalkTheMaskAndTheHistoryInStep() {
    KeptMask mask = new KeptMask(SPACE);
    EditHistory history = new EditHistory();
    List<EditHistory.CropState> crops = new ArrayList<>();
    EditHistory.CropState none = new EditHistory.CropState(false, CropBox.FULL);
    EditHistory.CropState half = new EditHistory.CropState(true, CropBox.FULL.withCut(CropBox.Side.UP, 0.5));
    VoxelBits a = new VoxelBits(N, N, N);
    a.flipRange(3, 0, 10);
    VoxelBits b = new VoxelBits(N, N, N);
    b.flipRange(4, 0, 20);
    mask.apply(MaskDiff.ofSetVoxels(a));
    history.push(EditHistory.cut(mask));
    history.push(EditHistory.crop(none, half, crops::add));
    mask.apply(MaskDiff.ofSetVoxels(b));
    history.push(EditHistory.cut(mask));
    assertEquals(30, mask.removedVoxels());

    assertTrue(history.undo());
    assertEquals(10, mask.removedVoxels());
    assertTrue(history.undo());
    assertEquals(List.of(none), crops);
    assertTrue(history.undo());
    assertTrue(mask.isFull());
    assertFalse(history.undo());
    assertTrue(history.redo());
    assertFalse(mask.isKept(0, 0, 3));
    assertTrue(mask.isKept(0, 0, 4));

    // A new edit drops what was undone, in both stacks.
    mask.restore();
    history.push(EditHistory.cut(mask));
    assertTrue(mask.isFull());
    assertFalse(history.canRedo() || mask.canRedo());
    assertTrue(history.undo());
    assertEquals(10, mask.removedVoxels());
  }

  @Test
  void aDiffRebuildsTheMaskAndUndoesItself() {
    // 5 x 5 slices end inside a word: the bits past each slice must not count.
    VoxelBits bits = new VoxelBits(5, 5, 3);
    bits.set(0, 0, 0);
    bits.set(4, 4, 0);
    bits.set(1, 2, 2);
    bits.set(2, 2, 2);
    MaskDiff diff = MaskDiff.ofSetVoxels(bits);
    assertEquals(4, diff.voxels());
    assertEquals(0, diff.zMin());
    assertEquals(2, diff.zMax());
    VoxelBits copy = new VoxelBits(5, 5, 3);
    diff.applyTo(copy);
    assertEquals(4, copy.count());
    assertTrue(copy.get(4, 4, 0) && copy.get(1, 2, 2) && copy.get(2, 2, 2));
    diff.applyTo(copy);
    assertEquals(0, copy.count());
    assertThrows(IllegalArgumentException.class, () -> diff.applyTo(new VoxelBits(5, 5, 2)));
    // Flipped out of a full mask, the kept rest is described without the bits past the slices.
    VoxelBits kept = new VoxelBits(5, 5, 3);
    kept.fill(true);
    diff.applyTo(kept);
    assertEquals(71, MaskDiff.ofSetVoxels(kept).voxels());
  }

  @Test
  void aStepIsOpaqueFromItsThresholdOn() {
    TransferFunction step = TransferFunction.step(100, 0, 256);
    assertEquals(1d, step.opacity(100));
    assertEquals(0d, step.opacity(99));
  }
}
