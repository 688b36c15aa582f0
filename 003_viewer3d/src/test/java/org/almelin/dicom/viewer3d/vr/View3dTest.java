/*
 * Opens the factory's 3D viewer on the synthetic CT once for the class and checks its rendered
 * pixels. It checks that bone is drawn, and that look changes, camera keys and the movie alter the
 * picture. It also checks that showing a saved snapshot brings back the exact earlier picture.
 * Both tests share the one view, and nothing resets it between them.
 */
package org.almelin.dicom.viewer3d.vr;

import static org.almelin.dicom.viewer3d.vr.Gui3d.key;
import static org.almelin.dicom.viewer3d.vr.Gui3d.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 3D viewer as the launcher opens it: the factory's viewer showing a synthetic CT. */
class View3dTest {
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

  private static byte[] picture() throws Exception {
    return onEdt(() -> View3dSnapshot.capture(view).orElseThrow().rgb());
  }

  @Test
  void showsTheVolume() throws Exception {
    assertTrue(view.hasValidContent());
    byte[] rgb = picture();
    long lit = 0;
    // rgb holds three bytes per pixel; & 0xFF reads each byte unsigned, and a pixel counts as lit
    // when its channels sum past 60.
    for (int i = 0; i < rgb.length; i += 3) {
      lit += (rgb[i] & 0xFF) + (rgb[i + 1] & 0xFF) + (rgb[i + 2] & 0xFF) > 60 ? 1 : 0;
    }
    // More than 1% of pixels must be lit: rgb.length / 3 pixels over 100, so more than 100 for a
    // 100 by 100 picture.
    assertTrue(lit > rgb.length / 3 / 100, "bone is drawn");
  }

  @Test
  void movingAndTheLookChangeThePictureAndASnapshotBringsItBack() throws Exception {
    key(view, KeyEvent.VK_1, 0);
    onEdt(() -> {
      // The snapshot from the front view is the one showSnapshot(1) shows at the end, whose
      // picture must match front byte for byte.
      view.takeSnapshot();
      return null;
    });
    byte[] front = picture();
    Runnable[] changes = {() -> view.getRenderingLayer().setWindowCenter(200),
        () -> view.setVolumePreset(Preset.CT_SOFT_TISSUE)};
    for (Runnable change : changes) {
      byte[] before = picture();
      onEdt(() -> {
        change.run();
        return null;
      });
      assertFalse(Arrays.equals(before, picture()), "the look changes the picture");
    }
    // Each key starts from the state the previous one left, and each must change the picture.
    for (int[] move : new int[][] {{KeyEvent.VK_RIGHT, 0}, {KeyEvent.VK_3, 0},
        {KeyEvent.VK_EQUALS, InputEvent.CTRL_DOWN_MASK}, {KeyEvent.VK_COMMA, 0},
        {KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK}, {KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK}}) {
      byte[] before = picture();
      key(view, move[0], move[1]);
      assertFalse(Arrays.equals(before, picture()), "key " + move[0] + " changes the picture");
    }
    onEdt(() -> {
      view.showSnapshot(1);
      return null;
    });
    assertArrayEquals(front, picture());

    key(view, KeyEvent.VK_F2, 0);
    assertTrue(view.isMovieRunning());
    // 300 ms gives the movie time to turn the volume before the picture is compared.
    Thread.sleep(300);
    assertFalse(Arrays.equals(front, picture()), "the movie turns the volume");
    key(view, KeyEvent.VK_F2, 0);
    assertFalse(view.isMovieRunning());
  }
}
