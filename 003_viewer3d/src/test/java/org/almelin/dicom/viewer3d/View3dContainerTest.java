/*
 * Opens one synthetic CT viewer for the whole class and finds its View3dContainer as the view's
 * Swing ancestor. Before each test that view is made the selected pane again, because some tests
 * open a second viewer. Each test drives the container through its real controls on the EDT:
 * buttons found by text, controls found by their "ao.toolId" client property, and synthetic mouse
 * and key events. It then checks the effect on the EventManager singleton's left mouse action, the
 * view's listeners, its rendering layer and its camera. Tests that change the left tool put
 * rotation back, so later tests start from it.
 */
package org.almelin.dicom.viewer3d;

import static org.almelin.dicom.viewer3d.vr.Gui3d.find;
import static org.almelin.dicom.viewer3d.vr.Gui3d.key;
import static org.almelin.dicom.viewer3d.vr.Gui3d.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.joml.Quaterniond;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.ui.editor.image.ReviewToolRow;
import org.almelin.dicom.codec.DcmMediaReader;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomSeries;
import org.almelin.dicom.viewer2d.ResetTools;
import org.almelin.dicom.viewer3d.dockable.CropBoxPanel;
import org.almelin.dicom.viewer3d.vr.Gui3d;
import org.almelin.dicom.viewer3d.vr.Preset;
import org.almelin.dicom.viewer3d.vr.SyntheticCt;
import org.almelin.dicom.viewer3d.vr.View3d;

/** The 3D container as the launcher opens it, and the tool wiring of its toolbars and rows. */
class View3dContainerTest {
  @TempDir
  static Path dir;
  private static View3dContainer container;
  private static View3d view;
  /**
   * A singleton, so the left action and the selected container carry over from one test to the
   * next.
   */
  private final EventManager manager = EventManager.getInstance();

  @BeforeAll
  static void open() throws Exception {
    view = Gui3d.showCt(dir, 8, 1000, 700);
    // getAncestorOfClass returns null when the view is not inside a View3dContainer, and the first
    // test would then fail on it.
    container = (View3dContainer) SwingUtilities.getAncestorOfClass(View3dContainer.class, view);
  }

  @AfterAll
  static void close() throws Exception {
    // Closes the viewer once all the tests have run.
    Gui3d.close(view);
  }

  @BeforeEach
  void select() throws Exception {
    onEdt(() -> {
      // Another viewer opened by a test can take the selection, and manager calls such as reset
      // act on the selected view.
      container.setSelectedImagePane(view);
      return null;
    });
  }

  @Test
  void opensTheSeriesInAViewWithToolbarsCropPanelAndReviewRow() {
    assertSame(view, container.getSelectedViewCanvas());
    assertSame(container, manager.getSelectedView2dContainer());
    for (Class<?> part : new Class<?>[] {View3dViewerToolBar.class, Volume3dToolBar.class,
        VolLutToolBar.class, CropBoxPanel.class, ReviewToolRow.class}) {
      // The simple name in the message tells which part is missing.
      assertTrue(find(container, part).isPresent(), part.getSimpleName());
    }
  }

  @Test
  void toolButtonsSetTheLeftToolAndInstallItOnTheView() throws Exception {
    onEdt(() -> {
      // A tool button's id is "3d.tool." followed by the action command.
      AbstractButton roll = (AbstractButton) control(container, "3d.tool." + ActionVol.ROLL.cmd());
      roll.doClick();
      assertEquals(ActionVol.ROLL.cmd(), manager.getMouseActions().getAction("left"));
      assertTrue(roll.isSelected());
      // The roll action object is itself the mouse listener that the view receives.
      Object listener = manager.getAction(ActionVol.ROLL).orElseThrow();
      assertTrue(Arrays.asList(view.getMouseListeners()).contains(listener));
      // The review row's own tool goes back to rotation and takes the roll off the view.
      ReviewToolRow row = find(container, ReviewToolRow.class).orElseThrow();
      button(row, "Rotate").doClick();
      assertEquals(ActionW.ROTATION.cmd(), manager.getMouseActions().getAction("left"));
      // Choosing another left tool takes the previous tool's listener off the view, so two tools
      // never handle the same drag.
      assertFalse(Arrays.asList(view.getMouseListeners()).contains(listener));
      return null;
    });
  }

  @Test
  void reviewRowAndPresetChoiceDriveTheSelectedView() throws Exception {
    onEdt(() -> {
      // The shading state is read first because an earlier test may already have toggled it.
      boolean shading = view.getRenderingLayer().isShading();
      button(find(container, ReviewToolRow.class).orElseThrow(), "Shade").doClick();
      assertEquals(!shading, view.getRenderingLayer().isShading());
      JComboBox<?> presets = (JComboBox<?>) control(container, ActionVol.VOL_PRESET.cmd());
      // Selecting an item fires the combo's listener, which passes the preset on to the selected
      // view.
      presets.setSelectedItem(Preset.CT_SKIN);
      assertSame(Preset.CT_SKIN, view.getVolumePreset());
      return null;
    });
  }

