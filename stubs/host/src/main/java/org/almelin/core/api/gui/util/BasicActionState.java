package org.almelin.core.api.gui.util;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the viewer host's basic action state: an enabled flag applied to every control
 * bound to it.
 */
public class BasicActionState implements ActionState {
  private final Feature<? extends ActionState> action;
  private final List<Object> components = new CopyOnWriteArrayList<>();
  private boolean enabled = true;

  public BasicActionState(Feature<? extends ActionState> action) {
    this.action = action;
  }

  @Override
  public void enableAction(boolean enabled) {
    this.enabled = enabled;
    forEachBound(Component.class, c -> c.setEnabled(enabled));
  }

  @Override
  public boolean isActionEnabled() {
    return enabled;
  }

  @Override
  public boolean registerActionState(Object c) {
    if (c == null || components.contains(c)) {
      return false;
    }
    components.add(c);
    if (c instanceof Component component) {
      component.setEnabled(enabled);
    }
    return true;
  }

  @Override
  public void unregisterActionState(Object c) {
    components.remove(c);
  }

  @Override
  public Feature<? extends ActionState> getActionW() {
    return action;
  }

  /** Runs {@code task} on each bound control of the given type. */
  protected <C> void forEachBound(Class<C> type, Consumer<? super C> task) {
    for (Object c : components) {
      if (type.isInstance(c)) {
        task.accept(type.cast(c));
      }
    }
  }
}
