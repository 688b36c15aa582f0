package org.almelin.core.api.media.data;

/**
 * Stand-in for the viewer host's tag key: names a value held on a model node. Two keys are equal
 * only when they are the same object.
 */
public class TagW {
  /** The value of this tag on a series is the {@code DataExplorerModel} that holds the series. */
  public static final TagW ExplorerModel = new TagW("ExplorerModel"); // NON-NLS

  private final String keyword;

  public TagW(String keyword) {
    this.keyword = keyword;
  }

  @Override
  public String toString() {
    return keyword;
  }
}
