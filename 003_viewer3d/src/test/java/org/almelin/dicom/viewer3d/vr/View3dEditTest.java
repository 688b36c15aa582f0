/*
 * Drives the editing jobs of one shared 3D view, opened once on the synthetic CT for the whole
 * class and reset before each test, through its public calls and key presses. Checks read the
 * view's private kept mask by reflection on the EDT. They count removed voxels against the bone
 * block sizes or probe single voxels through texture coordinates. Helpers map voxel positions to
 * texture coordinates and screen pixels, and edit waits for a running cut or crop to finish before
 * any assertion reads the mask.
 */
package org.almelin.dicom.viewer3d.vr;

import static org.almelin.dicom.viewer3d.vr.Gui3d.key;
import static org.almelin.dicom.viewer3d.vr.Gui3d.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector4d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 3D editing jobs on the synthetic CT (two bone blocks A and B and a table slab in soft
 * tissue), through the view the factory makes.
 */
class View3dEditTest {
  private static final int CTRL = InputEvent.CTRL_DOWN_MASK;
  /** Source voxels of the bone blocks (see {@link SyntheticCt#hu}). */
  private static final long BLOCK_A = 16 * 16 * 14;
  /**
   * Block B spans x 36..47, y 34..45 and slices 26..39, so 12 * 12 * 14 = 2016 voxels.
   */
  private static final long BLOCK_B = 12 * 12 * 14;

  @TempDir
  static Path dir;
  private static View3d view;

  @BeforeAll
  static void open() throws Exception {
    view = Gui3d.showCt(dir, SyntheticCt.SLICES, 700, 500);
  }

  @AfterAll
  static void close() throws Exception {
    Gui3d.close(view);
  }

  /** Each job starts on the whole volume seen from the front, with no history. */
  @BeforeEach
  void wholeVolume() throws Exception {
    onEdt(() -> {
      view.setVolumePreset(Preset.CT_BONE);
      view.restoreVolume();
      view.clearCutHistory();
      view.clearAnnotations();
      return null;
    });
    // The 1 key is sent after the reset, so every screen() projection in a test starts from the
    // same front camera.
    key(view, KeyEvent.VK_1, 0);
  }

  private static KeptMask mask() throws Exception {
    // Reads the private kept mask by reflection; callers go through onEdt so the read happens on
    // the Swing thread.
    var field = View3d.class.getDeclaredField("kept");
    field.setAccessible(true);
    return (KeptMask) field.get(view);
  }

  private static long removed() throws Exception {
    return onEdt(() -> mask().removedVoxels());
  }

  /** Texture coordinates of a point given in {@link SyntheticCt#hu} voxels (the texture's order). */
  private static Vector3d tex(double x, double y, double z) {
    // Maps voxel centres: x = 20 gives 20.5 / 64 ≈ 0.320 and slice 12 gives 12.5 / 48 ≈ 0.260, so
    // a half-integer such as 21.5 lands at 22 / 64, the boundary between voxels 21 and 22.
    return new Vector3d((x + 0.5) / SyntheticCt.SIZE, (y + 0.5) / SyntheticCt.SIZE, (z + 0.5) / SyntheticCt.SLICES);
  }

  private static boolean kept(int x, int y, int z) throws Exception {
    return onEdt(() -> mask().isKeptAt(tex(x, y, z)));
  }

