package org.almelin.dicom.viewer3d.geometry;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.almelin.core.api.gui.util.ActionState;
import org.almelin.core.api.gui.util.BasicActionState;
import org.almelin.core.api.gui.util.Feature;
import org.almelin.core.api.gui.util.MouseActionAdapter;
import org.almelin.dicom.viewer3d.vr.View3d;

/**
 * Base for this viewer's 3D mouse tools: delegates the enable/register action state to a
 * {@link BasicActionState} and shares the press/release viewer-and-button guards.
 */
public abstract class MouseToolListener extends MouseActionAdapter implements ActionState {

  private final BasicActionState basicState;

  protected MouseToolListener(Feature<? extends ActionState> action) {
    // All action state is delegated, so enabling and registering behave as they do for a
    // BasicActionState.
    basicState = new BasicActionState(action);
  }

  @Override
  public void enableAction(boolean enabled) {
    basicState.enableAction(enabled);
  }

  @Override
  public boolean isActionEnabled() {
    return basicState.isActionEnabled();
  }

  @Override
  public boolean registerActionState(Object c) {
    return basicState.registerActionState(c);
  }

  @Override
  public void unregisterActionState(Object c) {
    basicState.unregisterActionState(c);
  }

  @Override
  public Feature<? extends ActionState> getActionW() {
    return basicState.getActionW();
  }

  @Override
  public String toString() {
    return basicState.getActionW().getTitle();
  }

  /**
   * The {@link View3d} under the gesture for this tool's press/drag, or {@code null} when disabled,
   * the event is consumed, the button isn't held, or the source is not a 3D view.
   */
  protected View3d targetOf(MouseEvent e) {
    // A consumed event was already handled by another listener, so this tool ignores it.
    if (!basicState.isActionEnabled() || e.isConsumed()) {
      return null;
    }
    // The extended modifiers list the buttons held during a press or drag; a gesture made with
    // another button is ignored. With Alt held, the left button acts as the middle one.
    int buttons = e.getModifiersEx();
    if (isAltDown(e) && (buttons & InputEvent.BUTTON1_DOWN_MASK) != 0) {
      buttons = buttons & ~InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK;
    }
    if ((buttons & getButtonMaskEx()) == 0) {
      return null;
    }
    return e.getSource() instanceof View3d view3d ? view3d : null;
  }

  /**
   * The {@link View3d} under the gesture for this tool's release, or {@code null} when disabled,
   * the event is consumed, the button isn't released-with, or the source is not a 3D view.
   */
  protected View3d releaseTargetOf(MouseEvent e) {
    if (!basicState.isActionEnabled() || e.isConsumed()) {
      return null;
    }
    // At release, only the legacy modifiers still carry the released button, so they are checked
    // against the legacy mask; a left release with Alt held ends a middle-button gesture.
    int released = isAltDown(e) && e.getButton() == MouseEvent.BUTTON1
        ? InputEvent.BUTTON2_MASK : e.getModifiers();
    if ((released & getButtonMask()) == 0) {
      return null;
    }
    return e.getSource() instanceof View3d view3d ? view3d : null;
  }

  /** Whether the Alt key is held. */
  public static boolean isAltDown(InputEvent e) {
    // Extended modifiers are used so the check matches the state of the Alt key at the time of the
    // event.
    return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0;
  }
}
