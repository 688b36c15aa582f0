/*
 * Checks CameraFraming.fitZoom against closed-form zoom values and its clamps. It also checks that
 * Camera.setPivot leaves projected points where they were, and that rotateAboutViewAxis turns
 * about the view's own axes.
 */
package org.almelin.dicom.viewer3d.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JPanel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector4d;
import org.junit.jupiter.api.Test;

/** Fit zoom, pivot rebasing and view-axis turns, as the camera uses them. */
class CameraFramingTest {

  /**
   * A 30 degree field of view, shared by the fit tests.
   */
  private static final double FOV = Math.toRadians(30);

  @Test
  void fitZoomFramesTheBoxWithinItsLimits() {
    // A cube of side 2 centred on the origin, so each half-extent is 1.
    Vector3d min = new Vector3d(-1);
    Vector3d max = new Vector3d(1);
    double tan = Math.tan(FOV / 2);
    // Height-bound: half-height 1 with the margin, the near face 1 closer.
    double tall = CameraFraming.CAMERA_DISTANCE_AT_ZOOM_ONE / (CameraFraming.FIT_MARGIN / tan + 1);
    assertEquals(tall, CameraFraming.fitZoom(min, max, new Quaterniond(), FOV, 1.0), 1e-9);
    assertEquals(tall, CameraFraming.fitZoom(min, max, new Quaterniond(), FOV, 2.0), 1e-9);
    // Width-bound when the view is narrow.
    double narrow = CameraFraming.CAMERA_DISTANCE_AT_ZOOM_ONE / (CameraFraming.FIT_MARGIN / (tan * 0.5) + 1);
    assertEquals(narrow, CameraFraming.fitZoom(min, max, new Quaterniond(), FOV, 0.5), 1e-9);
    // A box of zero size hits the upper clamp of 6. A box 200 wide hits the lower clamp of 1/6.
    assertEquals(6.0, CameraFraming.fitZoom(min, min, new Quaterniond(), FOV, 1.0));
    assertEquals(1.0 / 6.0, CameraFraming.fitZoom(new Vector3d(-100), new Vector3d(100), new Quaterniond(), FOV, 1.0));
  }

  @Test
  void movingThePivotKeepsThePicture() {
    JPanel panel = new JPanel();
    panel.setSize(400, 300);
    Camera camera = new Camera(panel);
    // Rotation, pan and zoom are set first, so the pivot change is tested against a camera that is
    // neither centred nor unrotated.
    camera.rotateAboutView(new Vector3d(0, 1, 0), 0.7);
    camera.pan(0.2, -0.1);
    camera.setZoomFactor(1.7);
    Vector4d point = new Vector4d(0.3, -0.4, 0.5, 1);
    Vector4d before = camera.getViewProjection().transform(new Vector4d(point));
    camera.setPivot(new Vector3d(0.2, 0.1, -0.3));
    Vector4d after = camera.getViewProjection().transform(new Vector4d(point));
    // Dividing by w turns clip coordinates into screen position. That position must not move when
    // the pivot does.
    assertEquals(before.x / before.w, after.x / after.w, 1e-9);
    assertEquals(before.y / before.w, after.y / after.w, 1e-9);
  }

  @Test
  void turnsApplyAboutTheViewAxes() {
    Quaterniond start = new Quaterniond().rotateX(0.5);
    Quaterniond rolled = CameraFraming.rotateAboutViewAxis(start, new Vector3d(0, 0, 1), Math.PI / 2);
    // Whatever the world saw as view x is now seen as view y: a counter-clockwise quarter turn.
    Vector3d worldX = start.transformInverse(new Vector3d(1, 0, 0));
    Vector3d seen = rolled.transform(worldX);
    assertEquals(0, seen.x, 1e-9);
    assertEquals(1, seen.y, 1e-9);
    // The turn must keep the quaternion at unit length.
    assertEquals(1, rolled.lengthSquared(), 1e-12);
  }
}