  /** Runs {@code action} on the EDT, then waits until the edit it started is applied. */
  private static void edit(Runnable action) throws Exception {
    onEdt(() -> {
      action.run();
      return null;
    });
    // Polls both running flags on the EDT every 20 ms; after 30 s it stops waiting and the test
    // asserts on whatever state the view has.
    long end = System.currentTimeMillis() + 30_000;
    while (onEdt(() -> view.isCutRunning() || view.isAutoCropRunning()) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
  }

  /** Where the centre of a voxel is on the screen. */
  private static Point screen(double x, double y, double z) throws Exception {
    return onEdt(() -> {
      Vector3d world = view.getVolTexture().getVolumeSpace().worldOfTexCoord(tex(x, y, z), new Vector3d());
      // Clip coordinates divided by w lie in -1..1 and are scaled to pixels with y flipped: x / w
      // = 0 gives column width / 2, and y / w = 1 gives row 0.
      Vector4d clip = view.getCamera().getViewProjection().transform(new Vector4d(world, 1));
      return new Point((int) Math.round((clip.x / clip.w + 1) / 2 * view.getWidth()),
          (int) Math.round((1 - clip.y / clip.w) / 2 * view.getHeight()));
    });
  }

  @Test
  void lassoCutsOutsideOrInsideAndUndoRedoAndWholeVolumeBringItBack() throws Exception {
    Point a = screen(14, 14, 6);
    Point b = screen(29, 29, 19);
    // A rectangle 3 pixels wider than the projected corners of block A, so the lasso encloses A
    // and, by the assertions below, not B.
    List<Point> outline = List.of(new Point(a.x - 3, a.y + 3), new Point(b.x + 3, a.y + 3), new Point(b.x + 3, b.y - 3),
        new Point(a.x - 3, b.y - 3));
    // The grid size, against which the inside and outside counts are summed at the end.
    long total = onEdt(() -> view.getVolTexture().getVolumeSpace().gridVoxels());
    long[] cut = new long[2];
    for (LassoCut.Side side : LassoCut.Side.values()) {
      onEdt(() -> {
        view.lassoStart(outline.getFirst());
        outline.forEach(view::lassoExtend);
        view.lassoClose();
        return null;
      });
      // Enter cuts outside the lasso and Delete inside; the key only starts the cut, so edit with
      // an empty action just waits for it to finish.
      key(view, side == LassoCut.Side.OUTSIDE ? KeyEvent.VK_ENTER : KeyEvent.VK_DELETE, 0);
      edit(() -> {});
      cut[side.ordinal()] = removed();
      // An inside cut removes block A's voxel and keeps B's, and an outside cut does the reverse.
      assertEquals(side == LassoCut.Side.INSIDE, !kept(20, 20, 12), "block A");
      assertEquals(side == LassoCut.Side.OUTSIDE, !kept(40, 40, 30), "block B");
      assertTrue(onEdt(() -> view.getLasso().isEmpty()));
      // Ctrl+Z undoes to no removal, Ctrl+Y redoes to the same count, and Ctrl+Alt+0 then shows
      // the whole volume as a new step, leaving nothing removed for the next side.
      key(view, KeyEvent.VK_Z, CTRL);
      assertEquals(0, removed());
      key(view, KeyEvent.VK_Y, CTRL);
      assertEquals(cut[side.ordinal()], removed());
      key(view, KeyEvent.VK_0, CTRL | InputEvent.ALT_DOWN_MASK);
      assertEquals(0, removed());
      assertTrue(onEdt(view::isWholeVolumeShown));
    }
    // Each voxel falls on exactly one side of the outline, so the two counts add up to the grid
    // size.
    assertEquals(total, cut[0] + cut[1], "inside and outside split the volume");
    // Undoing the whole-volume step of the last pass restores the cut it cleared, the outside one.
    key(view, KeyEvent.VK_Z, CTRL);
    assertEquals(cut[LassoCut.Side.OUTSIDE.ordinal()], removed(), "whole volume is undone");
  }

  @Test
  void aClickKeepsOnlyOrRemovesTheObjectUnderIt() throws Exception {
    Point blockA = screen(21.5, 21.5, 12.5);
    // The click at pixel (2, 2) hits nothing, so no voxel may be removed.
    edit(() -> view.keepOnlyAt(new Point(2, 2)));
    assertEquals(0, removed(), "a click on nothing keeps everything");
    edit(() -> view.keepOnlyAt(blockA));
    long total = onEdt(() -> view.getVolTexture().getVolumeSpace().gridVoxels());
    // Keeping only block A removes every other voxel of the grid, total − 3584.
    assertEquals(total - BLOCK_A, removed());
    key(view, KeyEvent.VK_Z, CTRL);
    assertEquals(0, removed());
    edit(() -> view.removeAt(blockA));
    assertEquals(BLOCK_A, removed());
    assertTrue(kept(40, 40, 30));
    // removeAt pushed a new edit after the undo, which drops the redo of keepOnly, so Ctrl+Shift+Z
    // leaves block A's removal as it is.
    key(view, KeyEvent.VK_Z, CTRL | InputEvent.SHIFT_DOWN_MASK);
    assertEquals(BLOCK_A, removed(), "nothing to redo");

    // Nothing visible: picking is refused and a click changes nothing.
    onEdt(() -> {
      // A window centre of 5000 lies far above every value of the synthetic CT (at most 1000 HU),
      // so nothing is visible and pickUnavailableReason must give a reason.
      view.getRenderingLayer().setWindowCenter(5000);
      return null;
    });
    assertNotNull(onEdt(view::pickUnavailableReason));
    // Centre of block B: 41.5, 39.5 and 32.5 map to 42 / 64, 40 / 64 and 33 / 48, the middle of x
    // 36..47, y 34..45 and slices 26..39.
    Point blockB = screen(41.5, 39.5, 32.5);
    edit(() -> view.removeAt(blockB));
    assertEquals(BLOCK_A, removed());
    assertTrue(kept(40, 40, 30));
  }

  @Test
  void fitBoneCropsToBothBlocksWithoutTheTableAsOneEdit() throws Exception {
    assertTrue(onEdt(view::canAutoCropToBone));
    edit(view::autoCropToBone);
    CropBox box = onEdt(view::getCropBox);
    assertTrue(onEdt(view::isCropEnabled));
    // Blocks span x 14..47 and y 14..45 of 64, plus 8 mm (10 voxels of 0.8 mm); the table (y 60) is out.
    assertEquals(4 / 64.0, box.minX(), 1e-9);
    assertEquals(58 / 64.0, box.maxX(), 1e-9);
    assertEquals(56 / 64.0, box.maxY(), 1e-9);
    // The fit is one history step, and undoing it both disables the crop and returns the box to
    // CropBox.FULL.
    assertEquals(1, onEdt(() -> view.getEditHistory().undoSteps()));
    key(view, KeyEvent.VK_Z, CTRL);
    assertFalse(onEdt(view::isCropEnabled));
    assertEquals(CropBox.FULL, onEdt(view::getCropBox));
  }

  @Test
  void isolationKeepsTheBoneAndDropsTheTable() throws Exception {
    assertTrue(onEdt(view::canIsolateBone));
    edit(view::isolateBone);
    assertTrue(kept(20, 20, 12) && kept(40, 40, 30), "the bone stays");
    // Voxel (30, 60) lies in the 600 HU table slab, x 6..57 and y 60..61.
    assertFalse(kept(30, 60, 24), "the table goes");
    // Voxel (32, 8) is soft tissue (dx 0, dy −24, 576 < 676) far from both blocks.
    assertFalse(kept(32, 8, 24), "far soft tissue goes");
    key(view, KeyEvent.VK_Z, CTRL);
    assertEquals(0, removed());
  }

  @Test
  void theCropBoxRecordsOneEditPerFinishedChange() throws Exception {
    CropBox half = CropBox.FULL.withCut(CropBox.Side.UP, 0.5);
    onEdt(() -> {
      view.setCropBox(true, CropBox.FULL.withCut(CropBox.Side.UP, 0.2), true);
      view.setCropBox(true, half, true);
      view.setCropBox(true, half, false);
      view.setCropBox(true, half, false);
      return null;
    });
    // Undo returns straight to FULL, not to the 0.2 cut, so the four calls must make a single step
    // spanning from the box before the first call to the half box.
    assertEquals(1, onEdt(() -> view.getEditHistory().undoSteps()));
    assertFalse(onEdt(view::isWholeVolumeShown));
    key(view, KeyEvent.VK_Z, CTRL);
    assertEquals(CropBox.FULL, onEdt(view::getCropBox));
    key(view, KeyEvent.VK_Z, CTRL | InputEvent.SHIFT_DOWN_MASK);
    assertEquals(half, onEdt(view::getCropBox));

    // Cut, then clear the history: nothing to undo, and the next cut undoes alone.
    Point blockA = screen(21.5, 21.5, 12.5);
    Point blockB = screen(41.5, 39.5, 32.5);
    edit(() -> view.removeAt(blockA));
    // Ctrl+Alt+Shift+Z clears the history without restoring the mask: block A stays removed, so
    // the later undo of block B leaves exactly BLOCK_A removed.
    key(view, KeyEvent.VK_Z, CTRL | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    assertFalse(onEdt(() -> view.getEditHistory().canUndo()));
    edit(() -> view.removeAt(blockB));
    key(view, KeyEvent.VK_Z, CTRL);
    assertEquals(BLOCK_A, removed());
    assertTrue(kept(40, 40, 30));
  }

  @Test
  void lengthAndArrowBetweenPickedPoints() throws Exception {
    // The middles of the front faces of A (y = 14) and B (y = 34), which the camera faces.
    Point a = screen(21.5, 13.5, 12.5);
    Point b = screen(41.5, 33.5, 32.5);
    // Press, drag and release make a length from a to b, and the arrow runs from b back to a; the
    // loop below waits up to 10 s for both items to appear in the list.
    List<Annotations3d.Item> items = onEdt(() -> {
      view.lengthPress(a);
      view.lengthDrag(b);
      view.lengthRelease(b, false);
      view.arrowStart(b);
      view.arrowEnd(a);
      var field = View3d.class.getDeclaredField("annotations");
      field.setAccessible(true);
      return ((Annotations3d) field.get(view)).items();
    });
    long end = System.currentTimeMillis() + 10_000;
    while (onEdt(items::size) < 2 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    // 20 voxels of 0.8 mm apart along x and y, 20 slices of 2.5 mm along z.
    double mm = Math.sqrt(16 * 16 + 16 * 16 + 50 * 50);
    // The label is formatted in the default locale, so it is parsed in that locale.
    assertEquals(mm, NumberFormat.getInstance().parse(items.getFirst().label().replace(" mm", ""))
        .doubleValue(), 1.0);
    assertEquals(Annotations3d.Kind.ARROW, items.get(1).kind());

    // A pending start is cancelled by Esc; Clear removes all.
    onEdt(() -> {
      view.lengthPress(a);
      // A release with true leaves the start pending, so the first cancel returns true and the
      // second finds nothing to cancel.
      view.lengthRelease(a, true);
      return null;
    });
    assertTrue(onEdt(view::cancelPendingMeasure));
    assertFalse(onEdt(view::cancelPendingMeasure));
    onEdt(() -> {
      view.clearAnnotations();
      return null;
    });
    // items is the same list object read earlier, so it shows the clear.
    assertTrue(onEdt(items::isEmpty));
    // Here picking must be available, unlike after the 5000 window centre in the click test.
    assertNull(onEdt(view::pickUnavailableReason));
  }
}
