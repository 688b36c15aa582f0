package org.almelin.core.api.gui.util;

/** Stand-in for the viewer host's action state: an action that controls can be bound to. */
public interface ActionState {

  void enableAction(boolean enabled);

  boolean isActionEnabled();

  /** Binds a control (e.g. a button) to this action; returns whether it was bound. */
  boolean registerActionState(Object c);

  void unregisterActionState(Object c);

  Feature<? extends ActionState> getActionW();
}
