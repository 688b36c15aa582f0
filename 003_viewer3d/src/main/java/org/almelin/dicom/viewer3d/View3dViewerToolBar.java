/*
 * Extends the shared viewer toolbar with the 3D mouse tools and notifies the 3D event manager
 * after each toolbar action. A static block inserts the 3D tools into the shared actionsButtons
 * list once per class load.
 */
package org.almelin.dicom.viewer3d;

import java.awt.event.ActionEvent;
import java.util.List;

import org.almelin.core.api.gui.util.Feature;
import org.almelin.core.api.service.WProperties;
import org.almelin.core.ui.editor.image.ImageViewerEventManager;
import org.almelin.core.ui.editor.image.ViewerToolBar;
import org.almelin.dicom.codec.DicomImageElement;

public class View3dViewerToolBar extends ViewerToolBar<DicomImageElement> {
  private static final List<Feature<?>> TOOLS_3D =
      List.of(ActionVol.ROLL, ActionVol.SCALPEL, ActionVol.KEEP_THIS, ActionVol.REMOVE_THIS, ActionVol.LENGTH,
          ActionVol.ARROW);
  
  static {
    // Each missing tool goes just before the current last entry, so the last entry stays last; on
    // an empty list it goes at index 0.
    synchronized (actionsButtons) {
      for (Feature<?> tool : TOOLS_3D) {
        if (!actionsButtons.contains(tool)) {
          int last = Math.max(0, actionsButtons.size() - 1);
          actionsButtons.add(last, tool);
        }
      }
    }
  }

  public View3dViewerToolBar(ImageViewerEventManager<DicomImageElement> eventManager, int activeMouse,
      WProperties props, int index) {
    super(eventManager, activeMouse, props, index, false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);
    // Only an EventManager is told about the tool change; any other manager gets the base handling
    // alone.
    if (eventManager instanceof EventManager manager) {
      manager.fireMouseToolChanged();
    }
  }
}
