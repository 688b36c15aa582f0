/*
 * A toolbar at the given index holding a combo box of the presets from the event manager's
 * VOL_PRESET action state. The combo is registered with that state so the two stay bound. When the
 * manager has no such action, the bar stays empty.
 */
package org.almelin.dicom.viewer3d;

import javax.swing.JComboBox;

import org.almelin.core.ui.util.WtoolBar;
import org.almelin.dicom.viewer3d.vr.Preset;

/** The volume-rendering preset choice, bound to the {@link ActionVol#VOL_PRESET} state. */
@SuppressWarnings("serial")
public class VolLutToolBar extends WtoolBar {

  public VolLutToolBar(int index) {
    super(Review3dRow.LUT_BAR, index);
    EventManager.getInstance().getAction(ActionVol.VOL_PRESET).ifPresent(state -> {
      JComboBox<Preset> presets = new JComboBox<>(state.getItems().toArray(new Preset[0]));
      presets.setToolTipText(ActionVol.VOL_PRESET.getTitle());
      presets.putClientProperty("ao.toolId", ActionVol.VOL_PRESET.cmd());
      // Capping the maximum size at the preferred size stops the toolbar's box layout from
      // stretching the combo.
      presets.setMaximumSize(presets.getPreferredSize());
      state.registerActionState(presets);
      add(presets);
    });
  }
}
