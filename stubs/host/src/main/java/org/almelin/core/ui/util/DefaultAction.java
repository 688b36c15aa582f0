package org.almelin.core.ui.util;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/** Stand-in for the viewer host's action: a name, an icon and what it does. */
@SuppressWarnings("serial")
public class DefaultAction extends AbstractAction {
  private final transient Consumer<ActionEvent> action;

  public DefaultAction(String name, Icon icon, Consumer<ActionEvent> action) {
    super(name, icon);
    this.action = action;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    action.accept(e);
  }
}
