package org.almelin.core.ui.editor;

/** Stand-in for the viewer host's placement of a new viewer: here always a new tab. */
public final class ViewerPlacement {
  private static final ViewerPlacement NEW_TAB = new ViewerPlacement();

  private ViewerPlacement() {}

  public static ViewerPlacement newTab() {
    return NEW_TAB;
  }
}
