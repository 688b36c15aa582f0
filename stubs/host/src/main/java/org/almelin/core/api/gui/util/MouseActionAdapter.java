package org.almelin.core.api.gui.util;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;

/**
 * Stand-in for the viewer host's mouse tool adapter: a mouse listener that knows which buttons it
 * is installed for.
 */
public class MouseActionAdapter extends MouseAdapter {
  private int buttonMaskEx;

  /** The extended masks ({@code InputEvent.BUTTONn_DOWN_MASK}) of the buttons driving this tool. */
  public int getButtonMaskEx() {
    return buttonMaskEx;
  }

  public void setButtonMaskEx(int buttonMaskEx) {
    this.buttonMaskEx = buttonMaskEx;
  }

  /** The same buttons as legacy masks ({@code InputEvent.BUTTONn_MASK}), as release events carry. */
  @SuppressWarnings("deprecation")
  public int getButtonMask() {
    int mask = 0;
    if ((buttonMaskEx & InputEvent.BUTTON1_DOWN_MASK) != 0) {
      mask |= InputEvent.BUTTON1_MASK;
    }
    if ((buttonMaskEx & InputEvent.BUTTON2_DOWN_MASK) != 0) {
      mask |= InputEvent.BUTTON2_MASK;
    }
    if ((buttonMaskEx & InputEvent.BUTTON3_DOWN_MASK) != 0) {
      mask |= InputEvent.BUTTON3_MASK;
    }
    return mask;
  }
}
