package org.almelin.core.ui.editor;

/**
 * Stand-in for the viewer host's options of opening a viewer.
 *
 * @param placement where the viewer goes
 * @param tabFocusPolicy whether its tab is selected
 */
public record ViewerOpenOptions(ViewerPlacement placement, TabFocusPolicy tabFocusPolicy) {

  public static Builder builder() {
    return new Builder();
  }

  /** Builds the options; unset ones open a new, selected tab. */
  public static final class Builder {
    private ViewerPlacement placement = ViewerPlacement.newTab();
    private TabFocusPolicy tabFocusPolicy = TabFocusPolicy.foreground();

    public Builder placement(ViewerPlacement placement) {
      this.placement = placement;
      return this;
    }

    public Builder tabFocusPolicy(TabFocusPolicy tabFocusPolicy) {
      this.tabFocusPolicy = tabFocusPolicy;
      return this;
    }

    public ViewerOpenOptions build() {
      return new ViewerOpenOptions(placement, tabFocusPolicy);
    }
  }
}
