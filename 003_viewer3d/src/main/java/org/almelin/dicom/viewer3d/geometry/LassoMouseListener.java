package org.almelin.dicom.viewer3d.geometry;

import java.awt.event.MouseEvent;

import org.almelin.dicom.viewer3d.ActionVol;
import org.almelin.dicom.viewer3d.vr.View3d;

/**
 * The free-hand cut tool: dragging on a {@link View3d} sketches a lasso path, and releasing closes
 * it so it can be cut. The buttons in the editing panel then commit the cut.
 *
 * <p>The path lives on the targeted {@link View3d}, so each viewer sketches, closes and cuts its
 * own.
 */
public class LassoMouseListener extends MouseToolListener {

  public LassoMouseListener() {
    super(ActionVol.SCALPEL);
  }

  @Override
  public void mousePressed(MouseEvent e) {
    View3d view = targetOf(e);
    if (view != null) {
      // Each press starts a new path on the view under the pointer.
      view.lassoStart(e.getPoint());
    }
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    View3d view = targetOf(e);
    if (view != null) {
      view.lassoExtend(e.getPoint());
    }
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    // On release, the button is no longer in the extended modifiers, so the release guard is used.
    View3d view = releaseTargetOf(e);
    if (view != null) {
      view.lassoClose();
    }
  }
}
