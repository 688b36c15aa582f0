package org.almelin.dicom.viewer2d.video;

/** Stand-in for the viewer host's frame planning of a rotation video. */
public final class FrameSequence {

  private FrameSequence() {}

  /** The angle of each frame in degrees, evenly spread over {@code degrees}, the first at 0. */
  public static double[] rotationAngles(double degrees, int frames) {
    double[] angles = new double[Math.max(0, frames)];
    for (int i = 0; i < angles.length; i++) {
      angles[i] = degrees * i / angles.length;
    }
    return angles;
  }
}
