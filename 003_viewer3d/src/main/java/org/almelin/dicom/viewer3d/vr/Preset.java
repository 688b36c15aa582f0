package org.almelin.dicom.viewer3d.vr;

/**
 * The built-in volume-rendering presets. Each is an RGBA colour map of {@value #LUT_SIZE} entries,
 * interpolated in code between a few control points, laid linearly over a default window (in HU).
 * The constants are the only instances, so presets compare by reference.
 */
public enum Preset {
  /** Bone alone: soft tissue is transparent. */
  CT_BONE("CT Bone", 1200, 600, new int[][] {
      // entry, red, green, blue, alpha
      {0, 0, 0, 0, 0}, {45, 150, 60, 40, 0}, {75, 220, 180, 140, 120}, {130, 250, 240, 220, 230},
      {255, 255, 255, 255, 255}}),
  /** Soft tissue faintly, bone and contrast solid. */
  CT_SOFT_TISSUE("CT Soft tissue", 800, 100, new int[][] {
      {0, 0, 0, 0, 0}, {70, 120, 40, 30, 0}, {100, 190, 80, 60, 12}, {130, 230, 130, 110, 25},
      {190, 255, 240, 220, 200}, {255, 255, 255, 255, 255}}),
  /** The skin surface. */
  CT_SKIN("CT Skin", 600, -300, new int[][] {
      {0, 0, 0, 0, 0}, {90, 180, 120, 90, 0}, {140, 230, 180, 150, 200}, {255, 255, 220, 200, 255}});

  /** Entries of each colour map. */
  public static final int LUT_SIZE = 256;

  private final String title;
  private final int windowWidth;
  private final int windowCenter;
  private final byte[] lut = new byte[LUT_SIZE * 4];

  Preset(String title, int windowWidth, int windowCenter, int[][] points) {
    this.title = title;
    this.windowWidth = windowWidth;
    this.windowCenter = windowCenter;
    for (int p = 1; p < points.length; p++) {
      int[] a = points[p - 1];
      int[] b = points[p];
      for (int i = a[0]; i <= b[0]; i++) {
        double f = (i - a[0]) / (double) (b[0] - a[0]);
        for (int c = 0; c < 4; c++) {
          lut[i * 4 + c] = (byte) Math.round(a[c + 1] + f * (b[c + 1] - a[c + 1]));
        }
      }
    }
  }

  /** The colour map, 4 bytes per entry, alpha last; a copy. */
  public byte[] lutRgba() {
    return lut.clone();
  }

  /** The default window width, in HU. */
  public int windowWidth() {
    return windowWidth;
  }

  /** The default window centre, in HU. */
  public int windowCenter() {
    return windowCenter;
  }

  /** How the window is laid over the colour map, one of the {@link TransferFunction} shapes. */
  public int lutShape() {
    return TransferFunction.LINEAR;
  }

  /** The name shown in the preset choice. */
  @Override
  public String toString() {
    return title;
  }
}
