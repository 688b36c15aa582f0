package org.almelin.dicom.viewer3d.vr;

import java.util.Arrays;

/**
 * Maps a stored voxel value to a position in the active colour map and to an opacity.
 *
 * <p>Opacity is taken from the alpha channel of the RGBA colour map.
 */
public final class TransferFunction {
  /** Linear ramp over the window - the default. */
  public static final int LINEAR = 0;
  /** Non-normalised sigmoid centred on the window. */
  public static final int SIGMOID = 1;
  /** Sigmoid normalised to the window's output range. */
  public static final int SIGMOID_NORM = 2;
  /** Normalised logarithmic ramp. */
  public static final int LOG = 3;
  /** Normalised inverse (exponential) ramp. */
  public static final int LOG_INV = 4;

  private final float[] alpha;
  private final double windowWidth;
  private final double windowCenter;
  private final double opacityFactor;
  private final int lutShape;

  /**
   * @param lutRgba     the colour map, 4 bytes per entry, alpha as the last channel
   * @param windowWidth the displayed window width, in stored values
   * @param windowCenter the displayed window centre, in stored values
   * @param opacityFactor a multiplier applied to every opacity
   */
  public TransferFunction(byte[] lutRgba, double windowWidth, double windowCenter, double opacityFactor) {
    this(lutRgba, windowWidth, windowCenter, opacityFactor, LINEAR);
  }

  /**
   * @param lutShape one of the shape constants; any other value gives the linear ramp
   */
  public TransferFunction(byte[] lutRgba, double windowWidth, double windowCenter, double opacityFactor, int lutShape) {
    // Only the alpha byte of each entry is read. Trailing bytes beyond a multiple of 4 are
    // ignored.
    int width = lutRgba.length / 4;
    if (width <= 0) {
      throw new IllegalArgumentException("Empty colour map");
    }
    this.alpha = new float[width];
    for (int i = 0; i < width; i++) {
      alpha[i] = (lutRgba[i * 4 + 3] & 0xFF) / 255f;
    }
    // A non-positive width becomes 1, so the slope and the curve argument never divide by zero.
    this.windowWidth = windowWidth <= 0 ? 1d : windowWidth;
    this.windowCenter = windowCenter;
    this.opacityFactor = opacityFactor;
    this.lutShape = lutShape;
  }

  /** The active curve, as one of the shape constants. */
  public int lutShape() {
    return lutShape;
  }

  /**
   * A hard cut at {@code threshold}: fully opaque at or above it, fully transparent below.
   *
   * @param width LUT length, a straight ramp spanning {@code [lutMin, lutMin+width]}
   */
  public static TransferFunction step(double threshold, double lutMin, int width) {
    byte[] lut = new byte[width * 4];
    for (int i = 0; i < width; i++) {
      // For example, lutMin 0, width 256 and threshold 100 make entries 100 to 255 opaque.
      lut[i * 4 + 3] = (byte) (lutMin + i >= threshold ? 255 : 0);
    }
    // With window width equal to the LUT width, the linear map is a pure shift: stored value v
    // lands at v - lutMin + 0.5, the centre of its own entry, so the threshold is not blurred.
    return new TransferFunction(lut, width, lutMin - 0.5 + width / 2d, 1d);
  }

  public int width() {
    return alpha.length;
  }

  /** Opacity in {@code [0,1]} for a stored voxel value, after windowing and the opacity factor. */
  public double opacity(double value) {
    double windowed = windowed(value);
    // Minus one half samples at entry centres, so a position of i+0.5 returns exactly alpha[i].
    // Indices past either end reuse the end entry.
    double pos = windowed - 0.5;
    int i0 = (int) Math.floor(pos);
    double f = pos - i0;
    float a0 = alpha[Math.clamp(i0, 0, alpha.length - 1)];
    float a1 = alpha[Math.clamp(i0 + 1, 0, alpha.length - 1)];
    double a = (a0 * (1 - f)) + (a1 * f);
    return Math.min(a * opacityFactor, 1d);
  }

  /** The windowed value's position in LUT space, clamped to {@code [0, width]}. */
  public double windowed(double value) {
    double width = alpha.length;
    double result =
        switch (lutShape) {
          case SIGMOID -> shaped(value, false, SIGMOID);
          case SIGMOID_NORM -> shaped(value, true, SIGMOID);
          case LOG -> shaped(value, true, LOG);
          case LOG_INV -> shaped(value, true, LOG_INV);
          default -> {
            // Linear window: the centre lands mid scale, the window edges at the ends.
            double slope = width / windowWidth;
            // For width 256, window 400 and centre 40, the slope is 0.64 and the intercept is
            // 102.4. Value 40 maps to 128, and value -160 maps to 0.
            double intercept = width - (slope * (windowCenter + (windowWidth / 2d)));
            yield (value * slope) + intercept;
          }
        };
    // A NaN from a curve, such as the log of a non-positive argument, counts as the bottom of the
    // scale.
    return Double.isNaN(result) ? 0d : Math.clamp(result, 0d, width);
  }

  /** A sigmoid or logarithmic curve; the normalised variant stretches the window to the full output range. */
  private double shaped(double value, boolean normalize, int type) {
    // The negative factor makes the sigmoid rise with value, giving outRange/(1+exp(-4x)).
    double nFactor = type == SIGMOID ? -20d : 20d;
    double outRange = alpha.length;
    double val = curve(value, nFactor, outRange, type);
    if (normalize) {
      double lowLevel = windowCenter - (windowWidth / 2d);
      double highLevel = windowCenter + (windowWidth / 2d);
      double minValue = curve(lowLevel, nFactor, outRange, type);
      double maxValue = curve(highLevel, nFactor, outRange, type);
      // Maps the curve at the low window edge to 0 and at the high edge to outRange.
      val = (val - minValue) * outRange / Math.abs(maxValue - minValue);
    }
    return val;
  }

  private double curve(double value, double nFactor, double outRange, int type) {
    double x = (value - windowCenter) / windowWidth;
    return switch (type) {
      case SIGMOID -> outRange / (1d + Math.exp(2 * nFactor / 10d * x));
      // The argument is 2(1+x). Below x = -1 the log yields NaN or -infinity, which windowed turns
      // into 0.
      case LOG -> outRange * Math.log(nFactor / 10d * (1d + x));
      case LOG_INV -> outRange * Math.exp(nFactor / 10d * x);
      default -> 0d;
    };
  }

  /**
   * The stored value at which the curve first becomes visible, computed on the linear window whatever the shape.
   *
   * @param minOpacity the opacity below which a voxel counts as empty
   * @return the lowest visible stored value, or NaN if nothing is ever visible
   */
  public double visibleThreshold(double minOpacity) {
    int first = -1;
    for (int i = 0; i < alpha.length; i++) {
      if ((alpha[i] * opacityFactor) >= minOpacity) {
        first = i;
        break;
      }
    }
    if (first < 0) {
      return Double.NaN;
    }
    double width = alpha.length;
    double slope = width / windowWidth;
    double intercept = width - (slope * (windowCenter + (windowWidth / 2d)));
    // The inverse of the linear map at the centre of the first visible entry. For width 256,
    // window 400 and centre 40, entry 127 gives (127.5 - 102.4) / 0.64 ≈ 39.2.
    return ((first + 0.5) - intercept) / slope;
  }

  @Override
  public String toString() {
    // Shows at most the first eight opacities.
    return "TransferFunction" + Arrays.toString(Arrays.copyOf(alpha, Math.min(8, alpha.length)));
  }
}