  @Test
  void aSnapshotPutsItsPresetBackInThePresetChoice() throws Exception {
    onEdt(() -> {
      view.setVolumePreset(Preset.CT_BONE);
      view.takeSnapshot();
      JComboBox<?> presets = (JComboBox<?>) control(container, ActionVol.VOL_PRESET.cmd());
      presets.setSelectedItem(Preset.CT_SKIN);
      // The snapshot was taken with CT_BONE set. Showing it restores that preset into the combo
      // even though the combo was just set to CT_SKIN.
      view.showSnapshot(0);
      assertSame(Preset.CT_BONE, presets.getSelectedItem());
      return null;
    });
  }

  @Test
  void rollTurnsTheOtherOpenViewsButNotItsSource() throws Exception {
    onEdt(() -> {
      // A second viewer on the same series, to see whether a roll in one view reaches the other.
      View3dContainer other = Gui3d.viewer(view.getVolTexture().getSeries());
      View3d otherView = find(other, View3d.class).orElseThrow();
      manager.changeLeftMouseAction(ActionVol.ROLL.cmd());
      // The rotation is copied, so the comparison still holds even if getRotation hands back the
      // camera's own object.
      Quaterniond before = new Quaterniond(view.getCamera().getRotation());
      // A fixed 400 by 400 size gives the drag below a known pixel extent.
      view.setSize(400, 400);
      int mask = InputEvent.BUTTON1_DOWN_MASK;
      // Press at (300, 200), then drag to (200, 100): a move of 100 pixels left and 100 up with
      // button 1 held.
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, mask, 300, 200, 1, false,
          MouseEvent.BUTTON1));
      view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, mask, 200, 100, 0, false,
          MouseEvent.BUTTON1));
      assertNotEquals(before, view.getCamera().getRotation());
      // The other view must end with the source's rotation, to within 1e-9.
      assertTrue(view.getCamera().getRotation().equals(otherView.getCamera().getRotation(), 1e-9));
      // Closes the extra viewer and restores rotation so the following tests are not affected.
      other.close();
      manager.changeLeftMouseAction(ActionW.ROTATION.cmd());
      return null;
    });
  }

  @Test
  void toolLettersSwitchTheToolAndFMaximizesThePane() throws Exception {
    onEdt(() -> view.requestFocusInWindow());
    long end = System.currentTimeMillis() + 5000;
    // Focus is granted later, so the test polls every 50 ms for up to 5 s. On timeout it goes on
    // and lets the assertions decide.
    while (!view.isFocusOwner() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    onEdt(() -> {
      key(view, KeyEvent.VK_W, 0);
      assertEquals(ActionW.WINLEVEL.cmd(), manager.getMouseActions().getAction("left"));
      JComponent row = find(container, ReviewToolRow.class).orElseThrow();
      // The first F hides the review row by maximising the pane, and the second F shows it again.
      key(view, KeyEvent.VK_F, 0);
      assertFalse(row.isShowing());
      key(view, KeyEvent.VK_F, 0);
      assertTrue(row.isShowing());
      manager.changeLeftMouseAction(ActionW.ROTATION.cmd());
      return null;
    });
  }

  @Test
  void resetPutsBackThePresetWindowAndWithAllTheCamera() throws Exception {
    onEdt(() -> {
      view.getRenderingLayer().setWindowWidth(5);
      // Pans the camera by 0.3 so the test can check whether a window reset leaves the camera
      // alone.
      view.getCamera().pan(0.3, 0);
      // WL restores the preset's window width but keeps the pan. Only ALL brings the pan back to
      // 0.
      manager.reset(ResetTools.WL);
      assertEquals(view.getVolumePreset().windowWidth(), view.getRenderingLayer().getWindowWidth());
      assertEquals(0.3, view.getCamera().getPan().x, 1e-9);
      manager.reset(ResetTools.ALL);
      assertEquals(0, view.getCamera().getPan().x, 1e-9);
      return null;
    });
  }

  @Test
  void resetGivesASeriesThatIsNotCtItsWindowOverTheValues() throws Exception {
    // Writes a 4-slice synthetic series to its own folder and reads it back as a new series.
    DicomSeries series = SyntheticCt.read(SyntheticCt.write(dir.resolve("mr"), 4));
    for (DicomImageElement image : series.getMedias(null, null)) {
      ((DcmMediaReader) image.getMediaReader()).getDicomObject().setString(Tag.Modality, VR.CS, "MR");
    }
    View3d other = Gui3d.show(series, 1000, 700);
    try {
      onEdt(() -> {
        // The width set when this view opened is what a WL reset must give back for a non-CT
        // series.
        int width = other.getRenderingLayer().getWindowWidth();
        other.getRenderingLayer().setWindowWidth(5);
        manager.reset(ResetTools.WL);
        assertEquals(width, other.getRenderingLayer().getWindowWidth());
        return null;
      });
    } finally {
      // Closed in finally, so a failed assertion does not leave a second viewer open for later
      // tests.
      Gui3d.close(other);
    }
  }

  private static AbstractButton button(Container parent, String text) {
    // The first button whose text matches exactly. orElseThrow fails the test when no button
    // matches.
    return find(parent, AbstractButton.class, b -> text.equals(b.getText())).orElseThrow();
  }

  private static JComponent control(Container parent, String toolId) {
    return find(parent, JComponent.class, c -> toolId.equals(c.getClientProperty("ao.toolId")))
        .orElseThrow();
  }
}
