/*
 * Turns key presses on a 3D view into camera moves, tool switches, lasso cuts, edit undo, snapshot
 * and export calls. handle reads the modifier state once and claims two Ctrl+Alt chords itself. It
 * sends other Ctrl chords to handleControl, drops any remaining Alt combination, and gives bare or
 * Shift keys to handlePlain. Camera changes go through the view's camera, while tool, reset and
 * shading changes go through the EventManager singleton. helpHtml builds the help table by hand,
 * so it must be updated whenever a binding changes.
 */
package org.almelin.dicom.viewer3d;

import java.awt.event.KeyEvent;
import java.util.Optional;

import org.joml.Vector3d;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.Feature;
import org.almelin.core.ui.editor.SeriesViewerEvent;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer2d.ResetTools;
import org.almelin.dicom.viewer3d.geometry.CameraView;
import org.almelin.dicom.viewer3d.vr.LassoCut;
import org.almelin.dicom.viewer3d.vr.View3d;
import org.almelin.dicom.viewer3d.vr.View3dSnapshot;
import org.almelin.dicom.viewer3d.vr.View3dVideoExport;

/**
 * The keyboard map of the 3D viewer.
 *
 * <p>Bare keys: digits for the standard views, tool letters, arrows to rotate, {@code < >} for
 * roll, {@code [ ]} for snapshot cycling. Ctrl-chords pan, zoom, reset, toggle shading and export
 * pictures. Esc is contextual (lasso, then pending measurement); Alt keys are not handled here.
 */
public final class Shortcuts3d {

  /**
   * Degrees per arrow or roll press, converted to radians before reaching the camera: 5 degrees is
   * about 0.0873 rad.
   */
  private static final double ARROW_STEP_DEGREES = 5.0;
  /**
   * Pan offset per Ctrl+arrow press; the callers pick the sign for each direction.
   */
  private static final double PAN_STEP = 0.05;
  /**
   * Zoom is multiplicative: Ctrl+plus multiplies by 1.1 and Ctrl+minus divides by it, so 2.0 goes
   * to 2.2 and back to 2.0 (up to rounding).
   */
  private static final double ZOOM_STEP = 1.1;

  private Shortcuts3d() {}

  /**
   * Dispatches a key to the view it was pressed on. Returns true when the key was handled.
   * Ctrl+Alt+0 is claimed ahead of the Ctrl-chord dispatch: Alt distinguishes "Restore volume"
   * from fitting the view.
   */
  public static boolean handle(View3d view, KeyEvent e) {
    int key = e.getKeyCode();
    int mods = e.getModifiersEx();
    // Meta counts as Ctrl, so Command chords on macOS reach the same bindings.
    boolean ctrl = (mods & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK)) != 0;
    boolean alt = (mods & KeyEvent.ALT_DOWN_MASK) != 0;
    boolean shift = (mods & KeyEvent.SHIFT_DOWN_MASK) != 0;
    EventManager manager = EventManager.getInstance();

