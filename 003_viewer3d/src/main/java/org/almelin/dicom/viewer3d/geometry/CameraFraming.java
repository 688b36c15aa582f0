package org.almelin.dicom.viewer3d.geometry;

import org.joml.Quaterniond;
import org.joml.Vector2d;
import org.joml.Vector3d;

/**
 * Pure camera-framing math for the 3D view: fit zoom, pivot rebasing and view-axis roll.
 */
public final class CameraFraming {

  /** Camera distance relative to a unit-zoom frustum. */
  public static final double CAMERA_DISTANCE_AT_ZOOM_ONE = 4.5;

  /** Fit-zoom safety margin: ~8% of air around the volume. */
  public static final double FIT_MARGIN = 1.08;

  private CameraFraming() {}

  /** {@code |tan(fov/2)|} for the framing maths. */
  public static double tanHalfFov(double fov) {
    return Math.abs(Math.tan(fov / 2));
  }

  /**
   * The zoom that fits {@code [min, max]} in a view rotated by {@code rotation}: the box corners
   * are taken relative to its centre, rotated, and the camera distance needed to keep each inside
   * the horizontal and vertical field of view ({@link #FIT_MARGIN} included) is found.
   *
   * @param fieldOfView the field of view (see {@link #tanHalfFov})
   * @param aspect viewport width/height
   * @return the zoom, clamped to {@code [1/6, 6]}
   */
  public static double fitZoom(
      Vector3d min, Vector3d max, Quaterniond rotation, double fieldOfView, double aspect) {
    Vector3d centre = new Vector3d(min).add(max).mul(0.5);
    double tanHalf = tanHalfFov(fieldOfView);
    double needed = 0.0; // the camera distance needed to frame every corner
    Vector3d corner = new Vector3d();
    // The three low bits of i pick min or max per axis: i = 5 (binary 101) is (max.x, min.y,
    // max.z).
    for (int i = 0; i < 8; i++) {
      corner.set((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z)
          .sub(centre);
      rotation.transform(corner);
      double halfWidth = Math.abs(corner.x) * FIT_MARGIN;
      double halfHeight = Math.abs(corner.y) * FIT_MARGIN;
      // Horizontal fit divides by tanHalf times aspect, because the horizontal half-angle is wider
      // by the aspect ratio. The corner's rotated z is added to the distance it needs.
      needed = Math.max(needed, halfWidth / (tanHalf * aspect) + corner.z);
      needed = Math.max(needed, halfHeight / tanHalf + corner.z);
    }
    // A degenerate box, such as min equal to max, needs no distance. It gets the maximum zoom
    // instead of a division by zero.
    if (needed <= 0.0) {
      return Camera.MAX_ZOOM;
    }
    // Example: needed 2.25 gives zoom 4.5 / 2.25 = 2. Needed 45 gives 0.1, which is clamped up to
    // 1/6.
    return Math.clamp(CAMERA_DISTANCE_AT_ZOOM_ONE / needed, Camera.MIN_ZOOM, Camera.MAX_ZOOM);
  }

  /**
   * The perspective pan and depth offset that keep the scene looking the same when the rotation
   * pivot moves by {@code pivotDelta}: the rotated delta is added to the pan, rescaled by the view
   * half-heights at the old and new depth, and its z component shifts the depth offset.
   *
   * @return the rebased pan, plus the new depth offset
   */
  public static PivotRebase rebasePivot(Quaterniond rotation, Vector3d pivotDelta, Vector2d pan,
      double cameraDistance, double depthOffset, double fieldOfView) {
    Vector3d rotated = rotation.transform(new Vector3d(pivotDelta));
    // With the camera at -cameraDistance, the depth is negative in front of it; only its magnitude
    // sets the view size.
    double rz = -cameraDistance + depthOffset; // old effective rotation depth (view-space z)
    double nz = rz + rotated.z;                // new effective rotation depth
    // View half-height at each depth: perspective scales with |z|.
    double hhOld = viewHalfHeight(Math.abs(rz), fieldOfView);
    double hhNew = viewHalfHeight(Math.abs(nz), fieldOfView);
    // A zero half-height, for example a new depth of 0, would divide by zero. The pan is then kept
    // unscaled and only the depth offset moves.
    if (hhNew <= 0.0) {
      return new PivotRebase(new Vector2d(pan), depthOffset + rotated.z);
    }
    return new PivotRebase(
        new Vector2d((pan.x * hhOld + rotated.x) / hhNew, (pan.y * hhOld + rotated.y) / hhNew),
        depthOffset + rotated.z);
  }

  /**
   * The pan rebase for the orthographic camera: the rotated pivot move is added to the pan in
   * half-height units, and its z component shifts the depth offset.
   *
   * @param halfHeight the ortho frustum half-height at the current zoom
   * @return the rebased pan in half-height units, plus the new depth offset
   */
  public static PivotRebase rebasePivotOrthographic(Quaterniond rotation, Vector3d pivotDelta,
      Vector2d pan, double halfHeight, double depthOffset) {
    Vector3d rotated = rotation.transform(new Vector3d(pivotDelta));
    return new PivotRebase(
        new Vector2d(pan.x + rotated.x / halfHeight, pan.y + rotated.y / halfHeight), depthOffset + rotated.z);
  }

  /** The vertical half-extent of the perspective frustum at {@code cameraDistance}. */
  public static double viewHalfHeight(double cameraDistance, double fieldOfView) {
    return cameraDistance * tanHalfFov(fieldOfView);
  }

  /** Result of a pivot rebase: the rebased pan and the shifted depth offset. */
  public record PivotRebase(Vector2d pan, double depthOffset) {
  }

  /** Rolls the rotation about the given view axis by {@code radians}; returns a new quaternion. */
  public static Quaterniond rotateAboutViewAxis(Quaterniond rotation, Vector3d viewAxis,
      double radians) {
    Quaterniond turn = new Quaterniond().rotateAxis(radians, viewAxis.x, viewAxis.y, viewAxis.z);
    // The turn is multiplied on the left, so it applies after the existing rotation, about the
    // axis in view space. Normalizing keeps repeated rolls from drifting off unit length.
    return turn.mul(rotation, new Quaterniond()).normalize();
  }
}
