package org.almelin.dicom.viewer3d.vr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.almelin.core.ui.editor.SeriesViewer;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer3d.View3dFactory;

/** The 3D viewer as the launcher opens it: the factory's viewer showing a synthetic CT. */
class View3dTest {
  @TempDir
  static Path dir;
  private static View3d view;

  @BeforeAll
  static void open() throws Exception {
    view = show(dir);
  }

  @AfterAll
  static void close() throws Exception {
    onEdt(() -> {
      SwingUtilities.getWindowAncestor(view).dispose();
      return null;
    });
  }

  /** Opens the synthetic CT written to {@code dir} in the factory's viewer, in a frame, drawn. */
  @SuppressWarnings("unchecked")
  static View3d show(Path dir) throws Exception {
    System.setProperty("almelin.data", dir.resolve("data").toString());
    var series = SyntheticCt.read(SyntheticCt.write(dir.resolve("ct"), SyntheticCt.SLICES, 2.5, false));
    View3d shown = onEdt(() -> {
      var viewer = (SeriesViewer<DicomImageElement>) new View3dFactory().createSeriesViewer(Map.of());
      viewer.addSeries(series);
      JFrame frame = new JFrame();
      frame.add(viewer.getComponent());
      frame.setSize(700, 500);
      frame.setVisible(true);
      return find(viewer.getComponent());
    });
    long end = System.currentTimeMillis() + 60_000;
    while (!shown.hasValidContent() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    return shown;
  }

  private static View3d find(Component c) {
    if (c instanceof View3d v) {
      return v;
    }
    if (c instanceof Container container) {
      for (Component child : container.getComponents()) {
        View3d v = find(child);
        if (v != null) {
          return v;
        }
      }
    }
    return null;
  }

  static <T> T onEdt(Callable<T> task) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      } catch (Exception e) {
        error.set(e);
      }
    });
    if (error.get() != null) {
      throw error.get();
    }
    return result.get();
  }

  private static byte[] picture() throws Exception {
    return onEdt(() -> View3dSnapshot.capture(view).orElseThrow().rgb());
  }

  static void key(View3d view, int code, int modifiers) throws Exception {
    onEdt(() -> {
      view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
  }

  @Test
  void showsTheVolume() throws Exception {
    assertTrue(view.hasValidContent());
    byte[] rgb = picture();
    long lit = 0;
    for (int i = 0; i < rgb.length; i += 3) {
      lit += (rgb[i] & 0xFF) + (rgb[i + 1] & 0xFF) + (rgb[i + 2] & 0xFF) > 60 ? 1 : 0;
    }
    assertTrue(lit > rgb.length / 3 / 100, "bone is drawn");
  }

  @Test
  void movingAndTheLookChangeThePictureAndASnapshotBringsItBack() throws Exception {
    key(view, KeyEvent.VK_1, 0);
    onEdt(() -> {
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
    Thread.sleep(300);
    assertFalse(Arrays.equals(front, picture()), "the movie turns the volume");
    key(view, KeyEvent.VK_F2, 0);
    assertFalse(view.isMovieRunning());
  }
}
