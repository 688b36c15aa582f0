package org.almelin.dicom.viewer3d.vr;

/**
 * The look of one 3D view: window and level (in the volume's values, HU for CT), gradient shading
 * and an opacity factor. Each change is reported to the view, which rebuilds its transfer function
 * and repaints, unless reporting is switched off.
 *
 * @param <E> the media element type of the view
 */
public final class RenderingLayer<E> {

  private final Runnable changed;
  private boolean enableRepaint = true;
  private int windowWidth;
  private int windowCenter;
  private boolean shading = true;
  private double opacity = 1.0;

  /**
   * @param changed run after each change while repainting is enabled
   */
  public RenderingLayer(Runnable changed) {
    this.changed = changed;
  }

  public int getWindowWidth() {
    return windowWidth;
  }

  public void setWindowWidth(int windowWidth) {
    // A window narrower than one value shows nothing useful.
    this.windowWidth = Math.max(1, windowWidth);
    fire();
  }

  public int getWindowCenter() {
    return windowCenter;
  }

  public void setWindowCenter(int windowCenter) {
    this.windowCenter = windowCenter;
    fire();
  }

  public boolean isShading() {
    return shading;
  }

  public void setShading(boolean shading) {
    this.shading = shading;
    fire();
  }

  public double getOpacity() {
    return opacity;
  }

  public void setOpacity(double opacity) {
    this.opacity = opacity;
    fire();
  }

  /** While false, changes are not reported; switching it back on reports once. */
  public void setEnableRepaint(boolean enableRepaint) {
    this.enableRepaint = enableRepaint;
    fire();
  }

  private void fire() {
    if (enableRepaint) {
      changed.run();
    }
  }
}
