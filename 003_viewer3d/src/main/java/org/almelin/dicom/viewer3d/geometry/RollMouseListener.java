package org.almelin.dicom.viewer3d.geometry;

import java.awt.event.MouseEvent;

import org.joml.Quaterniond;
import org.almelin.dicom.viewer3d.ActionVol;
import org.almelin.dicom.viewer3d.EventManager;
import org.almelin.dicom.viewer3d.vr.View3d;

/**
 * Rolls the camera about its view axis — the {@link ActionVol#ROLL} drag — following the pointer's
 * angle around the view centre.
 */
public class RollMouseListener extends MouseToolListener {

  /** Angle of the last press/drag sample about the view centre, for incremental rolling. */
  private double lastAngle;

  public RollMouseListener() {
    super(ActionVol.ROLL);
  }

  /** The angle of the pointer around the view centre, in screen space (y down, hence flipped). */
  private static double angleAt(View3d view, MouseEvent e) {
    double cx = view.getWidth() / 2.0;
    double cy = view.getHeight() / 2.0;
    // The y difference is flipped because screen y grows downward: a pointer straight above the
    // centre gives +π/2, and angles grow counter-clockwise.
    return Math.atan2(cy - e.getY(), e.getX() - cx);
  }

  @Override
  public void mousePressed(MouseEvent e) {
    View3d view = targetOf(e);
    if (view != null) {
      view.getCamera().setAdjusting(true);
      lastAngle = angleAt(view, e);
    }
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    View3d view = targetOf(e);
    if (view == null) {
      return;
    }
    double angle = angleAt(view, e);
    double delta = angle - lastAngle;
    // Fold a step that wrapped ±π into the short way round, so crossing the ±180° seam rolls a few
    // degrees instead of a whole turn.
    if (delta > Math.PI) {
      // Example: going from -3.1 to 3.1 gives a raw delta of 6.2, which folds to about -0.083.
      delta -= 2 * Math.PI;
    } else if (delta < -Math.PI) {
      delta += 2 * Math.PI;
    }
    lastAngle = angle;
    // The camera is marked as adjusting during the drag and cleared only on release.
    view.getCamera().setAdjusting(true);
    view.getCamera().roll(delta);
    // Keep synchronized volume views tracking the roll live.
    EventManager.getInstance().fireRotationSync(view, new Quaterniond(view.getCamera().getRotation()),
        true);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    View3d view = releaseTargetOf(e);
    if (view != null) {
      view.getCamera().setAdjusting(false);
      // The final sync is sent with adjusting false, after the camera has left adjusting mode.
      EventManager.getInstance().fireRotationSync(view, new Quaterniond(view.getCamera().getRotation()),
          false);
      view.repaint(); // render the settled roll
    }
  }
}