    // These two Ctrl+Alt chords are tested before the Alt rejection below; any other Ctrl+Alt key
    // falls through to it and is refused.
    if (ctrl && alt && !shift && key == KeyEvent.VK_0) {
      view.restoreVolume();
      return true;
    }
    if (ctrl && alt && shift && key == KeyEvent.VK_Z) {
      view.clearCutHistory();
      return true;
    }
    if (ctrl && !alt) {
      return handleControl(view, e, key, shift, manager);
    }
    // Alt alone, or an unclaimed Ctrl+Alt chord, returns false so the caller can use the key
    // elsewhere.
    if (alt) {
      return false;
    }
    return handlePlain(view, key, shift, manager);
  }

  /**
   * Handles Ctrl chords, with Shift only changing Z; the event is consumed only when a key
   * matches, and unknown keys return false untouched.
   */
  private static boolean handleControl(View3d view, KeyEvent e, int key, boolean shift, EventManager manager) {
    switch (key) {
      case KeyEvent.VK_Z:
        // Ctrl+Shift+Z and Ctrl+Y both redo.
        if (shift) {
          view.redoEdit();
        } else {
          view.undoEdit();
        }
        break;
      case KeyEvent.VK_Y:
        view.redoEdit();
        break;
      case KeyEvent.VK_R:
        // Full reset
        manager.reset(ResetTools.ALL);
        break;
      case KeyEvent.VK_UP:
        view.getCamera().pan(0.0, PAN_STEP);
        break;
      case KeyEvent.VK_DOWN:
        view.getCamera().pan(0.0, -PAN_STEP);
        break;
      case KeyEvent.VK_LEFT:
        view.getCamera().pan(-PAN_STEP, 0.0);
        break;
      case KeyEvent.VK_RIGHT:
        view.getCamera().pan(PAN_STEP, 0.0);
        break;
      case KeyEvent.VK_EQUALS:
      case KeyEvent.VK_PLUS:
      case KeyEvent.VK_ADD:
        zoomBy(view, ZOOM_STEP);
        break;
      case KeyEvent.VK_MINUS:
      case KeyEvent.VK_SUBTRACT:
        zoomBy(view, 1.0 / ZOOM_STEP);
        break;
      // Ctrl+0 fits the view; plain 0 resets window/level in handlePlain, and Ctrl+Alt+0 was
      // already taken by handle.
      case KeyEvent.VK_0:
      case KeyEvent.VK_NUMPAD0:
        view.fitToVisible();
        break;
      // Flips the shading action if the manager has one; if it is absent the key is still reported
      // as handled and consumed.
      case KeyEvent.VK_S:
        manager.getAction(ActionVol.VOL_SHADING)
          .ifPresent(a -> a.setSelected(!a.isSelected()));
        break;
      case KeyEvent.VK_C:
        View3dSnapshot.copyToClipboard(view);
        break;
      case KeyEvent.VK_E:
        View3dSnapshot.saveJpeg(view);
        break;
      case KeyEvent.VK_F2:
        View3dVideoExport.export(view);
        break;
      default:
        return false;
    }
    e.consume();
    return true;
  }

  /**
   * Handles bare keys; unlike handleControl it never consumes the event, and it only reports
   * handling through its return value.
   */
  private static boolean handlePlain(View3d view, int key, boolean shift, EventManager manager) {
    switch (key) {
      case KeyEvent.VK_ESCAPE:
        // An open lasso is discarded first; the pending measurement is cancelled only when no
        // lasso was active, so one press never does both.
        if (!view.getLasso().isEmpty()) {
          view.lassoClear();
        } else if (!view.cancelPendingMeasure()) {
          return false;
        }
        break;
      case KeyEvent.VK_ENTER:
      case KeyEvent.VK_DELETE:
      case KeyEvent.VK_BACK_SPACE:
        // Cutting needs a closed lasso: Enter cuts the OUTSIDE side, while Delete and Backspace
        // cut the INSIDE side.
        if (!view.getLasso().isClosed()) {
          return false; // nothing to cut
        }
        view.cutLasso(key == KeyEvent.VK_ENTER
          ? LassoCut.Side.OUTSIDE : LassoCut.Side.INSIDE);
        break;
      case KeyEvent.VK_UP:
        // Up/Down rotate about the view's x axis and Left/Right about its y axis; Up and Left use
        // the negative angle.
        rotate(view, new Vector3d(1, 0, 0), -ARROW_STEP_DEGREES);
        break;
      case KeyEvent.VK_DOWN:
        rotate(view, new Vector3d(1, 0, 0), ARROW_STEP_DEGREES);
        break;
      case KeyEvent.VK_LEFT:
        rotate(view, new Vector3d(0, 1, 0), -ARROW_STEP_DEGREES);
        break;
      case KeyEvent.VK_RIGHT:
        rotate(view, new Vector3d(0, 1, 0), ARROW_STEP_DEGREES);
        break;
      case KeyEvent.VK_COMMA:
      case KeyEvent.VK_LESS:
        // Comma or < rolls by a positive angle, period or > by a negative one.
        view.getCamera().roll(Math.toRadians(ARROW_STEP_DEGREES));
        break;
      case KeyEvent.VK_PERIOD:
      case KeyEvent.VK_GREATER:
        view.getCamera().roll(-Math.toRadians(ARROW_STEP_DEGREES));
        break;
      case KeyEvent.VK_OPEN_BRACKET:
        // Steps one snapshot backward or forward.
        view.showSnapshot(-1);
        break;
      case KeyEvent.VK_CLOSE_BRACKET:
        view.showSnapshot(1);
        break;
      case KeyEvent.VK_S:
        // Plain S = the scalpel cutting tool; Ctrl+S is shading.
        tool(manager, ActionVol.SCALPEL);
        break;
      case KeyEvent.VK_L:
        tool(manager, ActionVol.LENGTH);
        break;
      case KeyEvent.VK_T:
        tool(manager, ActionVol.ROLL);
        break;
      case KeyEvent.VK_M:
        tool(manager, ActionW.PAN);
        break;
      case KeyEvent.VK_Y:
        tool(manager, ActionVol.ARROW);
        break;
      case KeyEvent.VK_0:
      case KeyEvent.VK_NUMPAD0:
        manager.reset(ResetTools.WL);
        break;
      case KeyEvent.VK_K:
        view.takeSnapshot();
        break;
      case KeyEvent.VK_F2:
        view.toggleMovie();
        break;
      case KeyEvent.VK_F12:
        manager.fireSeriesViewerListeners(new SeriesViewerEvent(
          manager.getSelectedView2dContainer(), null, null, SeriesViewerEvent.EVENT.TOGGLE_INFO));
        break;
      case KeyEvent.VK_F: // maximize the selected pane
        // Shift+F is refused so it stays free for other handlers.
        if (shift) {
          return false;
        }
        ImageViewerPlugin<DicomImageElement> container = manager.getSelectedView2dContainer();
        if (container != null) {
          container.maximizedSelectedImagePane(container.getSelectedViewCanvas(), null);
        }
        break;
      default:
        // Digits 1 to 6 on the main row or the numpad pick a standard view, for example VK_3 gives
        // digit 3 and the LEFT view; Shift or any other key returns false.
        Optional<StandardView> standard = shift ? Optional.empty() : StandardView.ofKey(key);
        if (standard.isEmpty()) {
          return false;
        }
        preset(view, standard.get().cameraView());
        break;
    }
    return true;
  }

  /** Arrow stepping rotates the camera about one of its own view-space axes. */
  private static void rotate(View3d view, Vector3d viewAxis, double degrees) {
    view.getCamera().rotateAboutView(viewAxis, Math.toRadians(degrees));
  }

  private static void zoomBy(View3d view, double factor) {
    // Reads the factor back from the camera rather than reusing the product, so the zoom action
    // shows the value the camera actually holds.
    view.getCamera().setZoomFactor(view.getCamera().getZoomFactor() * factor);
    EventManager.getInstance().getAction(ActionW.ZOOM)
      .ifPresent(a -> a.setRealValue(view.getCamera().getZoomFactor(), false));
  }

  /** Snaps to a canonical view: orientation reset, no pan carried over, zoom untouched. */
  public static void preset(View3d view, CameraView cameraView) {
    // Pan is cleared before the new rotation is set; position and zoom are passed through
    // unchanged.
    view.getCamera().clearPan();
    view.getCamera().set(view.getCamera().getPosition(), cameraView.rotation(),
      view.getCamera().getZoomFactor());
  }

  /** Switches the left mouse button to the given tool. */
  public static void tool(EventManager manager, Feature<?> action) {
    // Switches the left mouse action by the feature's command string.
    manager.changeLeftMouseAction(action.cmd());
  }

  /** The key reference, for the viewer's help dialog. */
  public static String helpHtml() {
    // The first column is a literal key label and the second a localized description; rows appear
    // in array order.
    String[][] rows = {
      {"1 2 3 4 5 6", Messages.getString("help.views")},
      {"R T M Z W", Messages.getString("help.tools")},
      {"S", Messages.getString("help.scalpel")},
      {"L / Y", Messages.getString("help.measure")},
      {"Del / Enter", Messages.getString("help.cut")},
      {"Ctrl+Z / Ctrl+Y", Messages.getString("help.undo")},
      {"Ctrl+Alt+0", Messages.getString("help.restore")},
      {"← → ↑ ↓  < >", Messages.getString("help.rotate")},
      {"Ctrl+arrows", Messages.getString("help.pan")},
      {"Ctrl+ + / Ctrl+ -  / Ctrl+0", Messages.getString("help.zoom")},
      {"0", Messages.getString("help.window")},
      {"Ctrl+S", Messages.getString("help.shading")},
      {"Ctrl+R", Messages.getString("help.reset")},
      {"F2 / Ctrl+F2", Messages.getString("help.movie")},
      {"K  [  ]", Messages.getString("help.snapshot")},
      {"Ctrl+C / Ctrl+E", Messages.getString("help.picture")},
      {"F / F12 / F11", Messages.getString("help.screen")},
      {"Ctrl+Shift+\\", Messages.getString("help.resetView")},
      {"Alt+drag", Messages.getString("help.alt")},
    };
    StringBuilder html = new StringBuilder("<html><table cellpadding='2'>");
    for (String[] row : rows) {
      html.append("<tr><td><b>").append(row[0]).append("</b></td><td>")
        .append(row[1]).append("</td></tr>");
    }
    return html.append("</table></html>").toString();
  }
}
