package org.almelin.core.ui.util;

import javax.swing.JToolBar;

/** Stand-in for the viewer host's toolbar: a named toolbar that cannot be dragged off. */
@SuppressWarnings("serial")
public class WtoolBar extends JToolBar {

  /** @param index the toolbar's place in the host's row of toolbars (not kept by this stand-in) */
  public WtoolBar(String name, int index) {
    super(name);
    setFloatable(false);
  }
}
