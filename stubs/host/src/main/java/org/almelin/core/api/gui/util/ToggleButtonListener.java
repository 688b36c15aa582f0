package org.almelin.core.api.gui.util;

import java.util.function.Consumer;

import javax.swing.AbstractButton;

/**
 * Stand-in for the viewer host's boolean action state: bound toggle buttons show and set its
 * selected state; a change made here or by a button runs the action.
 */
public class ToggleButtonListener extends BasicActionState {
  private final Consumer<Boolean> onChange;
  private boolean selected;

  public ToggleButtonListener(
      Feature<? extends ActionState> action, boolean selected, Consumer<Boolean> onChange) {
    super(action);
    this.selected = selected;
    this.onChange = onChange;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    setSelectedWithoutTriggerAction(selected);
    if (isActionEnabled()) {
      onChange.accept(selected);
    }
  }

  /** Updates the state and the bound buttons without running the action. */
  public void setSelectedWithoutTriggerAction(boolean selected) {
    this.selected = selected;
    forEachBound(AbstractButton.class, b -> b.setSelected(selected));
  }

  @Override
  public boolean registerActionState(Object c) {
    boolean added = super.registerActionState(c);
    if (added && c instanceof AbstractButton button) {
      button.setSelected(selected);
      button.addActionListener(e -> setSelected(button.isSelected()));
    }
    return added;
  }
}
