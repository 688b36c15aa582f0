package org.almelin.core.ui.util;

import javax.swing.JToolBar;

/** Stand-in for the viewer host's toolbar: a named, fixed toolbar with its place in the bar row. */
@SuppressWarnings("serial")
public class WtoolBar extends JToolBar {
  private final int index;

  public WtoolBar(String name, int index) {
    super(name);
    this.index = index;
    setFloatable(false);
  }

  /** The toolbar's position in the row of toolbars. */
  public int getIndex() {
    return index;
  }
}
