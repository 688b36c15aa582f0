package org.almelin.core.ui.editor;

/** Stand-in for the viewer host's rule whether a new viewer tab is selected. */
public record TabFocusPolicy(boolean select) {

  /** The new tab is selected. */
  public static TabFocusPolicy foreground() {
    return new TabFocusPolicy(true);
  }
}
