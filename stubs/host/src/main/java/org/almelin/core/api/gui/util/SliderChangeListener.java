package org.almelin.core.api.gui.util;

import java.util.function.DoubleConsumer;

/**
 * Stand-in for the viewer host's slider action state: setting its real value with the trigger on
 * runs the action. No slider shows the value in this stand-in, so the value is not kept.
 */
public class SliderChangeListener extends BasicActionState {
  private final DoubleConsumer onChange;

  /** @param value the initial value (not kept by this stand-in) */
  public SliderChangeListener(
      Feature<? extends ActionState> action, double value, DoubleConsumer onChange) {
    super(action);
    this.onChange = onChange;
  }

  /** Runs the action with the value only when {@code trigger} is true. */
  public void setRealValue(double value, boolean trigger) {
    if (trigger && isActionEnabled()) {
      onChange.accept(value);
    }
  }
}
