package org.almelin.core.api.gui.util;

/** Stand-in for the viewer host's core actions that the 3D viewer uses as mouse tools. */
public final class ActionW {
  public static final Feature<ActionState> ROTATION = new Feature<>("Rotation", "rotation"); // NON-NLS
  public static final Feature<ActionState> PAN = new Feature<>("Pan", "pan"); // NON-NLS
  public static final Feature<SliderChangeListener> ZOOM = new Feature<>("Zoom", "zoom"); // NON-NLS
  public static final Feature<ActionState> WINLEVEL =
      new Feature<>("Window/Level", "winLevel"); // NON-NLS

  private ActionW() {}
}
