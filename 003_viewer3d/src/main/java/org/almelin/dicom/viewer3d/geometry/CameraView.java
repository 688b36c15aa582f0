package org.almelin.dicom.viewer3d.geometry;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The six canonical orientations of the 3D camera. World axes are the texture axes: x along the
 * image rows (towards the patient's left for axial images), y down the columns (posterior) and z
 * along the slice normal (superior), as the volume texture orders its slices.
 */
public enum CameraView {
  /** Anterior: the patient's left on the right of the screen, superior up. */
  FRONT(new Vector3d(1, 0, 0), new Vector3d(0, 0, 1)),
  /** Posterior. */
  BACK(new Vector3d(-1, 0, 0), new Vector3d(0, 0, 1)),
  /** From the patient's left: anterior on the left of the screen. */
  LEFT(new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)),
  /** From the patient's right. */
  RIGHT(new Vector3d(0, -1, 0), new Vector3d(0, 0, 1)),
  /** From above the head, anterior up. */
  TOP(new Vector3d(-1, 0, 0), new Vector3d(0, -1, 0)),
  /** From below the feet, anterior up: the usual axial display. */
  BOTTOM(new Vector3d(1, 0, 0), new Vector3d(0, -1, 0));

  private final Quaterniond rotation;

  /** The world directions shown towards the screen's right and top. */
  CameraView(Vector3d right, Vector3d up) {
    // The rows of a world-to-view rotation are the view axes in world coordinates; view z points
    // from the scene towards the viewer.
    Vector3d toViewer = new Vector3d(right).cross(up);
    Matrix3d m = new Matrix3d().setRow(0, right).setRow(1, up).setRow(2, toViewer);
    rotation = m.getNormalizedRotation(new Quaterniond());
  }

  /** The world-to-view rotation of this orientation, as a new quaternion. */
  public Quaterniond rotation() {
    return new Quaterniond(rotation);
  }
}
