package org.almelin.core.api.gui.util;

import java.util.function.DoubleConsumer;

/**
 * Stand-in for the viewer host's slider action state: a real value; setting it with the trigger
 * on runs the action.
 */
public class SliderChangeListener extends BasicActionState {
  private final DoubleConsumer onChange;
  private double value;

  public SliderChangeListener(
      Feature<? extends ActionState> action, double value, DoubleConsumer onChange) {
    super(action);
    this.value = value;
    this.onChange = onChange;
  }

  public double getRealValue() {
    return value;
  }

  /** Stores the value; runs the action only when {@code trigger} is true. */
  public void setRealValue(double value, boolean trigger) {
    this.value = value;
    if (trigger && isActionEnabled()) {
      onChange.accept(value);
    }
  }
}
