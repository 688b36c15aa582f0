package org.almelin.dicom.viewer3d.vr;

import org.joml.Quaterniond;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.dicom.viewer3d.ActionVol;
import org.almelin.dicom.viewer3d.geometry.Camera;

/**
 * A view's camera pose, look and crop. Applying one puts the view back as it was; the rendering
 * layer is set directly, with repaint disabled while the look is written.
 */
public record ViewSnapshot(
    Quaterniond rotation,
    Vector3d position,
    Vector3d pivot,
    Vector2d pan,
    double depthOffset,
    double zoom,
    Preset preset,
    int windowWidth,
    int windowCenter,
    boolean shading,
    double opacity,
    boolean cropEnabled,
    CropBox cropBox) {

  /**
   * Rotation and position are copied here; the other values are stored as the getters return them.
   */
  public static ViewSnapshot of(View3d view) {
    Camera c = view.getCamera();
    RenderingLayer<?> layer = view.getRenderingLayer();
    return new ViewSnapshot(new Quaterniond(c.getRotation()), new Vector3d(c.getPosition()), c.getPivot(),
        c.getPan(), c.getDepthOffset(), c.getZoomFactor(),
        view.getVolumePreset(), layer.getWindowWidth(), layer.getWindowCenter(),
        layer.isShading(), layer.getOpacity(),
        view.isCropEnabled(), view.getCropBox());
  }

  /** The same viewport at another orientation — nothing else moves. */
  public ViewSnapshot withRotation(Quaterniond newRotation) {
    // Copied, so later changes to the caller's quaternion do not reach this snapshot.
    return new ViewSnapshot(new Quaterniond(newRotation), position, pivot, pan, depthOffset, zoom,
        preset, windowWidth, windowCenter, shading, opacity,
        cropEnabled, cropBox);
  }

  /** The camera alone — no layer write. */
  public void applyCameraTo(View3d view) {
    Camera c = view.getCamera();
    c.setPivot(pivot);
    c.setPan(pan, depthOffset);
    c.set(position, rotation, zoom, false);
    view.getEventManager().getAction(ActionW.ZOOM)
        .ifPresent(action -> action.setRealValue(zoom, false));
    // Recomputed last, after pivot, pan, pose and zoom are all set.
    c.updateCameraTransform();
  }

  /** Put this viewport back: look, crop and camera. */
  public void applyTo(View3d view) {
    RenderingLayer<?> layer = view.getRenderingLayer();
    // Repaint is off while the look is written, so no frame is drawn with a half-written look. It
    // is back on before the crop and camera are set.
    layer.setEnableRepaint(false);
    // The preset goes first, and only when it differs, so the window, shading and opacity written
    // next override whatever it set.
    if (view.getVolumePreset() != preset) {
      view.setVolumePreset(preset);
    }
    // Then the captured look on top of it.
    layer.setWindowWidth(windowWidth);
    layer.setWindowCenter(windowCenter);
    layer.setShading(shading);
    layer.setOpacity(opacity);
    layer.setEnableRepaint(true);
    // Keeps the shading toggle in step without firing its action a second time.
    view.getEventManager().getAction(ActionVol.VOL_SHADING)
        .ifPresent(action -> action.setSelectedWithoutTriggerAction(shading));
    view.setCropBox(cropEnabled, cropBox, false);
    Camera c = view.getCamera();
    c.setPivot(pivot);
    c.setPan(pan, depthOffset);
    c.set(position, rotation, zoom, false);
    view.getEventManager().getAction(ActionW.ZOOM)
        .ifPresent(action -> action.setRealValue(zoom, false));
    c.updateCameraTransform();
  }
}
