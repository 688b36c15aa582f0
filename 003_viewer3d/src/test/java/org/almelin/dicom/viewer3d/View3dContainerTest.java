package org.almelin.dicom.viewer3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.joml.Quaterniond;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.ui.editor.SeriesViewer;
import org.almelin.core.ui.editor.image.ReviewToolRow;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer2d.ResetTools;
import org.almelin.dicom.viewer3d.dockable.CropBoxPanel;
import org.almelin.dicom.viewer3d.vr.Preset;
import org.almelin.dicom.viewer3d.vr.SyntheticCt;
import org.almelin.dicom.viewer3d.vr.View3d;

/** The 3D container as the launcher opens it, and the tool wiring of its toolbars and rows. */
class View3dContainerTest {
  @TempDir
  static Path dir;
  private static MediaSeries<DicomImageElement> series;
  private static JFrame frame;
  private static View3dContainer container;
  private static View3d view;
  private final EventManager manager = EventManager.getInstance();

  @BeforeAll
  static void open() throws Exception {
    System.setProperty("almelin.data", dir.resolve("data").toString());
    series = SyntheticCt.read(SyntheticCt.write(dir.resolve("ct"), 8, 2.5, false));
    onEdt(() -> {
      container = open(series);
      frame = new JFrame();
      frame.add(container);
      frame.setSize(1000, 700);
      frame.setVisible(true);
      view = find(container, View3d.class).orElseThrow();
      return null;
    });
  }

  @AfterAll
  static void close() throws Exception {
    onEdt(() -> {
      container.close();
      frame.dispose();
      return null;
    });
  }

  @Test
  void opensTheSeriesInAViewWithToolbarsCropPanelAndReviewRow() {
    assertSame(view, container.getSelectedViewCanvas());
    assertSame(container, manager.getSelectedView2dContainer());
    for (Class<?> part : new Class<?>[] {View3dViewerToolBar.class, Volume3dToolBar.class,
        VolLutToolBar.class, CropBoxPanel.class, ReviewToolRow.class}) {
      assertTrue(find(container, part).isPresent(), part.getSimpleName());
    }
  }

  @Test
  void toolButtonsSetTheLeftToolAndInstallItOnTheView() throws Exception {
    onEdt(() -> {
      AbstractButton roll = (AbstractButton) control(container, "3d.tool." + ActionVol.ROLL.cmd());
      roll.doClick();
      assertEquals(ActionVol.ROLL.cmd(), manager.getMouseActions().getAction("left"));
      assertTrue(roll.isSelected());
      Object listener = manager.getAction(ActionVol.ROLL).orElseThrow();
      assertTrue(Arrays.asList(view.getMouseListeners()).contains(listener));
      // The review row's own tool goes back to rotation and takes the roll off the view.
      ReviewToolRow row = find(container, ReviewToolRow.class).orElseThrow();
      button(row, "Rotate").doClick();
      assertEquals(ActionW.ROTATION.cmd(), manager.getMouseActions().getAction("left"));
      assertFalse(Arrays.asList(view.getMouseListeners()).contains(listener));
      return null;
    });
  }

  @Test
  void reviewRowAndPresetChoiceDriveTheSelectedView() throws Exception {
    onEdt(() -> {
      boolean shading = view.getRenderingLayer().isShading();
      button(find(container, ReviewToolRow.class).orElseThrow(), "Shade").doClick();
      assertEquals(!shading, view.getRenderingLayer().isShading());
      JComboBox<?> presets = (JComboBox<?>) control(container, ActionVol.VOL_PRESET.cmd());
      presets.setSelectedItem(Preset.CT_SKIN);
      assertSame(Preset.CT_SKIN, view.getVolumePreset());
      return null;
    });
  }

  @Test
  void rollTurnsTheOtherOpenViewsButNotItsSource() throws Exception {
    onEdt(() -> {
      View3dContainer other = open(series);
      View3d otherView = find(other, View3d.class).orElseThrow();
      manager.changeLeftMouseAction(ActionVol.ROLL.cmd());
      Quaterniond before = new Quaterniond(view.getCamera().getRotation());
      view.setSize(400, 400);
      int mask = InputEvent.BUTTON1_DOWN_MASK;
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, mask, 300, 200, 1, false,
          MouseEvent.BUTTON1));
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, mask, 200, 100, 0, false,
          MouseEvent.BUTTON1));
      assertNotEquals(before, view.getCamera().getRotation());
      assertTrue(view.getCamera().getRotation().equals(otherView.getCamera().getRotation(), 1e-9));
      other.close();
      manager.changeLeftMouseAction(ActionW.ROTATION.cmd());
      return null;
    });
  }

  @Test
  void toolLettersSwitchTheToolAndFMaximizesThePane() throws Exception {
    onEdt(() -> view.requestFocusInWindow());
    long end = System.currentTimeMillis() + 5000;
    while (!view.isFocusOwner() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    onEdt(() -> {
      press(KeyEvent.VK_W);
      assertEquals(ActionW.WINLEVEL.cmd(), manager.getMouseActions().getAction("left"));
      JComponent row = find(container, ReviewToolRow.class).orElseThrow();
      press(KeyEvent.VK_F);
      assertFalse(row.isShowing());
      press(KeyEvent.VK_F);
      assertTrue(row.isShowing());
      manager.changeLeftMouseAction(ActionW.ROTATION.cmd());
      return null;
    });
  }

  @Test
  void resetPutsBackThePresetWindowAndWithAllTheCamera() throws Exception {
    onEdt(() -> {
      view.getRenderingLayer().setWindowWidth(5);
      view.getCamera().pan(0.3, 0);
      manager.reset(ResetTools.WL);
      assertEquals(view.getVolumePreset().windowWidth(), view.getRenderingLayer().getWindowWidth());
      assertEquals(0.3, view.getCamera().getPan().x, 1e-9);
      manager.reset(ResetTools.ALL);
      assertEquals(0, view.getCamera().getPan().x, 1e-9);
      return null;
    });
  }

  @SuppressWarnings("unchecked")
  private static View3dContainer open(MediaSeries<DicomImageElement> series) {
    var viewer = (SeriesViewer<DicomImageElement>) new View3dFactory().createSeriesViewer(Map.of());
    viewer.addSeries(series);
    return (View3dContainer) viewer;
  }

  private static void press(int key) {
    view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
  }

  private static AbstractButton button(Container parent, String text) {
    return find(parent, AbstractButton.class, b -> text.equals(b.getText())).orElseThrow();
  }

  private static JComponent control(Container parent, String toolId) {
    return find(parent, JComponent.class, c -> toolId.equals(c.getClientProperty("ao.toolId")))
        .orElseThrow();
  }

  private static <T> Optional<T> find(Component c, Class<T> type) {
    return find(c, type, t -> true);
  }

  private static <T> Optional<T> find(Component c, Class<T> type, Predicate<T> test) {
    if (type.isInstance(c) && test.test(type.cast(c))) {
      return Optional.of(type.cast(c));
    }
    if (c instanceof Container parent) {
      for (Component child : parent.getComponents()) {
        Optional<T> found = find(child, type, test);
        if (found.isPresent()) {
          return found;
        }
      }
    }
    return Optional.empty();
  }

  private static <T> T onEdt(Callable<T> task) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      } catch (Exception | AssertionError e) {
        error.set(e instanceof Exception ex ? ex : new IllegalStateException(e));
      }
    });
    if (error.get() != null) {
      throw error.get();
    }
    return result.get();
  }
}
