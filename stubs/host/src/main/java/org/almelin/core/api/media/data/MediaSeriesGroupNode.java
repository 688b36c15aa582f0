package org.almelin.core.api.media.data;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the viewer host's model node: an identifying tag, its value and other tags. */
public class MediaSeriesGroupNode implements MediaSeriesGroup {
  /** The invisible top of the model; its children are the patients. */
  public static final MediaSeriesGroupNode rootNode =
      new MediaSeriesGroupNode(new TagW("RootElement"), "__ROOT__", null); // NON-NLS

  private final TagW tagID;
  private final TagView tagView;
  private final Map<TagW, Object> tags = new HashMap<>();

  public MediaSeriesGroupNode(TagW tagID, Object identifier, TagView tagView) {
    this.tagID = tagID;
    this.tagView = tagView;
    tags.put(tagID, identifier);
  }

  @Override
  public TagW getTagID() {
    return tagID;
  }

  @Override
  public synchronized Object getTagValue(TagW tag) {
    return tags.get(tag);
  }

  @Override
  public synchronized void setTag(TagW tag, Object value) {
    if (tag != null) {
      tags.put(tag, value);
    }
  }

  @Override
  public String toString() {
    String text = tagView == null ? null : tagView.format(this);
    return text == null ? String.valueOf(getTagValue(tagID)) : text;
  }
}
