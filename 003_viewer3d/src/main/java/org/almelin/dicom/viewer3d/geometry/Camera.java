package org.almelin.dicom.viewer3d.geometry;

import java.awt.Component;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector2d;
import org.joml.Vector3d;

/**
 * The perspective camera of one 3D view. The world is the volume's texture space mapped to
 * {@code (2t-1)·texelSize}; {@code rotation} turns world offsets from the pivot into view space,
 * where the camera looks down -z. The pivot sits {@code distance - depthOffset} in front of the
 * eye and is moved sideways by the pan, in units of the view half-height at its depth.
 *
 * <p>Getters return copies and setters copy their arguments. Every change repaints the view.
 */
public final class Camera {

  /** Vertical field of view, in radians. */
  public static final double FIELD_OF_VIEW = Math.toRadians(30);
  static final double MIN_ZOOM = 1.0 / 6.0;
  static final double MAX_ZOOM = 6.0;

  private final Component view;
  private final Vector3d position = new Vector3d(0, 0, CameraFraming.CAMERA_DISTANCE_AT_ZOOM_ONE);
  private final Quaterniond rotation = CameraView.FRONT.rotation();
  private final Vector3d pivot = new Vector3d();
  private final Vector2d pan = new Vector2d();
  private double depthOffset;
  private double zoom = 1.0;
  private boolean adjusting;
  private final Matrix4d viewMatrix = new Matrix4d();

  public Camera(Component view) {
    this.view = view;
    updateCameraTransform();
  }

  /** Back to the anterior view of the whole volume at zoom 1. */
  public void reset() {
    rotation.set(CameraView.FRONT.rotation());
    pivot.zero();
    pan.zero();
    depthOffset = 0;
    zoom = 1.0;
    changed();
  }

  /** Pans by a fraction of the view half-height; +x right, +y up. */
  public void pan(double dx, double dy) {
    pan.add(dx, dy);
    changed();
  }

  /** Turns about the view axis; positive is counter-clockwise on screen. */
  public void roll(double radians) {
    rotateAboutView(new Vector3d(0, 0, 1), radians);
  }

  /** Turns about an axis given in view space, around the pivot. */
  public void rotateAboutView(Vector3d viewAxis, double radians) {
    rotation.set(CameraFraming.rotateAboutViewAxis(rotation, viewAxis, radians));
    changed();
  }

  public double getZoomFactor() {
    return zoom;
  }

  /** Sets the zoom, clamped to [1/6, 6]. */
  public void setZoomFactor(double zoomFactor) {
    zoom = Math.clamp(zoomFactor, MIN_ZOOM, MAX_ZOOM);
    changed();
  }

  public void clearPan() {
    pan.zero();
    changed();
  }

  /** The eye offset from the pivot at zoom 1, in view space. */
  public Vector3d getPosition() {
    return new Vector3d(position);
  }

  /** The world-to-view rotation. */
  public Quaterniond getRotation() {
    return new Quaterniond(rotation);
  }

  public Vector3d getPivot() {
    return new Vector3d(pivot);
  }

  public Vector2d getPan() {
    return new Vector2d(pan);
  }

  public double getDepthOffset() {
    return depthOffset;
  }

  /** Moves the rotation pivot (world) without moving the picture: the pan is rebased. */
  public void setPivot(Vector3d newPivot) {
    Vector3d delta = new Vector3d(newPivot).sub(pivot);
    CameraFraming.PivotRebase rebase = CameraFraming.rebasePivot(
        rotation, delta, pan, distance(), depthOffset, FIELD_OF_VIEW);
    pivot.set(newPivot);
    pan.set(rebase.pan());
    depthOffset = rebase.depthOffset();
    changed();
  }

  public void setPan(Vector2d newPan, double newDepthOffset) {
    pan.set(newPan);
    depthOffset = newDepthOffset;
    changed();
  }

  public void set(Vector3d newPosition, Quaterniond newRotation, double zoomFactor) {
    set(newPosition, newRotation, zoomFactor, true);
  }

  /**
   * Sets the pose.
   *
   * @param update whether to recompute and repaint now; otherwise {@link #updateCameraTransform()}
   *     follows
   */
  public void set(Vector3d newPosition, Quaterniond newRotation, double zoomFactor, boolean update) {
    position.set(newPosition);
    rotation.set(newRotation).normalize();
    zoom = Math.clamp(zoomFactor, MIN_ZOOM, MAX_ZOOM);
    if (update) {
      changed();
    }
  }

  /** Recomputes the view and projection matrices and repaints. */
  public void updateCameraTransform() {
    changed();
  }

  public boolean isAdjusting() {
    return adjusting;
  }

  /** Interactive (cheaper) rendering while true. */
  public void setAdjusting(boolean adjusting) {
    if (this.adjusting != adjusting) {
      this.adjusting = adjusting;
      view.repaint();
    }
  }

  /** The eye-to-pivot distance: {@link CameraFraming#CAMERA_DISTANCE_AT_ZOOM_ONE} / zoom. */
  public double distance() {
    return position.length() / zoom;
  }

  public Matrix4d getViewMatrix() {
    return new Matrix4d(viewMatrix);
  }

  /** The perspective projection for the view's current aspect ratio. */
  public Matrix4d getProjectionMatrix() {
    double aspect = view.getHeight() > 0 ? (double) view.getWidth() / view.getHeight() : 1.0;
    double far = distance() + Math.abs(depthOffset) + 4.0;
    return new Matrix4d().setPerspective(FIELD_OF_VIEW, aspect, far / 1000, far);
  }

  /** {@code projection · view}: world to clip space. */
  public Matrix4d getViewProjection() {
    return getProjectionMatrix().mul(viewMatrix);
  }

  private void changed() {
    double depth = -distance() + depthOffset;
    double halfHeight = CameraFraming.viewHalfHeight(Math.abs(depth), FIELD_OF_VIEW);
    viewMatrix.translation(pan.x * halfHeight, pan.y * halfHeight, depth)
        .rotate(rotation)
        .translate(-pivot.x, -pivot.y, -pivot.z);
    view.repaint();
  }
}
