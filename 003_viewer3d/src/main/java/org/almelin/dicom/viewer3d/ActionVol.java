/*
 * Declares the 3D viewer's action keys, each a Feature pairing a display name with a command id.
 * The type parameter of each key gives the kind of listener registered under it: the roll, scalpel
 * and pick mouse tools, the shading toggle, the preset combo and the crosshair cut state.
 */
package org.almelin.dicom.viewer3d;

import org.almelin.core.api.gui.util.ActionState;
import org.almelin.core.api.gui.util.ComboItemListener;
import org.almelin.core.api.gui.util.Feature;
import org.almelin.core.api.gui.util.ToggleButtonListener;
import org.almelin.dicom.viewer3d.geometry.LassoMouseListener;
import org.almelin.dicom.viewer3d.geometry.PickMouseListener;
import org.almelin.dicom.viewer3d.geometry.RollMouseListener;
import org.almelin.dicom.viewer3d.vr.Preset;

/** The 3D viewer's own actions, beside the core ones; each command id is unique. */
public final class ActionVol {
  public static final Feature<RollMouseListener> ROLL = new Feature<>("Roll", "vol.roll"); // NON-NLS
  public static final Feature<LassoMouseListener> SCALPEL =
      new Feature<>("Scalpel", "vol.scalpel"); // NON-NLS
  /**
   * Keep this, Remove this, Length and Arrow share the pick listener type but have their own
   * command ids.
   */
  public static final Feature<PickMouseListener> KEEP_THIS =
      new Feature<>("Keep this", "vol.keepThis"); // NON-NLS
  public static final Feature<PickMouseListener> REMOVE_THIS =
      new Feature<>("Remove this", "vol.removeThis"); // NON-NLS
  public static final Feature<PickMouseListener> LENGTH =
      new Feature<>("Length", "vol.length"); // NON-NLS
  public static final Feature<PickMouseListener> ARROW = new Feature<>("Arrow", "vol.arrow"); // NON-NLS
  public static final Feature<ToggleButtonListener> VOL_SHADING =
      new Feature<>("Shading", "vol.shading"); // NON-NLS
  public static final Feature<ComboItemListener<Preset>> VOL_PRESET =
      new Feature<>("Preset", "vol.preset"); // NON-NLS
  public static final Feature<ActionState> CROSSHAIR_CUT_MODE =
      new Feature<>("Crosshair cut", "vol.crosshairCut"); // NON-NLS

  /**
   * Only constants, so no instances.
   */
  private ActionVol() {}
}
